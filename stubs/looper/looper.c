/*
 * Stands in for the native audio engine "looper" that LooperNative loads; there is no audio device
 * behind it. A frame clock counts 48000 frames per second on the host's monotonic clock, as an
 * audio device counts frames, and each of the four tracks keeps its state, loop length, start
 * frame, layers and volume. Only the LooperNative functions that the Kotlin code calls are here.
 * A saved track is a silent WAV file of the track's length, since no audio is recorded.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <time.h>

#define NUM_TRACKS 4
#define RATE 48000
/* The stand-in device's fixed output latency; the round trip is twice that. */
#define OUTPUT_LATENCY_MS 5.0

enum { TRACK_EMPTY, TRACK_RECORDING, TRACK_PLAYING, TRACK_OVERDUBBING };
enum { TRANSPORT_RUNNING, TRANSPORT_STOPPED };

typedef struct {
    int state, layers, undone;
    long long length, start;
    float volume;
} Track;

static Track tracks[NUM_TRACKS] = {
    {.volume = 1}, {.volume = 1}, {.volume = 1}, {.volume = 1}};
static int started, transport = TRANSPORT_STOPPED, selected, sceneMask, beatsPerBar = 4;
static float tempo; /* 0 while no tempo is set */
static long long startNs;

static long long nowNs(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec * 1000000000LL + t.tv_nsec;
}

static long long frameNow(void) { return (nowNs() - startNs) * RATE / 1000000000LL; }

static int playing(const Track *t) {
    return t->state == TRACK_PLAYING || t->state == TRACK_OVERDUBBING;
}

#define FN(type, name) JNIEXPORT type JNICALL Java_com_talnonor_looper_LooperNative_##name

/* The frame clock starts at the first start and keeps counting, so loops keep their place. */
FN(jboolean, nativeStart)(JNIEnv *env, jobject self, jboolean speakerMode, jint inputDeviceId) {
    if (!startNs) startNs = nowNs();
    started = 1;
    transport = TRANSPORT_RUNNING;
    return JNI_TRUE;
}

FN(void, nativeStop)(JNIEnv *env, jobject self) {
    started = 0;
    transport = TRANSPORT_STOPPED;
}

/* Record, then play, then overdub and play again on the selected track; nothing while stopped. */
FN(void, nativeTap)(JNIEnv *env, jobject self) {
    Track *t = &tracks[selected];
    if (!started) return;
    switch (t->state) {
    case TRACK_EMPTY:
        t->state = TRACK_RECORDING;
        t->start = frameNow();
        t->undone = 0;
        break;
    case TRACK_RECORDING:
        t->length = frameNow() - t->start;
        if (t->length < 1) t->length = 1;
        t->state = TRACK_PLAYING;
        t->layers = 1;
        break;
    case TRACK_PLAYING:
        t->state = TRACK_OVERDUBBING;
        break;
    default:
        t->state = TRACK_PLAYING;
        t->layers++;
        t->undone = 0;
    }
}

/* Takes the top layer off; redo puts it back until a new layer is recorded. */
FN(void, nativeUndo)(JNIEnv *env, jobject self, jint track) {
    Track *t = &tracks[track];
    if (t->layers == 0) return;
    t->layers--;
    t->undone++;
    t->state = t->layers ? TRACK_PLAYING : TRACK_EMPTY;
}

FN(void, nativeRedo)(JNIEnv *env, jobject self, jint track) {
    Track *t = &tracks[track];
    if (t->undone == 0) return;
    t->undone--;
    t->layers++;
    t->state = TRACK_PLAYING;
}

FN(void, nativeClearTrack)(JNIEnv *env, jobject self, jint track) {
    Track *t = &tracks[track];
    t->state = TRACK_EMPTY;
    t->layers = t->undone = 0;
    t->length = 0;
}

FN(void, nativeClearAll)(JNIEnv *env, jobject self) {
    for (int i = 0; i < NUM_TRACKS; i++) Java_com_talnonor_looper_LooperNative_nativeClearTrack(env, self, i);
}

FN(void, nativeStopAll)(JNIEnv *env, jobject self) { transport = TRANSPORT_STOPPED; }

/* Every loop plays again from its start. */
FN(void, nativePlayAll)(JNIEnv *env, jobject self) {
    long long frame = frameNow();
    for (int i = 0; i < NUM_TRACKS; i++) tracks[i].start = frame;
    transport = TRANSPORT_RUNNING;
}

FN(void, nativeSelectTrack)(JNIEnv *env, jobject self, jint track) { selected = track; }
FN(jint, nativeSelectedTrack)(JNIEnv *env, jobject self) { return selected; }
FN(jint, nativeTransport)(JNIEnv *env, jobject self) { return transport; }
FN(jint, nativeTrackState)(JNIEnv *env, jobject self, jint track) { return tracks[track].state; }

FN(jfloat, nativeTrackProgress)(JNIEnv *env, jobject self, jint track) {
    Track *t = &tracks[track];
    if (transport != TRANSPORT_RUNNING || !playing(t)) return 0;
    return (float)((frameNow() - t->start) % t->length) / t->length;
}

