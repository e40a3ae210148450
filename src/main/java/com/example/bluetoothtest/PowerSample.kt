/*
 * Holds one battery reading: raw and milliamp currents with their unit labels and sign, voltage,
 * power, plug and charge status, temperature, and a validity flag with its reason.
 */
package com.example.bluetoothtest

data class PowerSample(
    val currentNowRaw: Long?,
    val currentAverageRaw: Long?,
    val currentNowMa: Double?,
    val currentAverageMa: Double?,
    val currentNowUnits: String,
    val currentAverageUnits: String,
    val sign: CurrentSign,
    val voltageMv: Int?,
    val powerMw: Double?,
    val plugged: String,
    val status: String,
    val temperatureC: Double?,
    val valid: Boolean,
    val reason: String,
)
