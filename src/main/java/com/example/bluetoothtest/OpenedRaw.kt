package com.example.bluetoothtest

/** A bundle opened by its key slot: the authenticated sender and the decrypted inner message. */
class OpenedRaw(
    val senderNodeId: NodeId,
    val senderMailbox: ByteArray,
    val inner: ByteArray,
)
