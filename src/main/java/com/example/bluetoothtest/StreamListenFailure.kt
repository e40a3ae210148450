package com.example.bluetoothtest

/**
 * A failed listen, identified by its signature; [injected] marks a failure that
 * was injected rather than observed.
 */
data class StreamListenFailure(
    val signature: String,
    val injected: Boolean,
)
