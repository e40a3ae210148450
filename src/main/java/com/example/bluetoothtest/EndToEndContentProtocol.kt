package com.example.bluetoothtest

import java.io.IOException
import java.nio.ByteBuffer

/**
 * Wire layout of an end-to-end sealed content record, which relays forward without the key:
 *
 * ```
 *   "BEC1"            4-byte magic
 *   type              1 byte, EndToEndContentType.wireValue
 *   sequence          signed 64-bit, big-endian, never negative
 *   flags             1 byte
 *   ciphertextBytes   signed 32-bit, big-endian: plaintext + 16-byte tag
 *   ciphertext        AES-256-GCM under the endpoints' key, nonce from the sequence,
 *                     the 18 header bytes as associated data
 * ```
 */
object EndToEndContentProtocol {
    private val MAGIC = "BEC1".toByteArray(Charsets.US_ASCII)

    /** 4 magic + 1 type + 8 sequence + 1 flags + 4 length. */
    const val HEADER_BYTES = 18

    /** The largest plaintext one record may carry. */
    const val MAX_PLAINTEXT_BYTES = 4_194_432 - HEADER_BYTES - MeshAead.TAG_BYTES

    internal fun encodeHeader(
        type: EndToEndContentType,
        sequence: Long,
        flags: Int,
        ciphertextBytes: Int,
    ): ByteArray {
        require(flags in 0..0xff) { "End-to-end flags must fit one byte" }
        return ByteBuffer.allocate(HEADER_BYTES)
            .put(MAGIC)
            .put(type.wireValue.toByte())
            .putLong(sequence)
            .put(flags.toByte())
            .putInt(ciphertextBytes)
            .array()
    }

    /**
     * Reads a sealed record's header without opening it. Private-call signals, video fragments,
     * discovery openings and renewals only ever travel between the two endpoints, so a record of
     * those types is refused unless its flag is set.
     */
    fun inspect(
        encoded: ByteArray,
        acceptPrivateCallSignal: Boolean = false,
        acceptVideoFragment: Boolean = false,
        acceptDiscovery: Boolean = false,
        acceptRenew: Boolean = false,
    ): EndToEndContentMetadata {
        require(encoded.size >= HEADER_BYTES + MeshAead.TAG_BYTES) { "End-to-end content too short" }
        val input = ByteBuffer.wrap(encoded, 0, HEADER_BYTES)
        val magic = ByteArray(MAGIC.size).also { input.get(it) }
        require(magic.contentEquals(MAGIC)) { "Invalid end-to-end content magic" }
        val typeValue = input.get().toInt() and 0xff
        val type = EndToEndContentType.fromWire(typeValue)?.takeIf {
            (it != EndToEndContentType.PRIVATE_CALL_SIGNAL || acceptPrivateCallSignal) &&
                (it != EndToEndContentType.VIDEO_FRAGMENT || acceptVideoFragment) &&
                (it != EndToEndContentType.DISCOVERY || acceptDiscovery) &&
                (it != EndToEndContentType.RENEW || acceptRenew)
        } ?: throw IllegalArgumentException("Unknown end-to-end content type $typeValue")
        val sequence = input.getLong()
        require(sequence >= 0) { "Invalid end-to-end content sequence" }
        val flags = input.get().toInt() and 0xff
        val ciphertextBytes = input.getInt()
        // The length must cover exactly the rest of the record, so a truncated or padded record
        // fails before any key is used.
        require(ciphertextBytes == encoded.size - HEADER_BYTES) { "Invalid end-to-end content size" }
        return EndToEndContentMetadata(type, sequence, flags, ciphertextBytes)
    }

    /** The sequence a sealed record was sealed under, of any type. */
    @Throws(IOException::class)
    fun sequenceOf(encoded: ByteArray): Long = try {
        inspect(encoded, true, true, true, true).sequence
    } catch (error: IllegalArgumentException) {
        throw IOException(error.message, error)
    }

    /** The header bytes of [encoded], bound into its tag. */
    internal fun headerOf(encoded: ByteArray): ByteArray = encoded.copyOf(HEADER_BYTES)
}
