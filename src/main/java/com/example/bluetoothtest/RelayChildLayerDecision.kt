/*
 * A child layer level, whether the controller must apply it, and a textual reason.
 */
package com.example.bluetoothtest

data class RelayChildLayerDecision(
    val level: RelayChildLevel,
    val changed: Boolean,
    val reason: String,
)
