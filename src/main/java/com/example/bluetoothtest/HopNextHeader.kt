package com.example.bluetoothtest

/**
 * State of the next header seen after an integrity failure. Sequence and
 * available are set only when known.
 */
data class HopNextHeader(
    val state: String,
    val sequence: Long? = null,
    val available: Int? = null,
)
