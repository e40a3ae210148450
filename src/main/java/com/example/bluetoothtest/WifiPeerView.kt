package com.example.bluetoothtest

/**
 * Reported Wi-Fi transport state of a peer: the bearers it offers, how it
 * declined, and why the transport stopped.
 */
data class WifiPeerView(
    val peerBearers: Int? = null,
    val peerDeclineWire: Int? = null,
    val stoppedBecause: String? = null
)
