package com.example.bluetoothtest

/**
 * A single-method source of Wi-Fi switch values that can be written as a lambda.
 */
fun interface WifiSwitchSource {
    fun read(): WifiSwitches
}
