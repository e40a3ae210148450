/*
 * Refills tokens linearly with elapsed clock time, capped at capacity. tryTake deducts only when
 * enough tokens are available.
 */
package com.example.bluetoothtest

class TokenBudget(
    private val capacity: Double,
    private val refillPerSecond: Double,
    private val clockMs: () -> Long,
) {
    private var tokens = capacity
    private var lastMs = clockMs()

    fun tryTake(amount: Double): Boolean {
        val now = clockMs()
        // Clamped at zero so a clock moving backwards never removes tokens.
        val elapsedMs = (now - lastMs).coerceAtLeast(0)
        tokens = minOf(capacity, tokens + elapsedMs * refillPerSecond / 1000.0)
        lastMs = now
        if (tokens < amount) return false
        tokens -= amount
        return true
    }
}
