package com.example.bluetoothtest

/**
 * Signs the bytes of a label.
 */
interface SigningIdentity {

    /** Node identity, derived from the public key. */
    val nodeId: NodeId

    /** Subject public key, DER SubjectPublicKeyInfo. */
    val publicKeyEncoded: ByteArray

    /** Signs [message] with the subject key. */
    fun sign(message: ByteArray): ByteArray
}
