package com.example.bluetoothtest

/**
 * What to do with a running service when low latency changes, as a pure
 * function so every branch can be tested.
 *
 * [unreliableInPlace] means the in-place change cannot be trusted, so the
 * caller keeps the setting and restarts instead.
 */
object ModeSwitch {

    enum class Decision {
        /** Not running: nothing to change now. */
        NO_SET,
        /** Already matches: do nothing. */
        ALREADY,
        /** In-place change is unreliable. */
        KEEP_SET,
        /** Change it in place. */
        STEP,
    }

    fun decide(
        running: Boolean,
        currentLowLatency: Boolean,
        target: Boolean,
        unreliableInPlace: Boolean,
    ): Decision = when {
        // Order matters: a stopped service gives NO_SET even when the values differ, and
        // unreliability is weighed only when a change is needed.
        !running -> Decision.NO_SET
        currentLowLatency == target -> Decision.ALREADY
        unreliableInPlace -> Decision.KEEP_SET
        else -> Decision.STEP
    }
}
