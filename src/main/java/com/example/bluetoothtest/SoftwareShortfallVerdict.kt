package com.example.bluetoothtest

/** A mark decision plus the window data that led to it. */
data class SoftwareShortfallVerdict(
    val windows: Int,
    val outputFps: Double,
    val targetFps: Int,
    val encodeP95Ms: Double?,
    val sourceFrameMs: Double?,
    val inputDrops: Long,
)
