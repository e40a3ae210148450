/*
 * Derives the SR1 renewal secrets. Two 32-byte keys merge into one renewal key through hkdfSha256.
 * Then HMAC-SHA256 runs over a fixed ASCII label, the call id and the ticket to produce the
 * advertised UUID and the offer and armed MACs. The same key also gives a pair of hop keys through
 * hkdfSha256. Each label keeps one output kind apart from the others under the same key.
 */
package com.example.bluetoothtest

import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** Pure SR1 double-key derivation, HKDF, and HMAC transcripts. */
@Suppress("TooManyFunctions")
internal object CallRenewalCrypto {
    const val KEY_BYTES = 32
    const val RANDOM_BYTES = 16
    const val MAC_BYTES = 32

    private val SALT = "BluetoothVideoMesh/SR1".toByteArray(Charsets.US_ASCII)
    private val KEY_INFO = "renew-key".toByteArray(Charsets.US_ASCII)
    private val SRV = "SR1 srv".toByteArray(Charsets.US_ASCII)
    private val OFFER = "SR1 offer".toByteArray(Charsets.US_ASCII)
    private val ARMED = "SR1 armed".toByteArray(Charsets.US_ASCII)
    private val HOP = "SR1 hop".toByteArray(Charsets.US_ASCII)

    fun renewalKey(k1: ByteArray, k2: ByteArray): ByteArray {
        require(k1.size == KEY_BYTES && k2.size == KEY_BYTES) { "Renewal key input must be two 32-byte keys" }
        // Ordering by unsigned byte value makes the result symmetric, so renewalKey(a, b) equals
        // renewalKey(b, a).
        val (low, high) = if (compareUnsigned(k1, k2) <= 0) k1 to k2 else k2 to k1
        val ikm = low + high
        return try {
            hkdfSha256(ikm, SALT, KEY_INFO, KEY_BYTES)
        } finally {
            // The concatenated 64-byte input is zeroed even when derivation throws.
            ikm.fill(0.toByte())
        }
    }

    /**
     * The first 16 HMAC bytes get version nibble 4 and variant bits 10, so they form a well-formed
     * version-4 UUID.
     */
    fun advertUuid(key: ByteArray, callId: UUID, ticket: Long): UUID =
        hmac(key, SRV, callId.bytes(), ticket.bytes()).copyOf(16).also { bytes ->
            bytes[6] = ((bytes[6].toInt() and 0x0F) or 0x40).toByte()
            bytes[8] = ((bytes[8].toInt() and 0x3F) or 0x80).toByte()
        }.let { ByteBuffer.wrap(it).let { b -> UUID(b.long, b.long) } }

    fun offerMac(key: ByteArray, callId: UUID, ticket: Long, challenge: ByteArray, nonce: ByteArray): ByteArray =
        hmac(key, OFFER, callId.bytes(), ticket.bytes(), challenge, nonce)

    fun armedMac(key: ByteArray, callId: UUID, ticket: Long, challenge: ByteArray, nonce: ByteArray): ByteArray =
        hmac(key, ARMED, callId.bytes(), ticket.bytes(), challenge, nonce)

    fun hopKeys(key: ByteArray, callId: UUID, ticket: Long, challenge: ByteArray, nonce: ByteArray): Pair<ByteArray, ByteArray> {
        // challenge plus nonce is the salt and the label plus call id plus ticket is the info. The
        // 64 output bytes split into two 32-byte keys.
        val material = hkdfSha256(key, challenge + nonce, HOP + callId.bytes() + ticket.bytes(), KEY_BYTES * 2)
        return try {
            material.copyOfRange(0, KEY_BYTES) to material.copyOfRange(KEY_BYTES, KEY_BYTES * 2)
        } finally {
            material.fill(0.toByte())
        }
    }

    /**
     * MessageDigest.isEqual compares every byte instead of stopping at the first difference.
     */
    fun macEquals(a: ByteArray, b: ByteArray): Boolean = MessageDigest.isEqual(a, b)

    private fun hmac(key: ByteArray, vararg parts: ByteArray): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key, "HmacSHA256"))
        parts.forEach(mac::update)
        return mac.doFinal()
    }

    private fun compareUnsigned(a: ByteArray, b: ByteArray): Int {
        // Walks only a's length. renewalKey has already required both arrays to be 32 bytes.
        for (i in a.indices) {
            val cmp = (a[i].toInt() and 0xFF) - (b[i].toInt() and 0xFF)
            if (cmp != 0) return cmp
        }
        return 0
    }

    /**
     * 16 bytes, most significant half first, big-endian.
     */
    private fun UUID.bytes(): ByteArray =
        ByteBuffer.allocate(16).putLong(mostSignificantBits).putLong(leastSignificantBits).array()

    /**
     * 8 big-endian bytes, ByteBuffer's default order.
     */
    private fun Long.bytes(): ByteArray = ByteBuffer.allocate(java.lang.Long.BYTES).putLong(this).array()
}
