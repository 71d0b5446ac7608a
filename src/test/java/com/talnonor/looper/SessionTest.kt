/*
 * Sessions and the volume slider through the app: saving the tracks, loading the newest session
 * back, what save and load say when they can't, and the selected track's volume.
 */
package com.talnonor.looper

import android.widget.SeekBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.nio.file.Files

/**
 * Each test starts a fresh app through startApp, drives it through its buttons, slider and
 * onMidiAction, and checks the status line, the load dialog's items and the engine. Recorded audio
 * is compared through lengths(), which has one number per track and is all zeros once every track
 * is cleared.
 */
@RunWith(RobolectricTestRunner::class)
class SessionTest {
    private val activity = startApp().get()
    private val sessions = File(activity.filesDir, "sessions")

    /**
     * Saves to a new temporary folder only to read what nativeSaveTracks returns.
     */
    private fun lengths() = LooperNative.nativeSaveTracks(Files.createTempDirectory("lengths").toString())!!.toList()

    @Test
    fun savedSessionComesBackWithLoad() {
        for (millis in listOf(50L, 80L)) {
            activity.onMidiAction(PedalAction.PEDAL)
            Thread.sleep(millis)
            activity.onMidiAction(PedalAction.PEDAL)
            activity.click("Next track")
        }
        val recorded = lengths()
        // An older session is made first, so the dialog must list the new save before it.
        File(sessions, "20000101-000000").mkdirs()
        activity.click("Save session")
        val saved = activity.statusText
        assertTrue(saved, saved.startsWith("Saved session "))
        val name = saved.removePrefix("Saved session ")
        // After two Next track clicks, track 3 is selected; this clear and the two below empty
        // tracks 3, 2 and 1.
        activity.click("Clear track")
        repeat(2) { activity.click("Previous track"); activity.click("Clear track") }
        assertEquals(listOf(0, 0, 0, 0), lengths())

        activity.click("Load session")
        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(listOf(name, "20000101-000000"), dialog.items.map { it.toString() })
        dialog.clickOnItem(0)
        // Only tracks 1 and 2 appear, because loadSession names no track whose file is missing.
        assertEquals("Loaded session $name: track 1, track 2", activity.statusText)
        assertEquals(recorded, lengths())
    }

    @Test
    fun saveAndLoadSayWhenTheyCant() {
        activity.click("Load session")
        assertEquals("No saved sessions.", activity.statusText)
        // With no sessions folder, listFiles gives null, so no dialog is built.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        activity.onMidiAction(PedalAction.PEDAL)
        activity.onMidiAction(PedalAction.PEDAL)
        // With a plain file at that path, no session folder can be made, and the save is expected
        // to fail.
        sessions.writeText("")  // a file where the sessions folder should be
        activity.click("Save session")
        assertEquals("Couldn't save the session.", activity.statusText)

        sessions.delete()
        File(sessions, "20000101-000000").mkdirs()
        // The file exists but is not audio, so nativeLoadTrackFile answers below zero.
        File(sessions, "20000101-000000/track1.wav").writeText("not a wave file")
        activity.click("Load session")
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        assertEquals("Loaded session 20000101-000000: track 1 could not be read", activity.statusText)
    }

    @Test
    fun volumeSliderSetsAndFollowsTheSelectedTrack() {
        val volume = activity.field<SeekBar>("volume")
        volume.progress = 40
        activity.click("Next track")
        // Refreshing lets showTrack catch the new track before 70 is set for track 2.
        refresh()
        volume.progress = 70
        assertEquals(0.4f, LooperNative.nativeTrackVolume(0))
        assertEquals(0.7f, LooperNative.nativeTrackVolume(1))
        activity.click("Previous track")
        refresh()
        // Back on track 1, showTrack sets the slider from that track's volume: 0.4 × 100 rounds to
        // 40.
        assertEquals(40, volume.progress)
    }
}
