/*
 * Sealed type for the effects a device-policy entry applies, each describing itself as text.
 */
package com.example.bluetoothtest

sealed interface DevicePolicyEffect {
    fun describe(): String
}
