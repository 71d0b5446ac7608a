/*
 * Lists the actions a pedal or MIDI button can be bound to, each with a display label. Declaration
 * order fixes each constant's ordinal.
 */
package com.talnonor.looper

/** What a pedal or MIDI button can trigger; [label] is the action's
 *  human-readable name. */
enum class PedalAction(val label: String) {
    PEDAL("Pedal (record / overdub)"),
    STOP_PLAY("Stop / play"),
    UNDO("Undo"),
    REDO("Redo"),
    NEXT_TRACK("Next track"),
    PREV_TRACK("Previous track"),
    CLEAR_TRACK("Clear track"),
    SCENE_1("Scene 1"),
    SCENE_2("Scene 2"),
    SCENE_3("Scene 3"),
    SCENE_4("Scene 4");
}
