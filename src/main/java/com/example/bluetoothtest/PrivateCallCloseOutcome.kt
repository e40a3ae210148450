package com.example.bluetoothtest

/** What a close wait found: whether the peer closed its side within it, and how long it took. */
data class PrivateCallCloseOutcome(
    val peerClosed: Boolean,
    val waitedMs: Long,
)
