package com.example.bluetoothtest

/** A created or discovered local group. */
data class P2pGroup(
    val networkName: String?,
    val isOwner: Boolean,
    val interfaceName: String?,
    val frequencyMhz: Int,
)
