package com.example.bluetoothtest

/** Signed handshake capability hello. */
data class SignedHandshakeHello(
    val role: HandshakeRole,
    val nodeId: NodeId,
    val identityPublicKey: ByteArray,
    val ephemeralPublicKey: ByteArray,
    val nonce: ByteArray,
    val capabilities: NodeCapabilities,
    val signature: ByteArray
)
