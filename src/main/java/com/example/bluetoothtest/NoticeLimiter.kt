/*
 * Throttles notices per kind by remembering when each kind was last admitted.
 */
package com.example.bluetoothtest

/**
 * At most one notice per kind within [minIntervalMs].
 */
internal class NoticeLimiter(private val minIntervalMs: Long = MIN_INTERVAL_MS) {
    private val lastAt = HashMap<AudioCaptureNotice, Long>()

    fun allow(notice: AudioCaptureNotice, nowMs: Long): Boolean {
        val last = lastAt[notice]
        // A refused call keeps the old stamp. With 30000 ms, a notice at 0 refuses one at 29999
        // and allows one at 30000.
        if (last != null && nowMs - last < minIntervalMs) return false
        lastAt[notice] = nowMs
        return true
    }

    companion object {
        const val MIN_INTERVAL_MS = 30_000L
    }
}
