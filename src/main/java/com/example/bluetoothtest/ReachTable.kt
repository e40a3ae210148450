package com.example.bluetoothtest

/**
 * Relay acceptance: without a pin any first hop is allowed; otherwise the pin
 * must be non-empty and equal to the first hop.
 */
fun relayPinAllows(pin: ByteArray?, firstHop: ByteArray?): Boolean =
    pin == null || (pin.isNotEmpty() && firstHop?.contentEquals(pin) == true)
