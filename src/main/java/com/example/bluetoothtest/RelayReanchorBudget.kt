package com.example.bluetoothtest

/**
 * Bounds child re-anchor requests per child within a sliding window. Returns the attempt
 * number while the child still has budget, else null.
 */
class RelayReanchorBudget(
    private val maxAttempts: Int = 2,
    private val windowNs: Long = 60_000_000_000L,
) {
    private val attempts = HashMap<String, ArrayDeque<Long>>()

    @Synchronized
    fun tryAttempt(child: String, nowNs: Long): Int? {
        // Per-child queues are never removed from the map.
        val times = attempts.getOrPut(child) { ArrayDeque() }
        // Timestamps at least windowNs old leave the window. With the defaults, a third attempt
        // within 60 s returns null.
        while (times.isNotEmpty() && nowNs - times.first() >= windowNs) times.removeFirst()
        if (times.size >= maxAttempts) return null
        times.addLast(nowNs)
        return times.size
    }
}
