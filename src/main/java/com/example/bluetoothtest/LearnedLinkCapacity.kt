package com.example.bluetoothtest

/**
 * Capacity learned for a link: the proven rate, an optional measured ceiling and the latest probe
 * rate, the latter two with the time they were measured.
 */
data class LearnedLinkCapacity(
    val provenKbps: Int = 0,
    val ceilingKbps: Int? = null,
    val ceilingMeasuredAtMs: Long = 0L,
    val probeKbps: Int = 0,
    val probeMeasuredAtMs: Long = 0L,
)
