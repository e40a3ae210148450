package com.example.bluetoothtest

/**
 * Reordering entries changes ordinals and comparisons; renaming a constant leaves its label
 * unchanged.
 */
enum class RelayChildLevel(val label: String) {
    FULL("full"),
    BASE("base"),
    AUDIO("audio"),
}
