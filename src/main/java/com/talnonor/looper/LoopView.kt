/*
 * Draws a ring control and reports touches through onTap. Each frame has a translucent disc tinted
 * by ringColor, a dark full-circle track, a clockwise progress arc starting at twelve o'clock and
 * centered multi-line text. onDraw reads progress, fullRing, ringColor and centerText afresh on
 * every pass. Finger-down fires onTap and finger-up goes through performClick.
 */
package com.talnonor.looper

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import kotlin.math.min

/** The looping ring: a track outline plus an arc that fills as the loop plays.
 *  Any touch on the ring invokes [onTap]. */
class LoopView(context: Context) : View(context) {

    /** Current position within the loop, as a 0..1 fraction. */
    var progress: Float = 0f

    /** Draw a full ring (100%) instead of filling to `progress`. */
    var fullRing: Boolean = false

    /** Color of the filled progress arc and the translucent center disc. */
    var ringColor: Int = Color.rgb(110, 110, 120) // neutral gray

    var onTap: (() -> Unit)? = null

    // Multi-line label drawn at the center of the ring; lines are split on "\n".
    var centerText: String = "TAP TO\nRECORD"

    /**
     * Converts dp to pixels for the strokes, the text size and the height cap.
     */
    private val density = resources.displayMetrics.density

    private val track = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 14f * density
        color = Color.rgb(45, 45, 52)
    }
    /**
     * It has the same width as the track so the arc covers it exactly, and its color is set from
     * ringColor in each draw.
     */
    private val arc = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 14f * density
        strokeCap = Paint.Cap.ROUND
    }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textAlign = Paint.Align.CENTER
        textSize = 26f * density
        isFakeBoldText = true
    }

    private val oval = RectF()

    /**
     * Height is the width capped at 300dp. At width 1080px and density 3 it is min(1080, 900) =
     * 900.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = min(width, (300f * density).toInt())
        setMeasuredDimension(width, height)
    }

    override fun onDraw(canvas: Canvas) {
        // The stroke is centered on the path, so subtracting the whole stroke width keeps its
        // outer half inside the view. For 1080x900 at density 3 the radius is 450 - 42 = 408.
        val radius = min(width, height) / 2f - track.strokeWidth
        val cx = width / 2f
        val cy = height / 2f
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius)

        fill.color = Color.argb(40, Color.red(ringColor), Color.green(ringColor), Color.blue(ringColor))
        canvas.drawCircle(cx, cy, radius, fill)

        canvas.drawOval(oval, track)
        arc.color = ringColor
        // With fullRing set the arc is a complete circle regardless of progress.
        val sweep = if (fullRing) 360f else progress * 360f
        // A start of -90° puts the arc's beginning at the top, and a progress of 0.25 sweeps 90°
        // clockwise.
        canvas.drawArc(oval, -90f, sweep, false, arc)

        val lines = centerText.split("\n")
        val lineHeight = text.textSize * 1.15f
        // Centers the block of lines on cy, then lowers the baseline by a third of the text size
        // so the glyphs sit centered. A single line lands at cy + textSize/3.
        val firstY = cy - lineHeight * (lines.size - 1) / 2f + text.textSize / 3f
        lines.forEachIndexed { index, line ->
            canvas.drawText(line, cx, firstY + index * lineHeight, text)
        }
    }

    /**
     * Returning true for every event keeps the rest of the gesture coming to this view.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                onTap?.invoke()
                performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                return true
            }
            MotionEvent.ACTION_UP -> {
                performClick()
            }
        }
        return true
    }

    override fun performClick(): Boolean {
        super.performClick()
        return true
    }
}
