/*
 * Bundles the interval bounds, backoff base and jitter, timeouts, attempt cap and pull switch that
 * tune automatic sync, each with a default.
 */
package com.example.bluetoothtest

data class AutoSyncPolicy(
    val outboxMinMs: Long = 65_000L,
    val outboxMaxMs: Long = 600_000L,
    val pullMinMs: Long = 600_000L,
    val pullMaxMs: Long = 1_800_000L,
    val base: Double = 1.5,
    val jitter: Double = 0.15,
    val tieBreakDelayMs: Long = 10_000L,
    val inFlightTimeoutMs: Long = 180_000L,
    val maxAttempts: Int = 8,
    val pullEnabled: Boolean = true,
)
