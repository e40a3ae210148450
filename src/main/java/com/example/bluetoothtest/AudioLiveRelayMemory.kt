package com.example.bluetoothtest

/**
 * Per-key relay cooldown after a dropped child: 2 min, doubling with each
 * repeated drop up to a 16-minute cap. [onHealthy] resets the failure count.
 */
object AudioLiveRelayMemory {
    const val BASE_MS = 120_000L
    const val MAX_MS = 960_000L
    private val blockedUntilMs = HashMap<String, Long>()
    private val failures = HashMap<String, Int>()

    @Synchronized
    fun blockedForMs(key: String, nowMs: Long): Long =
        ((blockedUntilMs[key] ?: 0L) - nowMs).coerceAtLeast(0L)

    /** Record a verdict drop; returns the cooldown applied. */
    @Synchronized
    fun onDropped(key: String, nowMs: Long): Long {
        val n = (failures[key] ?: 0) + 1
        failures[key] = n
        // Drops give 120 s, 240 s, 480 s, then 960 s from the fourth onward. The shift is capped
        // at 10 so it cannot overflow.
        val cooldown = minOf(MAX_MS, BASE_MS shl (n - 1).coerceAtMost(10))
        blockedUntilMs[key] = nowMs + cooldown
        return cooldown
    }

    @Synchronized
    fun onHealthy(key: String) {
        // Clears only the count. A running cooldown still applies.
        failures.remove(key)
    }

    @Synchronized
    internal fun clearForTest() {
        blockedUntilMs.clear()
        failures.clear()
    }
}
