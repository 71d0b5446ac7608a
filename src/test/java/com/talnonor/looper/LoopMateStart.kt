/*
 * Starts LoopMate as a person would, under Robolectric: MainActivity goes through its lifecycle
 * with the microphone granted, the texts on its screen are printed, and the window is drawn to
 * target/loopmate.png. It is no test: the test command leaves it out, and the README's start
 * command runs it by name.
 */
package com.talnonor.looper

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** Launches the app and shows its screen. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LoopMateStart {
    @Test
    fun start() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val window = activity.window.decorView
        fun show(view: View) {
            when (view) {
                is LoopView -> println(view.centerText)
                is TextView -> if (view.text.isNotEmpty()) println(view.text)
                is ViewGroup -> for (i in 0 until view.childCount) show(view.getChildAt(i))
            }
        }
        show(window)
        val picture = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(picture))
        File("target/loopmate.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen drawn to target/loopmate.png")
    }
}
