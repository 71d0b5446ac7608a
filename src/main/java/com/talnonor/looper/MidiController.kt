/*
 * Turns pedal MIDI into looper actions and keeps the looper's tempo in step with other MIDI gear.
 * It opens MIDI byte-stream devices: those present when start runs, those plugged in later, and
 * Bluetooth LE devices picked from a scan. Each device's first output port feeds its own Parser,
 * which turns bytes into "type:channel:number" keys; a key is either saved for the action being
 * learned or matched against saved mappings to fire onAction. Incoming clock ticks estimate a
 * tempo. A separate thread can send clock to every kept input port, timed from readings taken from
 * LooperNative. The open, inputs and names maps are shared by the main thread, the MIDI threads
 * and the clock thread, so each access takes the lock on open.
 */
package com.talnonor.looper

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.SharedPreferences
import android.media.midi.MidiDevice
import android.media.midi.MidiDeviceInfo
import android.media.midi.MidiInputPort
import android.media.midi.MidiManager
import android.media.midi.MidiOutputPort
import android.media.midi.MidiReceiver
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.locks.LockSupport
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.roundToLong

/**
 * Listens for pedal control over USB, Bluetooth, or BLE MIDI, and can learn which action each
 * button or foot switch is. Mappings are stored per action as a string "type:channel:number",
 * where type is note, cc, or pc.
 */
