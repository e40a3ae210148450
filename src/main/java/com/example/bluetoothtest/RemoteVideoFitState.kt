package com.example.bluetoothtest

/**
 * Holds the user's manual fit/fill choice:
 *
 * - a [toggle] stores one replaceable value — at most one manual override exists at any moment; and
 * - [reset] clears it, returning to automatic evaluation.
 */
class RemoteVideoFitState {
    /** The user's manual choice, or null while automatic evaluation owns the fit. */
    var override: VideoScaleMode? = null
        /**
         * Writes go only through toggle and reset.
         */
        private set

    /** Stores [RemoteVideoFit.toggled] of [current] as the override and returns it. */
    fun toggle(current: VideoScaleMode): VideoScaleMode = RemoteVideoFit.toggled(current).also { override = it }

    /** Back to automatic evaluation. */
    fun reset() {
        // With null, RemoteVideoFit.mode falls back to the sticky or automatic choice.
        override = null
    }
}
