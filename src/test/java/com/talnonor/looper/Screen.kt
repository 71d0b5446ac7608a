/*
 * Test helpers that start MainActivity under Robolectric from a clean engine and reach its screen:
 * its private views by field name, its buttons by label, and the main thread's refresh.
 */
package com.talnonor.looper

import android.Manifest
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/** Starts the app with the microphone granted and every track empty, as a new engine has them. */
fun startApp(): ActivityController<MainActivity> {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
    // The engine's state outlives each test's app, so each starts it afresh.
    LooperNative.nativeClearAll()
    LooperNative.nativeSelectTrack(0)
    LooperNative.nativeSetSceneMask(0, false)
    LooperNative.nativeSetTempo(false, 0f, 4)
    return Robolectric.buildActivity(MainActivity::class.java).setup()
}

/** Lets the main thread run the ring's next refresh. */
fun refresh() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30))

@Suppress("UNCHECKED_CAST")
fun <T> MainActivity.field(name: String): T =
    MainActivity::class.java.getDeclaredField(name).apply { isAccessible = true }.get(this) as T

/** The text on the status line. */
val MainActivity.statusText get() = field<TextView>("status").text.toString()

/** Clicks the button or switch labelled [label], the first one found in [within]. */
fun MainActivity.click(label: String, within: View = window.decorView) {
    fun find(view: View): Button? = when {
        view is Button && view.text == label -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
        else -> null
    }
    find(within)!!.performClick()
}
