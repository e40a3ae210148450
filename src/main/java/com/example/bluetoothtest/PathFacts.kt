package com.example.bluetoothtest

/**
 * Environment facts gathered by the app layer.
 * - [channelsMhz]: the channels the radio reports.
 * - [portKnown]: whether the port is known.
 * - [alone24]: defaults to false.
 * - [otherBluetoothMedia]: defaults to true when unknown.
 */
class PathFacts(
    val channelsMhz: List<Int>?,
    val portKnown: Boolean,
    val alone24: Boolean = false,
    val otherBluetoothMedia: Boolean = true,
)
