package com.example.bluetoothtest

import java.io.Closeable
import java.io.IOException

/**
 * Seals end-to-end content for the peer holding the matching [EndToEndContentOpener]. Each
 * record takes the next sequence number, which is also its nonce, so one key never seals two
 * records under the same nonce.
 */
class EndToEndContentSealer(key: ByteArray) : Closeable {
    // A copy, so the caller may wipe its array right after construction.
    private val key = key.copyOf()
    private var nextSequence = 0L
    private var closed = false

    init {
        require(key.size == MeshAead.KEY_BYTES) { "An end-to-end key is ${MeshAead.KEY_BYTES} bytes" }
    }

    /** Seals [plaintext] as one record of [type] with [flags] (0..255) bound beside it. */
    @Synchronized
    fun seal(type: EndToEndContentType, flags: Int, plaintext: ByteArray): ByteArray {
        if (closed) throw IOException("End-to-end sealer closed")
        require(plaintext.size <= EndToEndContentProtocol.MAX_PLAINTEXT_BYTES) {
            "End-to-end content is too large"
        }
        val sequence = nextSequence
        val header = EndToEndContentProtocol.encodeHeader(
            type,
            sequence,
            flags,
            plaintext.size + MeshAead.TAG_BYTES,
        )
        val ciphertext = MeshAead.encrypt(key, sequence, plaintext, header)
        // Advanced only once the record exists, so a failed seal does not skip a number.
        nextSequence = sequence + 1
        return header + ciphertext
    }

    /** Wipes the key; later seals fail. */
    @Synchronized
    override fun close() {
        closed = true
        key.fill(0)
    }
}
