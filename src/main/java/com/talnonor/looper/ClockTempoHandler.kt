/*
 * Adapts MainActivity.onClockTempo into a (Float) -> Unit function value.
 */
package com.talnonor.looper

class ClockTempoHandler(private val activity: MainActivity) : (Float) -> Unit {
    override fun invoke(bpm: Float) = activity.onClockTempo(bpm)
}
