package com.example.bluetoothtest

import java.io.InputStream
import java.io.OutputStream

/**
 * A native Wi-Fi byte pipe: its [input]/[output] streams, a [close] action
 * that tears the connection down, and an [admitted] callback that defaults
 * to doing nothing.
 */
class WifiNativeConnection(
    val input: InputStream,
    val output: OutputStream,
    val close: () -> Unit,
    /** The peer as seen on this carrier, as a hash. */
    val peerHash: String,
    val admitted: () -> Unit = {},
)
