/*
 * Adapts MainActivity.onMidiAction into a (PedalAction) -> Unit function value.
 */
package com.talnonor.looper

class MidiActionHandler(private val activity: MainActivity) : (PedalAction) -> Unit {
    override fun invoke(action: PedalAction) = activity.onMidiAction(action)
}
