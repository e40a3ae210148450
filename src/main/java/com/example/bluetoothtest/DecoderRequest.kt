/*
 * Lists decoder request kinds, each with a lowercase display label.
 */
package com.example.bluetoothtest

enum class DecoderRequest(val label: String) {
    NONE("none"),
    EXPLICIT("explicit"),
    SOFTWARE_PROTECTION("software-protection")
}
