package com.example.bluetoothtest

/**
 * All fields are nullable, so a missing value stays null, not zero.
 */
data class BatteryReading(
    val currentNowRaw: Long?,
    val currentAverageRaw: Long?,
    val voltageMv: Int?,
    val pluggedMask: Int?,
    val status: Int?,
    val temperatureTenthsC: Int?,    // battery temperature, tenths of a degree Celsius
)
