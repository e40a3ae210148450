package com.example.bluetoothtest

import java.util.LinkedHashMap

/**
 * Rate limit for repeated log lines: at most one line per key per
 * [intervalMs], tracking at most [maxAddresses] keys.
 */
class PcLogLimiter(
    private val intervalMs: Long = 10_000L,
    private val maxAddresses: Int = 64,
) {
    // Insertion-ordered: an allowed key moves to the tail, so eviction
    // drops the oldest one.
    private val last = LinkedHashMap<String, Long>()

    fun allow(key: String, nowMs: Long): Boolean {
        val previous = last[key]
        // Suppressed only inside the interval; if the clock goes backwards the difference is
        // negative, so the line is allowed and the time is reset.
        if (previous != null && nowMs - previous in 0 until intervalMs) return false
        last.remove(key)
        last[key] = nowMs
        // A suppressed key keeps its place, so eviction goes by when a key was last allowed, not
        // last seen.
        while (last.size > maxAddresses) last.remove(last.keys.first())
        return true
    }
}
