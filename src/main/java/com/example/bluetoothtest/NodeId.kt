/*
 * Wraps a 16-byte node identifier, either given as raw bytes or derived from a public key, with
 * content-based equality and lowercase hex text. Bytes are copied on the way in and out, so
 * callers cannot change a stored ID.
 */
package com.example.bluetoothtest

import java.security.MessageDigest

class NodeId private constructor(private val value: ByteArray) {
    companion object {
        const val BYTE_COUNT = 16

        fun fromBytes(bytes: ByteArray): NodeId {
            require(bytes.size == BYTE_COUNT) { "A node ID must be $BYTE_COUNT bytes" }
            return NodeId(bytes.copyOf())
        }

        // The ID is the first 16 bytes of the key's SHA-256 digest.
        fun fromPublicKey(publicKey: ByteArray): NodeId {
            val digest = MessageDigest.getInstance("SHA-256").digest(publicKey)
            return fromBytes(digest.copyOf(BYTE_COUNT))
        }
    }

    fun toByteArray(): ByteArray = value.copyOf()
    override fun equals(other: Any?): Boolean = other is NodeId && value.contentEquals(other.value)
    override fun hashCode(): Int = value.contentHashCode()
    /**
     * Each byte prints as two hex digits, so the text is always 32 characters.
     */
    override fun toString(): String = value.joinToString("") { "%02x".format(it) }
}
