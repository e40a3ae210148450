/*
 * Carries three nullable integers: key-frame interval in seconds, libaom cpu-used and libaom
 * thread count.
 */
package com.example.bluetoothtest

data class EncoderBenchOverrides(
    val keyFrameIntervalSeconds: Int?,
    val libaomCpuUsed: Int?,
    val libaomThreads: Int?
)
