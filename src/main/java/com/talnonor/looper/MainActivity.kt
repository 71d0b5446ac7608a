/*
 * The app's one screen, built in code: a status line, a tempo line, the LoopView ring for the
 * selected track, a button per pedal action, the track volume slider, session save and load, and
 * the pedal setup (learned MIDI mappings, the MIDI clock switches and the Bluetooth search). Once
 * the microphone is granted it starts the native engine and LooperService, and it sets the ring
 * from the engine about every 30 ms on the main thread.
 */
package com.talnonor.looper

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt

/** LoopMate's screen. The ring, the action buttons and MIDI pedals all reach the engine, the
 *  last two through [onMidiAction]. */
class MainActivity : Activity() {
    private lateinit var status: TextView
    private lateinit var tempo: TextView
    private lateinit var ring: LoopView
    private lateinit var volume: SeekBar
    private lateinit var pedals: LinearLayout
    private lateinit var midi: MidiController
    private val mappings = HashMap<PedalAction, TextView>()
    private val handler = Handler(Looper.getMainLooper())

    /** Ring colours by track state: LoopView's own gray, then red, green and amber. */
    private lateinit var colors: IntArray

    /** The track the volume slider was last set for, so that it follows a change of track. */
    private var shownTrack = -1

    private val refresh = object : Runnable {
        override fun run() {
            showTrack()
            handler.postDelayed(this, REFRESH_MS)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = getSharedPreferences("looper", MODE_PRIVATE)
        val screen = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        status = TextView(this)
        tempo = TextView(this)
        ring = LoopView(this)
        colors = intArrayOf(ring.ringColor, Color.rgb(220, 50, 50), Color.rgb(60, 180, 90), Color.rgb(240, 170, 30))
        ring.onTap = { LooperNative.nativeTap() }
        screen.addView(status)
        screen.addView(tempo)
        screen.addView(ring)
        // The ring is the PEDAL action's control, so it gets no button of its own.
        for (action in PedalAction.values()) {
            if (action != PedalAction.PEDAL) screen.addView(button(action.label) { onMidiAction(action) })
        }
        volume = SeekBar(this).apply { max = 100 }
        volume.setOnSeekBarChangeListener(SliderChangeListener {
            LooperNative.nativeSetTrackVolume(LooperNative.nativeSelectedTrack(), it)
        })
        screen.addView(volume)
        screen.addView(button("Save session") { saveSession() })
        screen.addView(button("Load session") { loadSession() })

        midi = MidiController(this, prefs, MidiActionHandler(this)) { status.text = it }
        midi.onClockTempo = ClockTempoHandler(this)
        midi.onLearned = { action, key ->
            showMappings()
            status.text = "${action.label}: ${midi.describe(key)}"
        }
        for (action in PedalAction.values()) {
            val mapping = TextView(this)
            mappings[action] = mapping
            screen.addView(LinearLayout(this).apply {
                addView(mapping, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                addView(button("Learn") {
                    midi.learning = action
                    status.text = "Press the pedal for ${action.label}"
                })
                addView(button("Clear") { midi.clearMapping(action); showMappings() })
            })
        }
        showMappings()
        screen.addView(clockSwitch(prefs, "Follow MIDI clock", "follow_clock") { midi.followClock = it })
        screen.addView(clockSwitch(prefs, "Send MIDI clock", "send_clock") { midi.sendClock = it })
        screen.addView(button("Find Bluetooth pedals") {
            ask(BLUETOOTH_REQUEST, arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT))
        })
        pedals = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        screen.addView(pedals)
        setContentView(ScrollView(this).apply { addView(screen) })

        midi.start()
        ask(MICROPHONE_REQUEST, arrayOf(Manifest.permission.RECORD_AUDIO))
        handler.post(refresh)
    }

    override fun onDestroy() {
        handler.removeCallbacks(refresh)
        midi.stop()
        LooperNative.nativeStop()
        stopService(Intent(this, LooperService::class.java))
        super.onDestroy()
    }

    /** Asks for [permissions], or answers at once when all of them are granted already. */
    private fun ask(request: Int, permissions: Array<String>) {
        if (permissions.all { checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }) {
            // PERMISSION_GRANTED is 0, so a new IntArray grants them all.
            onRequestPermissionsResult(request, permissions, IntArray(permissions.size))
        } else requestPermissions(permissions, request)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        val granted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        when {
            requestCode == BLUETOOTH_REQUEST && granted -> findPedals()
            requestCode == BLUETOOTH_REQUEST -> status.text = "LoopMate needs Bluetooth to find pedals."
            granted -> startEngine()
            else -> status.text = "LoopMate needs the microphone to record."
        }
    }

    /** Starts the engine, and LooperService to keep it running, or says why it can't. */
    private fun startEngine() {
        if (!LooperNative.nativeStart(false, 0)) {
            status.text = "Audio could not start."
            return
        }
        startForegroundService(Intent(this, LooperService::class.java))
    }

    /** Sets the ring, and on a change of track the volume slider, from the engine. */
    private fun showTrack() {
        val track = LooperNative.nativeSelectedTrack()
        val state = LooperNative.nativeTrackState(track)
        ring.progress = LooperNative.nativeTrackProgress(track)
        ring.fullRing = state == LooperNative.TRACK_RECORDING
        ring.ringColor = colors[state]
        ring.centerText = if (state == LooperNative.TRACK_EMPTY) "TAP TO\nRECORD"
            else "TRACK ${track + 1}\n${STATE_NAMES[state]}"
        ring.invalidate()
        if (track != shownTrack) {
            shownTrack = track
            volume.progress = (LooperNative.nativeTrackVolume(track) * 100).roundToInt()
        }
    }

    /**
     * Runs a pedal action on the engine, for the selected track where the action has one. It may
     * be called on a MIDI thread, so it only talks to the engine; the refresh shows the result.
     */
    fun onMidiAction(action: PedalAction) = with(LooperNative) {
        val track = nativeSelectedTrack()
        when (action) {
            PedalAction.PEDAL -> nativeTap()
            PedalAction.STOP_PLAY -> if (nativeTransport() == TRANSPORT_RUNNING) nativeStopAll() else nativePlayAll()
            PedalAction.UNDO -> nativeUndo(track)
            PedalAction.REDO -> nativeRedo(track)
            PedalAction.NEXT_TRACK -> nativeSelectTrack((track + 1) % NUM_TRACKS)
            PedalAction.PREV_TRACK -> nativeSelectTrack((track + NUM_TRACKS - 1) % NUM_TRACKS)
            PedalAction.CLEAR_TRACK -> nativeClearTrack(track)
            // SCENE_1 to SCENE_4 toggle bits 0 to 3 of the scene selection.
            else -> nativeSetSceneMask(nativeSceneMask() xor (1 shl (action.ordinal - PedalAction.SCENE_1.ordinal)), true)
        }
    }

    /** Follows an incoming MIDI clock: the engine takes its tempo, and the tempo line shows it. */
    fun onClockTempo(bpm: Float) {
        LooperNative.nativeSetTempo(true, bpm, 4)
        tempo.text = "Tempo: $bpm BPM"
    }

    private fun showMappings() {
        for ((action, mapping) in mappings) {
            mapping.text = "${action.label}: ${midi.mappingFor(action)?.let(midi::describe) ?: "not set"}"
        }
    }

    /** Lists each Bluetooth MIDI pedal found as a button that connects it. */
    private fun findPedals() {
        pedals.removeAllViews()
        midi.scanBluetooth({ device, name ->
            pedals.addView(button("Connect $name") { midi.connectBluetooth(device, name) })
        }, { status.append("\nBluetooth search ended.") })
    }

    /** Saves the tracks into sessions/<yyyyMMdd-HHmmss> under the app's files folder. */
    private fun saveSession() {
        val name = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
        val folder = File(filesDir, "sessions/$name")
        folder.mkdirs()
        status.text = if (LooperNative.nativeSaveTracks(folder.path) == null) "Couldn't save the session."
            else "Saved session $name"
    }

    /** Offers the saved sessions, newest first, and loads the one picked. */
    private fun loadSession() {
        val sessions = File(filesDir, "sessions").listFiles()?.sortedWith(SessionNameDescendingComparator())
        if (sessions.isNullOrEmpty()) {
            status.text = "No saved sessions."
            return
        }
        AlertDialog.Builder(this)
            .setTitle("Load session")
            .setItems(sessions.map { it.name }.toTypedArray()) { _, which -> loadSession(sessions[which]) }
            .show()
    }

    private fun loadSession(session: File) {
        LooperNative.nativeClearAll()
        val loaded = (0 until LooperNative.NUM_TRACKS).mapNotNull { track ->
            val file = File(session, "track${track + 1}.wav")
            when {
                !file.exists() -> null
                LooperNative.nativeLoadTrackFile(track, file.path) < 0 -> "track ${track + 1} could not be read"
                else -> "track ${track + 1}"
            }
        }
        status.text = "Loaded session ${session.name}: ${loaded.joinToString(", ")}"
    }

    private fun button(label: String, onClick: () -> Unit) = Button(this).apply {
        text = label
        setOnClickListener { onClick() }
    }

    /** A switch kept in [prefs] under [key]; [onChange] gets its value now and on every change. */
    private fun clockSwitch(prefs: SharedPreferences, label: String, key: String, onChange: (Boolean) -> Unit) =
        Switch(this).apply {
            text = label
            isChecked = prefs.getBoolean(key, false)
            onChange(isChecked)
            setOnCheckedChangeListener { _, on ->
                prefs.edit().putBoolean(key, on).apply()
                onChange(on)
            }
        }

    companion object {
        private const val REFRESH_MS = 30L
        private const val MICROPHONE_REQUEST = 1
        private const val BLUETOOTH_REQUEST = 2
        private val STATE_NAMES = arrayOf("", "RECORDING", "PLAYING", "OVERDUBBING")
    }
}