class MidiController(
    private val context: Context,
    private val prefs: SharedPreferences,
    private val onAction: (PedalAction) -> Unit,
    private val onStatus: (String) -> Unit
) {
    /**
     * Device opens, status text, learned mappings, clock tempo and the scan timeout all run on the
     * main thread through this handler.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Null when the phone has no MIDI service; every method that uses it then does nothing.
     */
    private val manager = context.getSystemService(Context.MIDI_SERVICE) as? MidiManager

    /**
     * Keyed by MidiDeviceInfo id; the output port is null for a device that only receives. Guarded
     * by its own lock, which also guards inputs and names.
     */
    private val open = LinkedHashMap<Int, Pair<MidiDevice, MidiOutputPort?>>()
    /**
     * The receiving side of each device, which sendAll writes clock bytes to.
     */
    private val inputs = LinkedHashMap<Int, MidiInputPort>()
    private val names = LinkedHashMap<Int, String>()

    val available: Boolean get() = manager != null

    /**
     * Set from the UI, then read and cleared in handlePress on the thread that delivers MIDI
     * bytes, hence volatile.
     */
    @Volatile
    var learning: PedalAction? = null
    /**
     * Called on the main thread with the learned action and its key.
     */
    var onLearned: ((PedalAction, String) -> Unit)? = null

    // The thread that runs the device callback from API 33; stop shuts it down.
    private var callbackExecutor: ExecutorService? = null

    fun start() {
        val m = manager
        if (m == null) {
            onStatus("This phone has no MIDI support.")
            return
        }
        // From API 33 only byte-stream devices are listed, matching the transport the callback
        // below is registered for.
        val existing = if (Build.VERSION.SDK_INT >= 33)
            m.getDevicesForTransport(MidiManager.TRANSPORT_MIDI_BYTE_STREAM)
        else m.devices.toList()
        existing.forEach(::openDevice)
        if (Build.VERSION.SDK_INT >= 33) {
            m.registerDeviceCallback(
                MidiManager.TRANSPORT_MIDI_BYTE_STREAM,
                Executors.newSingleThreadExecutor().also { callbackExecutor = it },
                deviceCallback
            )
        } else m.registerDeviceCallback(deviceCallback, main)
        // Devices open asynchronously on the main handler, so the first report usually says no
        // pedal is connected and attach reports again later.
        reportConnected()
    }

    fun stop() {
        // Unregistering first keeps the callback from opening new devices while the open ones are
        // being closed.
        manager?.unregisterDeviceCallback(deviceCallback)
        callbackExecutor?.shutdown()
        // The keys are copied under the lock because closeDevice removes entries from the same
        // map.
        synchronized(open) { open.keys.toList() }.forEach(::closeDevice)
        stopScan()
        sendClock = false
    }

    private val deviceCallback = object : MidiManager.DeviceCallback() {
        override fun onDeviceAdded(device: MidiDeviceInfo) = openDevice(device)
        override fun onDeviceRemoved(device: MidiDeviceInfo) = closeDevice(device.id)
    }

    private fun openDevice(info: MidiDeviceInfo) {
        // A device with no ports could not be used in either direction.
        if (info.outputPortCount == 0 && info.inputPortCount == 0) return
        if (synchronized(open) { open.containsKey(info.id) }) return
        val name = info.properties.getString(MidiDeviceInfo.PROPERTY_NAME) ?: "MIDI device"
        // The open result arrives on the main thread; a failed open gives null and is dropped
        // without a message.
        manager?.openDevice(info, { device -> if (device != null) attach(info.id, name, device) }, main)
    }

    private fun attach(id: Int, name: String, device: MidiDevice) {
        // Only port 0 is used in each direction, and each device gets a new Parser, so one
        // device's running status never mixes with another's.
        val output = if (device.info.outputPortCount > 0) device.openOutputPort(0) else null
        output?.connect(Parser())
        val input = if (device.info.inputPortCount > 0) device.openInputPort(0) else null
        // A device that opened no port is closed and never recorded.
        if (output == null && input == null) {
            device.close()
            return
        }
        synchronized(open) {
            open[id] = Pair(device, output)
            names[id] = name
            if (input != null) inputs[id] = input
        }
        reportConnected()
    }

    private fun closeDevice(id: Int) {
        // The input goes first, so the next sendAll snapshot no longer includes it. Each close is
        // wrapped so one failure does not stop the rest.
        synchronized(open) { inputs.remove(id) }?.let { runCatching { it.close() } }
        val pair = synchronized(open) {
            names.remove(id)
            // For an id that was never recorded this returns before reporting status.
            open.remove(id)
        } ?: return
        runCatching { pair.second?.close() }
        runCatching { pair.first.close() }
        reportConnected()
    }

    private fun reportConnected() {
        // The names are copied under the lock, then the text is built on the main thread.
        val list = synchronized(open) { names.values.toList() }
        main.post {
            onStatus(if (list.isEmpty()) "No pedal connected" else "Connected: " + list.joinToString(", "))
        }
    }

    // ---- The MIDI byte parser, shared by cable and Bluetooth ----

    private inner class Parser : MidiReceiver() {
        /**
         * Running status of the last channel message; 0 after a system message, so data bytes are
         * ignored until the next channel status arrives.
         */
        private var status = 0
        private val data = IntArray(2)
        private var count = 0
        /**
         * Indexed channel * 128 + controller, 2048 entries.
         */
        private val ccDown = BooleanArray(16 * 128)  // which controllers are currently held

        override fun onSend(msg: ByteArray, offset: Int, count: Int, timestamp: Long) {
            // Bytes are made unsigned before parsing.
            for (i in offset until offset + count) byte(msg[i].toInt() and 0xFF, timestamp)
        }

        private fun byte(b: Int, timestamp: Long) {
            // Real-time bytes can arrive between data bytes; returning early leaves the message
            // being parsed intact. A zero timestamp falls back to the current time.
            if (b >= 0xF8) {  // real-time clock: 248 tick, 250 start, 251 continue, 252 stop
                if (b == 0xF8) clockTick(if (timestamp > 0) timestamp else System.nanoTime())
                else if (b == 0xFA || b == 0xFB) synchronized(clockTicks) { clockTicks.clear(); ticksSinceReport = 0 }
                return
            }
            if (b >= 0x80) {
                status = if (b >= 0xF0) 0 else b
                count = 0
                return
            }
            if (status == 0) return
            // Status is kept after a message completes, so further data bytes without a new status
            // make another message of the same type.
            data[count++] = b
            val type = status and 0xF0
            // Program change and channel pressure carry one data byte; the rest carry two. For
            // example, 0xC3 then 5 gives "pc:3:5". Channel pressure is counted but acts on
            // nothing.
            val needed = if (type == 0xC0 || type == 0xD0) 1 else 2
            if (count < needed) return
            count = 0
            val channel = status and 0x0F
            when (type) {
                // Velocity 0 means note-off, so only real note-ons count as presses.
                0x90 -> if (data[1] > 0) handlePress(keyOf("note", channel, data[0]))
                // A controller is treated as a switch pressed when its value rises from below 64
                // to 64 or more. For example, values 0, 127, 127, 0, 127 give two presses.
                0xB0 -> {
                    val i = channel * 128 + data[0]
                    val down = data[1] >= 64
                    if (down && !ccDown[i]) handlePress(keyOf("cc", channel, data[0]))
                    ccDown[i] = down
                }
                0xC0 -> handlePress(keyOf("pc", channel, data[0]))
            }
        }
    }

    private fun keyOf(type: String, channel: Int, number: Int) = "$type:$channel:$number"

    /**
     * Runs on the thread that delivers MIDI, so onAction is called there as well. Outside learning
     * mode the first action, in PedalAction order, whose saved key matches is fired.
     */
    private fun handlePress(key: String) {
        val learning = learning
        if (learning != null) {
            // One button, one job: take this control away from anything it controlled before.
            val editor = prefs.edit()
            // Freeing the key from every other action keeps each key mapped to at most one action;
            // putString then replaces any key the learned action had before.
            for (action in PedalAction.values()) {
                if (prefs.getString("midi_map_${action.name}", null) == key) {
                    editor.remove("midi_map_${action.name}")
                }
            }
            editor.putString("midi_map_${learning.name}", key).apply()
            // Cleared before posting, so the next press already goes through the normal lookup.
            this.learning = null
            main.post { onLearned?.invoke(learning, key) }
            return
        }
        for (action in PedalAction.values()) {
            if (prefs.getString("midi_map_${action.name}", null) == key) {
                onAction(action)
                return
            }
        }
    }

    // ---- Following an incoming MIDI clock's tempo ----
    @Volatile
    var followClock = false
    /**
     * Called on the main thread with the estimated BPM.
     */
    var onClockTempo: ((Float) -> Unit)? = null
    /**
     * Tick times in nanoseconds, guarded by their own lock because Start and Continue clear it
     * from the parser.
     */
    private val clockTicks = ArrayDeque<Long>()
    private var lastReportedBpm = 0f
    private var ticksSinceReport = 0

    /**
     * The window holds at most 97 ticks, which is 96 intervals or 4 beats at 24 ticks a beat. A
     * tempo is computed once per 24 ticks, once at least 25 are held. BPM is intervals * 60e9 / 24
     * / span, rounded to 0.1. For example, 96 intervals over 2e9 ns give 120.0. A tempo is
     * reported only if it lies within 30 to 300 and moved by at least 0.1.
     */
    private fun clockTick(nanos: Long) {
        if (!followClock) return
        synchronized(clockTicks) {
            // A gap means a new performance, not a slower one: drop the old window.
            val last = clockTicks.lastOrNull()
            if (last != null && nanos - last > 500_000_000) clockTicks.clear()
            clockTicks.addLast(nanos)
            while (clockTicks.size > 97) clockTicks.removeFirst()
            if (++ticksSinceReport < 24 || clockTicks.size < 25) return
            ticksSinceReport = 0
            val spanNs = clockTicks.last() - clockTicks.first()
            if (spanNs <= 0) return
            val bpm = (((clockTicks.size - 1) * 6e10 / 24.0 / spanNs * 10.0).roundToLong() / 10.0).toFloat()
            if (bpm in 30f..300f && abs(bpm - lastReportedBpm) >= 0.1f) {
                lastReportedBpm = bpm
                main.post { onClockTempo?.invoke(bpm) }
            }
        }
    }

    // ---- Sending MIDI clock ----

    @Volatile
    private var clockThread: Thread? = null
    /**
     * Turning it off clears the field before interrupting, and the loop checks that clockThread is
     * still itself, so an old thread exits even if a new one has started.
     */
    var sendClock: Boolean
        get() = clockThread != null
        set(on) {
            if (on == (clockThread != null)) return
            if (on) {
                val thread = Thread(::clockLoop, "looper-midi-clock")
                thread.priority = Thread.MAX_PRIORITY
                clockThread = thread
                thread.start()
            } else {
                val t = clockThread
                clockThread = null
                t?.interrupt()
            }
        }

    /**
     * Sends MIDI clock in step with the loop. Start is sent on the first bar boundary that will
     * be heard at least 2 ms from now, then 24 pulses per beat, each timed for when its frame
     * will be heard. A change of tempo or loop start sends stop and plans again.
     */
    private fun clockLoop() {
        // The planned state (anchorFrame, plannedBeatLength, pulse) lets the loop tell when the
        // loop start or tempo has changed.
        val me = Thread.currentThread()
        var latencyNs = 0L
        var anchorFrame = Long.MIN_VALUE
        var lastLatencyPoll = 0L
        var running = false
        var plannedBeatLength = 0L
        var pulse = 0L
        // When the given frame will be heard, from a reading of frame position and its time.
        fun heardAt(readingNs: Long, readingFrame: Long, rate: Long, at: Double): Long =
            readingNs + ((at - readingFrame) * 1e9 / rate).toLong() + latencyNs
        try {
            while (clockThread === me) {
                val info = LooperNative.nativeClockInfo()
                // Before the engine starts there is no reading, so nothing can be timed yet.
                if (info == null) {
                    if (running) { sendAll(0xFC); running = false }
                    LockSupport.parkNanos(5_000_000)
                    continue
                }
                // Array layout: frame, its time, loop start, beat length, beats per bar, sample
                // rate, playing flag.
                val frame = info[0]
                val frameNs = info[1]
                val loopStart = info[2]
                val beatLength = info[3]  // frames per beat, times 1000
                val beatsPerBar = info[4].coerceAtLeast(1)
                val rate = info[5].coerceAtLeast(1)
                val playing = info[6] != 0L
                val now = System.nanoTime()
                // Latency is refreshed at most once a second. The fallback counts half the
                // reported latency frames: 960 frames at 48000 give 10 ms.
                if (now - lastLatencyPoll > 1_000_000_000L) {
                    val directMs = LooperNative.nativeOutputLatencyMs()
                    latencyNs = if (directMs > 0) (directMs * 1e6).toLong()
                    else LooperNative.nativeGetLatencyFrames() * 500_000_000L / rate
                    lastLatencyPoll = now
                }
                // When stopped, with no tempo or with no time reading, Stop is sent once and the
                // loop polls every 5 ms.
                if (!playing || beatLength <= 0 || frameNs == 0L) {
                    if (running) { sendAll(0xFC); running = false }
                    LockSupport.parkNanos(5_000_000)
                    continue
                }
                val framesPerBeat = beatLength / 1000.0
                val framesPerPulse = framesPerBeat / 24.0
                // Plans afresh to start on a bar. Example: beat length 24_000_000 is 24000 frames
                // a beat; with 4 beats per bar that makes 96000 frames a bar. With frame 100000
                // and loop start 0, bar is ceil(1.04) = 2, bar frame 192000, and pulse 192. The
                // thread sleeps until 1 ms before that frame is heard, then sends Start.
                if (!running || beatLength != plannedBeatLength || loopStart != anchorFrame) {
                    if (running) { sendAll(0xFC); running = false }
                    val framesPerBar = framesPerBeat * beatsPerBar
                    var bar = ceil((frame - loopStart) / framesPerBar).toLong()
                    var barFrame = loopStart + bar * framesPerBar
                    plannedBeatLength = beatLength
                    while (heardAt(frameNs, frame, rate, barFrame) < now + 2_000_000L) {
                        bar += 1
                        barFrame = loopStart + bar * framesPerBar
                    }
                    pulse = bar * beatsPerBar * 24
                    LockSupport.parkNanos(heardAt(frameNs, frame, rate, barFrame) - System.nanoTime() - 1_000_000L)
                    // The check after each sleep keeps a byte from being sent after sendClock is
                    // turned off.
                    if (clockThread !== me) break
                    sendAll(0xFA)
                    anchorFrame = loopStart
                }
                running = true
                // Each pulse's time is worked out again from the newest reading. A pulse more than
                // 6 ms away is only slept toward in 5 ms steps, so changes in position or tempo
                // are caught before it is sent.
                val wait = heardAt(frameNs, frame, rate, loopStart + pulse * framesPerPulse) - System.nanoTime()
                if (wait > 6_000_000L) {
                    LockSupport.parkNanos(5_000_000)
                    continue
                }
                if (wait > 0) LockSupport.parkNanos(wait)
                if (clockThread !== me) break
                // A pulse that is already well overdue is skipped rather than sent late.
                if (wait > -20_000_000L) sendAll(0xF8)
                pulse += 1
            }
        } finally {
            // Tell the receivers the clock has stopped rather than leaving them waiting for pulses.
            if (running) sendAll(0xFC)
        }
    }

    /**
     * Writes one real-time byte to every kept input port, using a snapshot taken under the lock.
     * Errors from a port are ignored, so one bad device does not block the others.
     */
    private fun sendAll(b: Int) {
        val msg = byteArrayOf(b.toByte())
        val ports = synchronized(open) { inputs.values.toList() }
        val now = System.nanoTime()
        for (port in ports) {
            runCatching { port.send(msg, 0, 1, now) }
        }
    }

    // ---- Bluetooth MIDI (BLE) ----

    private var scanCallback: ScanCallback? = null
    /**
     * The pending 10 s end of the current scan.
     */
    private var scanTimeout: Runnable? = null

    /** Scans for Bluetooth MIDI pedals (BLE devices advertising the MIDI service) for 10 s. */
    @Suppress("DEPRECATION")
    fun scanBluetooth(onFound: (BluetoothDevice, String) -> Unit, onDone: () -> Unit) {
        // If Bluetooth is missing or off, onDone is called at once with a status message.
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
        val scanner = adapter?.bluetoothLeScanner
        if (adapter == null || !adapter.isEnabled || scanner == null) {
            onStatus("Turn on Bluetooth to find pedals.")
            onDone()
            return
        }
        val seen = mutableSetOf<String>()
        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                val device = result.device
                // Devices advertise repeatedly; the address set reports each one once, on the main
                // thread.
                if (seen.add(device.address)) main.post {
                    onFound(device, device.name ?: device.address)
                }
            }
        }
        // A search started again ends the one still running, and that one's timeout with it.
        stopScan()
        scanTimeout?.let(main::removeCallbacks)
        scanCallback = callback
        scanner.startScan(
            listOf(ScanFilter.Builder().setServiceUuid(ParcelUuid(BLE_MIDI_SERVICE)).build()),
            ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
            callback
        )
        // After 10 s the scan stops and onDone runs on the main thread.
        scanTimeout = Runnable { stopScan(); onDone() }.also { main.postDelayed(it, 10_000) }
    }

    fun stopScan() {
        // Calling it twice does nothing. It leaves the timeout pending, so onDone still runs when
        // the 10 s pass.
        val callback = scanCallback ?: return
        scanCallback = null
        @Suppress("DEPRECATION")
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
        runCatching { adapter?.bluetoothLeScanner?.stopScan(callback) }
    }

    /** Connects to a device picked from the Bluetooth scan. */
    fun connectBluetooth(device: BluetoothDevice, name: String) {
        stopScan()
        val m = manager ?: return
        // The device opens on the main thread and then takes the same attach path as a cable
        // device.
        m.openBluetoothDevice(device, { opened ->
            if (opened == null) onStatus("Couldn't connect to $name.")
            else attach(opened.info.id, name, opened)
        }, main)
    }

    companion object {
        // The Bluetooth LE MIDI service UUID.
        val BLE_MIDI_SERVICE: UUID = UUID.fromString("03B80E5A-EDE8-4B33-A751-6CE34EC4C700")
    }

    // ---- Reading and clearing the mappings ----

    fun mappingFor(action: PedalAction): String? = prefs.getString("midi_map_${action.name}", null)

    /**
     * The channel is shown from 1; for example, "cc:0:64" becomes "controller 64 on channel 1".
     * Any type other than note or pc is shown as a controller.
     */
    fun describe(key: String): String {
        val parts = key.split(":")
        if (parts.size != 3) return key
        val channel = parts[1].toInt() + 1
        return when (parts[0]) {
            "note" -> "note ${parts[2]} on channel $channel"
            "pc" -> "program ${parts[2]} on channel $channel"
            else -> "controller ${parts[2]} on channel $channel"
        }
    }

    /**
     * The action then answers to no MIDI control until it is learned again.
     */
    fun clearMapping(action: PedalAction) {
        prefs.edit().remove("midi_map_${action.name}").apply()
    }
}
