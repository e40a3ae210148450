package com.example.bluetoothtest

/**
 * Linear backoff for scan recovery: the delay grows by [stepMs] per consecutive failure,
 * capped at [capMs]; [reset] starts it over.
 */
class ScanRecoveryBackoff(
    private val stepMs: Long = STEP_MS,
    val capMs: Long = CAP_MS,
) {
    /**
     * Keeps growing past the cap. Only the returned delay is capped.
     */
    var failures: Int = 0
        private set

    /** Record one failure and return the delay to wait before re-acting. */
    fun nextDelayMs(): Long {
        failures += 1
        // With the defaults, delays run 3 s, 6 s, 9 s and so on, reaching 30 s from the tenth
        // failure onward.
        return minOf(stepMs * failures, capMs)
    }

    /** Clears the failure count. */
    fun reset() { failures = 0 }

    companion object {
        const val STEP_MS = 3_000L
        const val CAP_MS = 30_000L
    }
}
