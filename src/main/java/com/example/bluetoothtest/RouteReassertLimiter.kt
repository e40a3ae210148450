/*
 * Throttles route reasserts by queueing the times of admitted calls. allow first expires old
 * times, then admits the call only while fewer than maxPerWindow remain.
 */
package com.example.bluetoothtest

/**
 * Sliding-window rate limiter: at most [maxPerWindow] reasserts within [windowMs].
 */
class RouteReassertLimiter(
    private val maxPerWindow: Int = MAX_PER_WINDOW,
    private val windowMs: Long = WINDOW_MS,
) {
    private val times = ArrayDeque<Long>()

    fun allow(nowMs: Long): Boolean {
        // Only the head is checked, so nowMs must not decrease. A time exactly windowMs old
        // expires: calls at 0, 1 and 2 s fill the window, 5 s is refused, and 10 s passes.
        while (times.isNotEmpty() && nowMs - times.first() >= windowMs) {
            times.removeFirst()
        }
        if (times.size >= maxPerWindow) return false
        times.addLast(nowMs)
        return true
    }

    companion object {
        const val MAX_PER_WINDOW = 3
        const val WINDOW_MS = 10_000L
    }
}