FN(jfloat, nativeTrackVolume)(JNIEnv *env, jobject self, jint track) { return tracks[track].volume; }
FN(void, nativeSetTrackVolume)(JNIEnv *env, jobject self, jint track, jfloat value) {
    tracks[track].volume = value;
}

FN(jint, nativeSceneMask)(JNIEnv *env, jobject self) { return sceneMask; }

/* A quantized change would wait for the loop to wrap; with no audio to cut, it applies at once. */
FN(void, nativeSetSceneMask)(JNIEnv *env, jobject self, jint mask, jboolean quantize) { sceneMask = mask; }

FN(void, nativeSetTempo)(JNIEnv *env, jobject self, jboolean on, jfloat bpm, jint beats) {
    tempo = on ? bpm : 0;
    beatsPerBar = beats;
}

FN(jint, nativeGetLatencyFrames)(JNIEnv *env, jobject self) {
    return (jint)(2 * OUTPUT_LATENCY_MS * RATE / 1000);
}

FN(jdouble, nativeOutputLatencyMs)(JNIEnv *env, jobject self) { return OUTPUT_LATENCY_MS; }

/*
 * The current frame, its System.nanoTime time, the frame the first loop started on, frames per
 * beat times 1000, beats per bar, the sample rate, and 1 while a loop plays; null before start.
 */
FN(jlongArray, nativeClockInfo)(JNIEnv *env, jobject self) {
    if (!started) return NULL;
    const Track *first = NULL;
    for (int i = 0; i < NUM_TRACKS && !first; i++)
        if (playing(&tracks[i])) first = &tracks[i];
    long long frame = frameNow();
    long long beat = tempo > 0 ? (long long)(RATE * 60000.0 / tempo)
                   : first ? first->length * 1000 / beatsPerBar : 0;
    jlong info[7] = {frame, startNs + frame * 1000000000LL / RATE, first ? first->start : 0, beat,
                     beatsPerBar, RATE, first && transport == TRANSPORT_RUNNING};
    jlongArray result = (*env)->NewLongArray(env, 7);
    (*env)->SetLongArrayRegion(env, result, 0, 7, info);
    return result;
}

static void put(unsigned char *at, unsigned value, int bytes) {
    for (int i = 0; i < bytes; i++) at[i] = value >> (8 * i);
}

/* Writes track<n>.wav, 16-bit mono, for each track with a loop; null when one can't be written. */
FN(jintArray, nativeSaveTracks)(JNIEnv *env, jobject self, jstring sessionDir) {
    const char *dir = (*env)->GetStringUTFChars(env, sessionDir, NULL);
    jint frames[NUM_TRACKS] = {0};
    int failed = 0;
    for (int i = 0; i < NUM_TRACKS && !failed; i++) {
        if (!playing(&tracks[i])) continue;
        char path[4096];
        snprintf(path, sizeof path, "%s/track%d.wav", dir, i + 1);
        FILE *f = fopen(path, "wb");
        if (!f) { failed = 1; break; }
        unsigned data = (unsigned)tracks[i].length * 2;
        unsigned char header[44] = "RIFF....WAVEfmt ";
        put(header + 4, 36 + data, 4);
        put(header + 16, 16, 4);
        put(header + 20, 1, 2);          /* PCM */
        put(header + 22, 1, 2);          /* mono */
        put(header + 24, RATE, 4);
        put(header + 28, RATE * 2, 4);   /* bytes per second */
        put(header + 32, 2, 2);          /* bytes per frame */
        put(header + 34, 16, 2);         /* bits per sample */
        memcpy(header + 36, "data", 4);
        put(header + 40, data, 4);
        static const char silence[4096];
        failed = fwrite(header, 1, 44, f) != 44;
        for (unsigned left = data, n; left > 0 && !failed; left -= n) {
            n = left < sizeof silence ? left : sizeof silence;
            failed = fwrite(silence, 1, n, f) != n;
        }
        failed |= fclose(f) != 0;
        frames[i] = (jint)tracks[i].length;
    }
    (*env)->ReleaseStringUTFChars(env, sessionDir, dir);
    if (failed) return NULL;
    jintArray result = (*env)->NewIntArray(env, NUM_TRACKS);
    (*env)->SetIntArrayRegion(env, result, 0, NUM_TRACKS, frames);
    return result;
}

/* Reads a saved track's header: the track plays a loop of that length. -1 when it can't be read. */
FN(jint, nativeLoadTrackFile)(JNIEnv *env, jobject self, jint track, jstring path) {
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *f = fopen(name, "rb");
    (*env)->ReleaseStringUTFChars(env, path, name);
    if (!f) return -1;
    unsigned char h[44];
    int ok = fread(h, 1, 44, f) == 44 && !memcmp(h, "RIFF", 4) && !memcmp(h + 8, "WAVE", 4);
    fclose(f);
    if (!ok) return -1;
    unsigned frameBytes = h[32] | h[33] << 8;
    if (frameBytes == 0) return -1;
    Track *t = &tracks[track];
    t->length = (h[40] | h[41] << 8 | h[42] << 16 | (unsigned)h[43] << 24) / frameBytes;
    if (t->length == 0) return -1;
    t->state = TRACK_PLAYING;
    t->start = frameNow();
    t->layers = 1;
    t->undone = 0;
    return (jint)t->length;
}
