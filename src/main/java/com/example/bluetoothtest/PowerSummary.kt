/*
 * Summarizes a set of samples as counts, mean and p95 power, energy and energy per frame, mean
 * voltage, start, end and peak temperature, and validity with a reason.
 */
package com.example.bluetoothtest

data class PowerSummary(
    val samples: Int,
    val validSamples: Int,
    val pluggedSamples: Int,
    val meanMw: Double?,
    val p95Mw: Double?,
    val energyMj: Double?,
    val mjPerFrame: Double?,
    val powerValid: Boolean,
    val reason: String,
    val sign: String,
    val units: String,
    val voltageMeanMv: Double?,
    val tempStartC: Double?,
    val tempEndC: Double?,
    val tempMaxC: Double?,
)
