/*
 * Holds an ssid and psk; toString hides both values so printing the object shows neither.
 */
package com.example.bluetoothtest

class DirectCredentials(
    val ssid: String,
    val psk: String,
) {
    override fun toString(): String = "DirectCredentials(redacted)"
}
