package com.example.bluetoothtest

/** The inputs a file card's transfer UI is derived from. */
data class CardInputs(
    val actions: FileActions?,
    /** Transfer progress as a fraction, or null when none is known. */
    val progress: Float? = null,
    /** Whether the entry's peer is nearby right now. */
    val peerNearby: Boolean = false,
)
