package com.example.bluetoothtest

import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.PublicKey

/**
 * The slice of ECDH the mailboxes need: a public half and agreement against a
 * peer's public key. Where the private half lives is the implementer's business.
 */
interface MailboxKey {
    val publicKey: PublicKey
    /**
     * Recomputed from publicKey on every read through P256Points.compress, so implementers only
     * need to supply the full key.
     */
    val compressedPublic: ByteArray get() = P256Points.compress(publicKey)
    /** Agrees a shared secret with [peer]. */
    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class)
    fun agree(peer: PublicKey): ByteArray
}
