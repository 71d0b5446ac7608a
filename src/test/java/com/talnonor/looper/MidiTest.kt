/*
 * Pedal actions and MIDI pedals through the app: each PedalAction's effect on the engine, learning
 * and clearing mappings, the MIDI parser's rules, following and sending MIDI clock, and the
 * Bluetooth search. Robolectric has no MIDI service, so a test plays the pedal's part by sending
 * bytes into MidiController's own parser, the receiver it connects to each device's output port.
 */
package com.talnonor.looper

import android.Manifest
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.media.midi.MidiInputPort
import android.media.midi.MidiReceiver
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.FileDescriptor
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MidiTest {
    private val controller = startApp()
    private val activity = controller.get()
    private val midi = activity.field<MidiController>("midi")
    private val parser = Class.forName("com.talnonor.looper.MidiController\$Parser")
        .getDeclaredConstructor(MidiController::class.java)
        .apply { isAccessible = true }.newInstance(midi) as MidiReceiver

    private fun send(vararg bytes: Int, timestamp: Long = 0) {
        parser.send(ByteArray(bytes.size) { bytes[it].toByte() }, 0, bytes.size, timestamp)
        refresh()
    }

    private fun row(action: PedalAction) = activity.field<Map<PedalAction, TextView>>("mappings")[action]!!

    /** Clicks [label] in [action]'s row of the pedal setup. */
    private fun clickRow(action: PedalAction, label: String) = activity.click(label, row(action).parent as View)

    @Test
    fun everyPedalActionReachesTheEngine() {
        fun state() = LooperNative.nativeTrackState(LooperNative.nativeSelectedTrack())
        activity.onMidiAction(PedalAction.PEDAL)
        assertEquals(LooperNative.TRACK_RECORDING, state())
        Thread.sleep(20)
        repeat(3) { activity.onMidiAction(PedalAction.PEDAL) }  // play, overdub, play with two layers
        activity.click("Undo")
        assertEquals(LooperNative.TRACK_PLAYING, state())
        activity.click("Undo")
        assertEquals(LooperNative.TRACK_EMPTY, state())
        activity.click("Redo")
        assertEquals(LooperNative.TRACK_PLAYING, state())
        activity.click("Stop / play")
        assertEquals(LooperNative.TRANSPORT_STOPPED, LooperNative.nativeTransport())
        activity.click("Stop / play")
        assertEquals(LooperNative.TRANSPORT_RUNNING, LooperNative.nativeTransport())
        activity.click("Previous track")
        assertEquals(3, LooperNative.nativeSelectedTrack())
        refresh()
        assertEquals("TAP TO\nRECORD", activity.field<LoopView>("ring").centerText)
        activity.click("Next track")
        activity.click("Next track")
        assertEquals(1, LooperNative.nativeSelectedTrack())
        activity.click("Previous track")
        activity.click("Clear track")
        assertEquals(LooperNative.TRACK_EMPTY, state())
        for (scene in 1..4) activity.click("Scene $scene")
        activity.click("Scene 2")
        assertEquals(0b1101, LooperNative.nativeSceneMask())
    }

    @Test
    fun learnedKeysRunTheirActionUntilCleared() {
        clickRow(PedalAction.NEXT_TRACK, "Learn")
        assertEquals("Press the pedal for Next track", activity.statusText)
        send(0x90, 60, 100)
        assertEquals("Next track: note 60 on channel 1", row(PedalAction.NEXT_TRACK).text)
        send(0x90, 60, 100)
        assertEquals(1, LooperNative.nativeSelectedTrack())

        // One key drives one action: learning it for another unmaps the first.
        clickRow(PedalAction.PREV_TRACK, "Learn")
        send(0x90, 60, 100)
        assertEquals("Next track: not set", row(PedalAction.NEXT_TRACK).text)
        assertEquals("Previous track: note 60 on channel 1", row(PedalAction.PREV_TRACK).text)
        send(0x90, 60, 100)
        assertEquals(0, LooperNative.nativeSelectedTrack())

        clickRow(PedalAction.PREV_TRACK, "Clear")
        assertEquals("Previous track: not set", row(PedalAction.PREV_TRACK).text)
        send(0x90, 60, 100)
        assertEquals(0, LooperNative.nativeSelectedTrack())
    }

    @Test
    fun parserPressesOnNoteOnsAndControllersGoingDown() {
        clickRow(PedalAction.NEXT_TRACK, "Learn")
        send(0x92, 60, 100)
        clickRow(PedalAction.SCENE_1, "Learn")
        send(0xB0, 64, 127)
        assertEquals("Scene 1: controller 64 on channel 1", row(PedalAction.SCENE_1).text)

        send(0x92, 60, 0)  // a note-off
        send(0x92, 60, 90, 60, 80)  // running status: two presses
        assertEquals(2, LooperNative.nativeSelectedTrack())
        send(0xB0, 64, 0, 64, 100, 64, 127)  // released, then held: one press
        assertEquals(1, LooperNative.nativeSceneMask())
    }

    @Test
    fun followsTheIncomingClockTempo() {
        activity.click("Follow MIDI clock")
        send(0xFA)
        val beat120 = 500_000_000L / 24
        for (tick in 0 until 97) send(0xF8, timestamp = 1_000_000_000L + tick * beat120)
        assertEquals("Tempo: 120.0 BPM", activity.field<TextView>("tempo").text)
        assertEquals(24_000_000L, LooperNative.nativeClockInfo()!![3])  // frames per beat at 48 kHz, times 1000

        // After a gap the window starts again, so the new tempo is not averaged with the old.
        val last = 1_000_000_000L + 96 * beat120
        for (tick in 0 until 25) send(0xF8, timestamp = last + 600_000_000L + tick * 25_000_000L)
        assertEquals("Tempo: 100.0 BPM", activity.field<TextView>("tempo").text)
    }

    @Test
    fun sendsClockInStepWithTheLoop() {
        // The switch is kept, so the app started again sends the clock, from before the engine runs.
        activity.click("Send MIDI clock")
        controller.destroy()
        val again = startApp().get()

        // A real MIDI input port, as a device hands out, writing its packets to a file.
        val sent = File.createTempFile("clock", ".midi")
        val port = MidiInputPort::class.java.getDeclaredConstructor(FileDescriptor::class.java, Int::class.java)
            .apply { isAccessible = true }.newInstance(FileOutputStream(sent).fd, 0)
        @Suppress("UNCHECKED_CAST")
        (MidiController::class.java.getDeclaredField("inputs").apply { isAccessible = true }
            .get(again.field("midi")) as MutableMap<Int, MidiInputPort>)[1] = port

        again.onMidiAction(PedalAction.PEDAL)
        Thread.sleep(200)  // a 200 ms bar of 4 beats: a pulse every 50 / 24 ms
        again.onMidiAction(PedalAction.PEDAL)
        Thread.sleep(700)
        again.click("Send MIDI clock")
        Thread.sleep(50)

        // Each packet is its type, one status byte and the byte's 8-byte timestamp.
        val packets = sent.readBytes().toList().chunked(10)
        val bytes = packets.map { it[1].toInt() and 0xFF }
        assertEquals(0xFA, bytes.first())
        assertEquals(0xFC, bytes.last())
        val pulses = packets.filter { it[1] == 0xF8.toByte() }
            .map { p -> (0..7).sumOf { (p[2 + it].toLong() and 0xFF) shl (8 * it) } }
        val perPulseNs = (pulses.last() - pulses.first()) / (pulses.size - 1)
        assertTrue("$perPulseNs ns a pulse", perPulseNs in 1_900_000L..2_300_000L)
    }

    @Test
    fun bluetoothSearchListsPedalsFound() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = (activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setEnabled(false)
        activity.click("Find Bluetooth pedals")
        assertEquals("Turn on Bluetooth to find pedals.\nBluetooth search ended.", activity.statusText)

        shadowOf(adapter).setEnabled(true)
        val device = adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(device).setName("Foot switch")
        // An advertisement that lists the MIDI service: length, type 7 (128-bit UUIDs), the UUID.
        val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(MidiController.BLE_MIDI_SERVICE.leastSignificantBits)
            .putLong(MidiController.BLE_MIDI_SERVICE.mostSignificantBits).array()
        val advert = ScanRecord.parseFromBytes(byteArrayOf(17, 7) + uuid)
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, advert, -50, 0))
        activity.click("Find Bluetooth pedals")
        refresh()
        assertEquals("Connect Foot switch", (activity.field<LinearLayout>("pedals").getChildAt(0) as TextView).text)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertTrue(activity.statusText.endsWith("Bluetooth search ended."))
        assertTrue(shadowOf(adapter.bluetoothLeScanner).scanCallbacks.isEmpty())
    }
}
