package com.example.bluetoothtest

/**
 * Equality compares values, and a null legacy or phy differs from an explicit false or 0.
 */
data class ScanSettingsSpec(
    val mode: Int,
    /** null = property not set. */
    val legacy: Boolean?,
    /** null = property not set. */
    val phy: Int?,
)
