package com.example.bluetoothtest

/**
 * What a local cancel does to the current call.
 */
internal enum class CallCancelStep {
    CANCEL,
    HANG_UP,
    IGNORE,
}
