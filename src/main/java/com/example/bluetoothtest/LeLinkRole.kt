package com.example.bluetoothtest

/**
 * BLE link role: CENTRAL initiates the connection, PERIPHERAL advertises and accepts it.
 */
enum class LeLinkRole(val label: String) {
    /**
     * Labels are the lowercase constant names.
     */
    CENTRAL("central"),
    PERIPHERAL("peripheral"),
}
