package com.example.bluetoothtest

/**
 * Detects [count] taps, each within [windowMs] of the previous one.
 */
class MultiTapDetector(
    /** How many taps complete the set. */
    private val count: Int = 3,
    private val windowMs: Long = 600,
) {
    private var taps = 0
    /**
     * MIN_VALUE means no tap is pending; it is checked first, so the subtraction never runs on it.
     */
    private var lastCompleteMs = Long.MIN_VALUE

    /** Call on every tap; returns true on the tap that completes the set, then starts over. */
    fun onTap(nowMs: Long): Boolean {
        // The window runs from the previous tap; with 3 taps and 600 ms, taps at 0, 500 and 1000
        // complete the set.
        val continuing = lastCompleteMs != Long.MIN_VALUE && nowMs - lastCompleteMs <= windowMs
        taps = if (continuing) taps + 1 else 1
        lastCompleteMs = nowMs
        if (taps >= count) {
            taps = 0
            lastCompleteMs = Long.MIN_VALUE
            return true
        }
        return false
    }
}
