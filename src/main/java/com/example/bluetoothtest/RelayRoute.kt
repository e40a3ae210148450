package com.example.bluetoothtest

/** Relay route attached to an outbound L2CAP peer. */
class RelayRoute(
    val target: ByteArray,
    val helperPrefix: ByteArray,
    val relays: Int,
    val rotating: Boolean = false,
    val seek: RelaySeekRoute? = null
)
