package com.example.bluetoothtest

import java.security.MessageDigest

/**
 * A device identity's fingerprint: `SHA-256` over an identity's encoded public
 * key. The value is always the full 32-byte digest, and `nodeId` is its 16-byte
 * prefix.
 */
class IdentityFingerprint private constructor(private val value: ByteArray) {

    /**
     * A copy is returned so callers cannot change the stored digest.
     */
    fun bytes(): ByteArray = value.copyOf()

    /**
     * Two lowercase hex digits per byte, 64 characters in all. This is exactly the form fromHex
     * accepts, so the two round-trip.
     */
    val hex: String get() = value.joinToString("") { "%02x".format(it) }

    /** The compact identifier — the first 16 fingerprint bytes. */
    val nodeId: NodeId get() = NodeId.fromBytes(value.copyOf(16))

    /** The first 12 hex characters of `hex` (6 bytes). */
    val nodePrefixHex: String get() = hex.take(12)

    /** The first 6 fingerprint bytes — the same value as `nodePrefixHex` in
     *  raw bytes. */
    fun nodePrefix(): ByteArray = value.copyOf(6)

    /** `1a2b 3c4d 5e6f 0718` blocks of four. */
    fun grouped(): String = hex.chunked(4).joinToString(" ")

    /**
     * MessageDigest.isEqual compares in constant time. hashCode uses the same byte content, so
     * equal fingerprints hash alike.
     */
    override fun equals(other: Any?): Boolean =
        other is IdentityFingerprint && MessageDigest.isEqual(value, other.value)

    override fun hashCode(): Int = value.contentHashCode()

    override fun toString(): String = hex

    companion object {
        const val BYTE_COUNT = 32

        /** The digest over a raw encoded public key. No fixed key length is
         *  enforced; any non-empty key is fingerprintable. */
        fun fromPublicKey(publicKeyEncoded: ByteArray): IdentityFingerprint {
            require(publicKeyEncoded.isNotEmpty()) { "Empty identity key" }
            return IdentityFingerprint(
                MessageDigest.getInstance("SHA-256").digest(publicKeyEncoded),
            )
        }

        /** A full 32-byte digest. */
        fun fromBytes(bytes: ByteArray): IdentityFingerprint {
            require(bytes.size == BYTE_COUNT) { "A fingerprint must be $BYTE_COUNT bytes" }
            // Copied so later writes to the caller's array do not reach this fingerprint.
            return IdentityFingerprint(bytes.copyOf())
        }

        /** The inverse of `hex` — exactly 64 lowercase hex digits. Anything
         *  else (wrong length, any other character) is rejected. */
        fun fromHex(hex: String): IdentityFingerprint {
            // Upper-case digits are rejected, so only the exact output of hex is accepted back.
            require(hex.length == BYTE_COUNT * 2 && hex.all { it in '0'..'9' || it in 'a'..'f' }) {
                "A fingerprint must be 64 lowercase hex digits"
            }
            // Each byte comes from two digits, e.g. "ff" → 255 → -1 as a signed Byte.
            val bytes = ByteArray(BYTE_COUNT) { i ->
                hex.substring(i * 2, i * 2 + 2).toInt(16).toByte()
            }
            return IdentityFingerprint(bytes)
        }

        fun of(identity: SigningIdentity): IdentityFingerprint =
            fromPublicKey(identity.publicKeyEncoded)
    }
}
