package com.example.bluetoothtest

import java.security.KeyPair

/**
 * Handshake material held from sending a Hello until the handshake completes:
 * the signed Hello, its ephemeral key pair, and the purpose of the handshake.
 */
class PendingHandshake internal constructor(
    val hello: SignedHandshakeHello,
    internal val ephemeralKeyPair: KeyPair,
    internal val purpose: HandshakePurpose
)
