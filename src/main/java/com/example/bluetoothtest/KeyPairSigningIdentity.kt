/*
 * Wraps a KeyPair as a SigningIdentity that signs with its private key.
 */
package com.example.bluetoothtest

import java.security.KeyPair

class KeyPairSigningIdentity(private val keyPair: KeyPair) : SigningIdentity {
    /**
     * Declared before nodeId, which reads it during initialization.
     */
    override val publicKeyEncoded: ByteArray = keyPair.public.encoded.copyOf()
    override val nodeId: NodeId = NodeId.fromPublicKey(publicKeyEncoded)

    override fun sign(message: ByteArray): ByteArray =
        signEcdsa(keyPair.private, message)
}
