package com.example.bluetoothtest

/** A version 2 bundle opened and its BSM1 message decoded, with the authenticated sender. */
class OpenedBundle(
    val senderNodeId: NodeId,
    val senderMailbox: ByteArray,
    val message: BundleMessage,
)
