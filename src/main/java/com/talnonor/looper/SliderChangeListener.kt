/*
 * Turns SeekBar progress into a fraction for onChange, so 50 becomes 0.5, whether or not the user
 * moved the bar. Touch start and stop do nothing.
 */
package com.talnonor.looper

import android.widget.SeekBar

class SliderChangeListener(private val onChange: (Float) -> Unit) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) = onChange(progress / 100f)
    override fun onStartTrackingTouch(seekBar: SeekBar) {}
    override fun onStopTrackingTouch(seekBar: SeekBar) {}
}
