/*
 * Holds the MODERATE and SEVERE percentage limits and renders them as one readable policy
 * sentence.
 */
package com.example.bluetoothtest

data class ThermalWorkloadLadder(
    val moderatePercent: Int,
    val severePercent: Int
) : DevicePolicyEffect {
    override fun describe() =
        "limit FPS and bitrate to $moderatePercent% at MODERATE and $severePercent% at SEVERE while thermal reduction is on"
}
