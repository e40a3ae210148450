/*
 * Holds whether a ring should sound and vibrate, with a reason.
 */
package com.example.bluetoothtest

data class RingDecision(val sound: Boolean, val vibrate: Boolean, val reason: String)
