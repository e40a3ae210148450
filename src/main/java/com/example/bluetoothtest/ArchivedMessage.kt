package com.example.bluetoothtest

/**
 * A persisted message with its full body.
 * `receivedMs`/`expiryHour` carry the storage timing for display.
 */
class ArchivedMessage(
    val bundleIdHex: String,
    val direction: MessageDirection,
    val peerNode: String,
    val receivedMs: Long,
    val expiryHour: Int,
    val message: BundleMessage,
)
