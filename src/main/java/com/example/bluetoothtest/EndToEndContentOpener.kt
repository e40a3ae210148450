package com.example.bluetoothtest

import java.io.Closeable
import java.io.IOException
import java.security.GeneralSecurityException

/**
 * Opens end-to-end content sealed by the peer's [EndToEndContentSealer]. Relays may drop
 * records on the way, so gaps in the sequence are allowed, but a record must come after the last
 * one opened: a replayed or reordered record is refused.
 */
class EndToEndContentOpener(key: ByteArray) : Closeable {
    // A copy, so the caller may wipe its array right after construction.
    private val key = key.copyOf()
    private var lastSequence = -1L
    private var closed = false

    init {
        require(key.size == MeshAead.KEY_BYTES) { "An end-to-end key is ${MeshAead.KEY_BYTES} bytes" }
    }

    /**
     * Opens one sealed record. A malformed header throws IllegalArgumentException, a record that
     * fails its tag (tampered, or sealed under another key) throws GeneralSecurityException.
     */
    @Synchronized
    @Throws(GeneralSecurityException::class, IOException::class)
    fun open(encoded: ByteArray): EndToEndContentRecord {
        if (closed) throw IOException("End-to-end opener closed")
        val meta = EndToEndContentProtocol.inspect(encoded, true, true, true, true)
        require(meta.sequence > lastSequence) { "Replayed or reordered end-to-end content" }
        val plaintext = MeshAead.decrypt(
            key,
            meta.sequence,
            encoded.copyOfRange(EndToEndContentProtocol.HEADER_BYTES, encoded.size),
            EndToEndContentProtocol.headerOf(encoded),
        )
        // Moved only after the tag checked out, so a forged record cannot advance the window.
        lastSequence = meta.sequence
        return EndToEndContentRecord(meta.type, meta.flags, plaintext, meta.sequence)
    }

    /** Wipes the key; later opens fail. */
    @Synchronized
    override fun close() {
        closed = true
        key.fill(0)
    }
}
