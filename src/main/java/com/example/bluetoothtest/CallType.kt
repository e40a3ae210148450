package com.example.bluetoothtest

/** Call media type. */
enum class CallType(val label: String) {
    /**
     * Each label is the lowercase form of its constant name.
     */
    VOICE("voice"),
    VIDEO("video"),
}
