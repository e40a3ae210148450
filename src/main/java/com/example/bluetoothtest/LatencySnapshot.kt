/*
 * Holds a latency summary in milliseconds: sample count, mean, three percentiles and maximum.
 */
package com.example.bluetoothtest

data class LatencySnapshot(
    val samples: Int,
    val averageMs: Double,
    val p50Ms: Double,
    val p95Ms: Double,
    val p99Ms: Double,
    val maxMs: Double,
)
