/*
 * Holds encoder settings read back from the output, each null when not read, plus the count of raw
 * input drops.
 */
package com.example.bluetoothtest

internal data class EncoderBenchReadback(
    val outputIntraRefreshPeriod: Int?,
    val outputBitrateMode: Int?,
    val outputBitrateBps: Int?,
    val outputFrameRate: Int?,
    val outputIFrameInterval: Int?,
    val libaomCpuUsed: Int?,
    val libaomThreads: Int?,
    val rawInputDrops: Long
)
