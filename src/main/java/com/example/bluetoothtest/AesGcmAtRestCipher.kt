package com.example.bluetoothtest

import java.security.SecureRandom
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * [AtRestCipher] over AES-256-GCM with a raw key from [key]. A sealed blob is a fresh random
 * 12-byte nonce followed by the ciphertext and its 16-byte tag.
 */
class AesGcmAtRestCipher(private val key: () -> ByteArray) : AtRestCipher {
    private val random = SecureRandom()

    override fun seal(plaintext: ByteArray): ByteArray {
        val nonce = ByteArray(NONCE_BYTES).also(random::nextBytes)
        return nonce + cipher(Cipher.ENCRYPT_MODE, nonce).doFinal(plaintext)
    }

    override fun open(sealed: ByteArray): ByteArray {
        // Too short for a nonce and a tag: rejected the same way as a failed tag.
        if (sealed.size < NONCE_BYTES + TAG_BITS / 8) throw AEADBadTagException("Sealed data too short")
        val nonce = sealed.copyOf(NONCE_BYTES)
        return cipher(Cipher.DECRYPT_MODE, nonce).doFinal(sealed, NONCE_BYTES, sealed.size - NONCE_BYTES)
    }

    private fun cipher(mode: Int, nonce: ByteArray): Cipher =
        Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(mode, SecretKeySpec(key(), "AES"), GCMParameterSpec(TAG_BITS, nonce))
        }

    private companion object {
        const val NONCE_BYTES = 12
        const val TAG_BITS = 128
    }
}
