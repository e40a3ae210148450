package com.example.bluetoothtest

/**
 * Three independent Wi-Fi toggles, whose data-class equality lets publish detect changes.
 */
data class WifiSwitches(
    val carrier: Boolean,
    val widerReach: Boolean,
    val direct: Boolean,
)
