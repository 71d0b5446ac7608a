/*
 * The start and the ring: MainActivity opens from the project's manifest, starts the engine and
 * LooperService, and its ring records, plays and overdubs the selected track.
 */
package com.talnonor.looper

import android.Manifest
import android.app.Notification
import android.content.pm.PackageManager
import android.graphics.Color
import android.view.MotionEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The first test starts the app through startApp, takes the service intent the activity issued and
 * runs LooperService by hand to inspect its foreground notification. The second builds the
 * activity without granting the microphone and answers its permission request with a refusal. The
 * third taps the ring with touch events and, after each refresh, checks the text, colour and fill
 * that showTrack gave it.
 */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun startRunsTheEngineAndTheForegroundService() {
        val activity = startApp().get()
        assertEquals("LoopMate", activity.packageManager.getApplicationLabel(activity.applicationInfo))
        assertEquals(LooperNative.TRANSPORT_RUNNING, LooperNative.nativeTransport())
        assertEquals("TAP TO\nRECORD", activity.field<LoopView>("ring").centerText)

        val intent = shadowOf(app).nextStartedService
        // Robolectric records the started service without running it, so create and startCommand
        // are called here.
        val service = Robolectric.buildService(LooperService::class.java, intent).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals(MainActivity::class.java.name,
            shadowOf(notification.contentIntent).savedIntent.component!!.className)
    }

    @Test
    fun refusedMicrophoneSaysWhyAndStartsNoService() {
        // Built without startApp, so the microphone isn't granted and ask requests it instead of
        // answering at once.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("LoopMate needs the microphone to record.", activity.statusText)
        // The refusal only goes to the status line, so startEngine never runs and no service
        // intent is recorded.
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun ringTapsRecordPlayAndOverdub() {
        val ring = startApp().get().field<LoopView>("ring")
        fun tap() {
            ring.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
            refresh()
        }
        tap()
        assertEquals("TRACK 1\nRECORDING", ring.centerText)
        // State 1, recording, picks colors[1], and only this state fills the whole ring.
        assertEquals(Color.rgb(220, 50, 50), ring.ringColor)
        assertTrue(ring.fullRing)
        // The wait gives the recording a length before the next tap closes it into a loop.
        Thread.sleep(100)
        tap()
        assertEquals("TRACK 1\nPLAYING", ring.centerText)
        assertEquals(Color.rgb(60, 180, 90), ring.ringColor)
        val progress = ring.progress
        Thread.sleep(20)
        // Progress must move between refreshes while the track plays.
        refresh()
        assertNotEquals(progress, ring.progress)
        tap()
        assertEquals("TRACK 1\nOVERDUBBING", ring.centerText)
        assertEquals(Color.rgb(240, 170, 30), ring.ringColor)
    }
}
