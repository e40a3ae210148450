package com.example.bluetoothtest

/**
 * The decision behind the stream view's title chooser.
 *
 * [Action.SAVE] uses the saved title. [Action.SKIP] goes live untitled.
 * [Action.CANCEL] does not go live.
 */
object StreamTitleChoice {
    enum class Action { SAVE, SKIP, CANCEL }

    /**
     * SKIP still goes live, just without a title.
     */
    fun goesLive(action: Action): Boolean = action != Action.CANCEL

    /** The title this stream should be registered or updated with. */
    fun streamTitle(action: Action, saved: String?): String? =
        if (action == Action.SAVE) saved else null

    /**
     * What the field should hold once the dialog has been answered: the saved
     * title, or else the trimmed typed text, or null if that is empty.
     */
    fun draftAfter(action: Action, typed: String, saved: String?): String? =
        when (action) {
            // Null when nothing is saved.
            Action.SAVE -> saved
            // Keeps the typed text so skipping or cancelling does not lose it.
            Action.SKIP, Action.CANCEL -> typed.trim().ifEmpty { null }
        }
}
