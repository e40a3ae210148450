/*
 * Describes a settings intent as an action plus an optional data URI.
 */
package com.example.bluetoothtest

data class BatteryIntentSpec(
    val action: String,
    val dataUri: String?,
)
