/*
 * Signs messages with a Keystore private key and derives the node id from the public key's
 * encoding.
 */
package com.example.bluetoothtest

import java.security.PrivateKey
import java.security.PublicKey

internal class KeystoreSigningIdentity(
    publicKey: PublicKey,
    private val privateKey: PrivateKey,
) : SigningIdentity {
    /**
     * A copy is taken, and the node id below is derived from this same array.
     */
    override val publicKeyEncoded: ByteArray = publicKey.encoded.copyOf()
    override val nodeId: NodeId = NodeId.fromPublicKey(publicKeyEncoded)

    override fun sign(message: ByteArray): ByteArray =
        signEcdsa(privateKey, message)
}
