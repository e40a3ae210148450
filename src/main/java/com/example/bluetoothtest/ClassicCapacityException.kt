package com.example.bluetoothtest

import java.io.IOException

/**
 * Thrown when the Bluetooth Classic peer cap is already full.
 */
class ClassicCapacityException(
    val openPeers: Int,
    val cap: Int
) : IOException(
    "Classic capacity: $openPeers of $cap Bluetooth Classic peers already " +
        "connected; close one first"
)
