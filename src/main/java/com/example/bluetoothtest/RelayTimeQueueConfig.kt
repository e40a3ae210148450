/*
 * Tuning values read by RelayTimeQueueSizer: latency ceiling and floor in milliseconds, jitter
 * quantile and scale, nanosecond windows, and rate multipliers.
 */
package com.example.bluetoothtest

data class RelayTimeQueueConfig(
    val latencyBudgetMs: Long = 1_500L,
    val floorMs: Long = 400L,
    val jitterQuantile: Double = 1.0,
    val jitterFactor: Double = 1.0,
    val windowNs: Long = 60_000_000_000L,
    val minJitterSamples: Int = 1,
    val rateTolerance: Double = 1.1,
    val overloadRatio: Double = 1.1,
    val recomputeNs: Long = 100_000_000L,
)
