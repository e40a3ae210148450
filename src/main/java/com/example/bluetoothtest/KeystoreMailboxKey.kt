/*
 * Performs ECDH key agreement with a private key that stays inside Android Keystore.
 */
package com.example.bluetoothtest

import java.security.KeyFactory
import java.security.PrivateKey
import java.security.PublicKey
import java.security.spec.X509EncodedKeySpec
import javax.crypto.KeyAgreement

internal class KeystoreMailboxKey(
    sourcePublicKey: PublicKey,
    private val privateKey: PrivateKey,
) : MailboxKey {
    /**
     * The public key is rebuilt from its encoding with the default EC KeyFactory, so callers get
     * an ordinary key object.
     */
    override val publicKey: PublicKey = KeyFactory.getInstance("EC")
        .generatePublic(X509EncodedKeySpec(sourcePublicKey.encoded))

    override fun agree(peer: PublicKey): ByteArray =
        KeyAgreement.getInstance("ECDH", "AndroidKeyStore").run {
            init(privateKey)
            doPhase(peer, true)
            generateSecret()
        }
}
