package com.example.bluetoothtest

/**
 * Keeps a repeated audio live line from flooding the log: a line is written when its cause
 * differs from the last one written, or when the same cause was last written [intervalMs] ago.
 */
class AudioLiveLogLimiter(private val intervalMs: Long = 60_000L) {
    private var lastCause: String? = null
    private var lastAtMs = 0L

    /** Whether a line for [cause] should be written now; if so, it counts as written. */
    @Synchronized
    fun shouldLog(cause: String, nowMs: Long): Boolean {
        // A clock that went backwards counts as elapsed, so the line is not held back forever.
        val elapsed = nowMs - lastAtMs
        if (cause == lastCause && elapsed in 0 until intervalMs) return false
        lastCause = cause
        lastAtMs = nowMs
        return true
    }
}
