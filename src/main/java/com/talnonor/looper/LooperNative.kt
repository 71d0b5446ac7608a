/*
 * Declares the Kotlin side of the JNI bridge to the native library "looper". JNI resolves every
 * external function from the package, object and method names, so renaming any of them breaks the
 * binding. The integer constants name the codes used by the track-state, transport and
 * input-channel calls. These are const vals, so the compiler inlines them and reading one does not
 * initialize the object. The library loads only when the object is first initialized, such as on
 * the first external call.
 */
package com.talnonor.looper

/** JNI bindings to the native audio engine (libs "looper"). */
object LooperNative {
    const val NUM_TRACKS = 4

    // Track states returned by nativeTrackState.
    const val TRACK_EMPTY = 0
    const val TRACK_RECORDING = 1
    const val TRACK_PLAYING = 2
    const val TRACK_OVERDUBBING = 3

    // Transport states returned by nativeTransport.
    const val TRANSPORT_RUNNING = 0
    const val TRANSPORT_STOPPED = 1
    const val TRANSPORT_COUNT_IN = 2
    const val TRANSPORT_CALIBRATING = 3

    // Input modes for nativeSetInputChannel.
    const val INPUT_MONO = 0
    const val INPUT_1 = 1
    const val INPUT_2 = 2
    const val INPUT_STEREO = 3

    init {
        // Runs once per process, before any external function on this object can run. If the
        // library cannot be found it throws UnsatisfiedLinkError, and later uses of the object
        // then fail as well.
        System.loadLibrary("looper")
    }

    external fun nativeStart(speakerMode: Boolean, inputDeviceId: Int): Boolean
    external fun nativeStop()

    external fun nativeTap()
    external fun nativeUndo(track: Int)
    external fun nativeRedo(track: Int)
    external fun nativeClearTrack(track: Int)
    external fun nativeClearAll()
    external fun nativePlayAll()
    external fun nativeStopAll()

    external fun nativeSelectTrack(track: Int)
    external fun nativeSelectedTrack(): Int

    external fun nativeSetInputGain(value: Float)
    external fun nativeGetLatencyFrames(): Int
    external fun nativeSetLatencyFrames(value: Int)
    /**
     * All input-chain settings cross in a single call: each on flag is paired with its decibel
     * values, and compRatio is a plain ratio.
     */
    external fun nativeSetInputChain(
        gateOn: Boolean, gateThresholdDb: Float,
        compOn: Boolean, compThresholdDb: Float,
        compRatio: Float, compMakeupDb: Float,
        eqOn: Boolean, eqLowDb: Float, eqMidDb: Float, eqHighDb: Float)
    external fun nativeSetInputChannel(mode: Int): Boolean
    external fun nativeSessionId(): Int
    external fun nativeTakeInputPeak(): Float
    external fun nativeTakeOutputPeak(): Float
    external fun nativeIsLowLatency(): Boolean
    external fun nativeIsExclusive(): Boolean

    external fun nativeTrackFx(track: Int): FloatArray
    external fun nativeImportTrack(track: Int, path: String, phase: Int): Int
    external fun nativeSetTrackReverse(track: Int, reversed: Boolean)
    external fun nativeSetTrackHalfSpeed(track: Int, half: Boolean)
    external fun nativeTrackHalfSpeed(track: Int): Boolean
    external fun nativeTrackReverse(track: Int): Boolean

    external fun nativeTransport(): Int
    external fun nativeBeatInBar(): Int
    external fun nativeTrackState(track: Int): Int
    external fun nativeTrackProgress(track: Int): Float
    external fun nativeTrackLength(track: Int): Int
    external fun nativeTrackVolume(track: Int): Float
    external fun nativeTrackPan(track: Int): Float
    external fun nativeTrackSolo(track: Int): Boolean
    external fun nativeTrackMute(track: Int): Boolean

    external fun nativeCanUndo(track: Int): Boolean
    external fun nativeUndoDepth(track: Int): Int
    external fun nativeCanRedo(track: Int): Boolean

    external fun nativeSetTrackVolume(track: Int, value: Float)
    external fun nativeSetTrackPan(track: Int, pan: Float)
    external fun nativeSetTrackSolo(track: Int, solo: Boolean)
    external fun nativeSetTrackMute(track: Int, mute: Boolean)
    external fun nativeSetTrackFilter(track: Int, cutoffHz: Float, resonance: Float)
    external fun nativeSetTrackEq(track: Int, lowDb: Float, midDb: Float, highDb: Float)
    external fun nativeSetTrackReverbSend(track: Int, send: Float)
    external fun nativeSetTrackDelaySend(track: Int, send: Float)
    external fun nativeTrackReverbSend(track: Int): Float
    external fun nativeTrackDelaySend(track: Int): Float

    external fun nativeSetTempo(on: Boolean, bpm: Float, beatsPerBar: Int)
    external fun nativeSetMetronome(on: Boolean, level: Float)
    external fun nativeSetMonitorGain(gain: Float)
    external fun nativeSetOverdubDuck(duck: Float)
    external fun nativeAnyContent(): Boolean
    external fun nativeRecordingFrames(): Int

    external fun nativeSetReverb(roomSize: Float, damping: Float, level: Float)
    external fun nativeSetDelay(timeMs: Float, feedback: Float, level: Float)
    external fun nativeMaxTrackSeconds(): Int
    external fun nativeConfigureMemory(maxSeconds: Int, channels: Int): Boolean
    /**
     * Returns Long because a byte count can exceed Int's limit of 2,147,483,647.
     */
    external fun nativeMemoryBytes(sampleRate: Int, maxSeconds: Int, channels: Int): Long
    external fun nativeTrackChannels(): Int
    /**
     * The result is nullable, so callers must check for null before reading the IntArray.
     */
    external fun nativeSaveTracks(sessionDir: String): IntArray?
    external fun nativeLoadTrackFile(track: Int, path: String): Int

    external fun nativeMasterLength(): Int
    external fun nativeImportBegin(masterLength: Int, tempo: Boolean, bpm: Float, beatsPerBar: Int)
    external fun nativeImportEnd(): Boolean
    external fun nativeExportMix(path: String): Int
    external fun nativeSampleRate(): Int
    external fun nativeIsRunning(): Boolean
    external fun nativeOutputLatencyMs(): Double
    external fun nativeFramesPerBurst(): Int
    external fun nativeSceneMask(): Int
    external fun nativePendingSceneMask(): Int
    /**
     * The scene selection travels as an Int mask together with a quantize flag.
     */
    external fun nativeSetSceneMask(mask: Int, quantize: Boolean)
    external fun nativeStartCalibration()
    external fun nativeCalibrationDone(): Boolean
    external fun nativeComputeCalibrationLag(): Int
    /**
     * Like nativeSaveTracks, this can return null, so callers check before indexing.
     */
    external fun nativeClockInfo(): LongArray?
}
