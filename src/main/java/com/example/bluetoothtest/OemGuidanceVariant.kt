/*
 * Pairs a label and covered-OS text with an ordered list of steps, compared by value as a data
 * class.
 */
package com.example.bluetoothtest

data class OemGuidanceVariant(
    val label: String,
    val osCovered: String,
    val steps: List<String>,
)
