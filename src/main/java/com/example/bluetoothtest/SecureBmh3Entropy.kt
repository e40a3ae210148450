/*
 * Supplies randomness for the Bmh3 handshake from one shared SecureRandom: fresh EC key pairs with
 * their encoded public point, 32-byte nonces and 16-byte tags.
 */
package com.example.bluetoothtest

import java.security.SecureRandom
import java.security.interfaces.ECPublicKey

internal object SecureBmh3Entropy : Bmh3Entropy {
    private val random = SecureRandom()

    override fun ephemeral(): Bmh3Ephemeral {
        val key = generateEcKeyPair(random)
        return Bmh3Ephemeral(Bmh3Crypto.encodePoint(key.public as ECPublicKey), key.private)
    }

    override fun nonce(): ByteArray = ByteArray(32).also(random::nextBytes)

    override fun randomTag(): ByteArray =
        ByteArray(16).also(random::nextBytes)
}
