package com.example.bluetoothtest

import java.io.Closeable
import java.io.IOException
import java.io.OutputStream

class SecureRecordWriter(
    private val output: OutputStream,
    key: ByteArray
) : HopRecordSink, Closeable {
    /**
     * close() zeroes this copy only; the caller's array is untouched.
     */
    private val key = key.copyOf()
    private val aead = if (DebugTunables.aeadCipherReuse) MeshAead.Context() else null
    // close() and the encrypt share one lock so close cannot zero the key while the AEAD
    // is using it.
    private val keyLock = Any()
    @Volatile private var closed = false
    private var nextSequence = 0L

    @get:Synchronized
    val recordsWritten: Long get() = nextSequence

    @Synchronized
    override fun write(type: SecureRecordType, payload: ByteArray): Int {
        // A 16-byte tag is added, so the largest ciphertext is 4_194_448, the reader's upper
        // bound.
        require(payload.size <= MAX_PLAINTEXT_BYTES) {
            "Secure record is too large"
        }
        // The counter advances as soon as the record is sealed, before output, so a record whose
        // write fails never lets the next one reuse its nonce.
        val sequence = nextSequence
        // Ciphertext carries a 16-byte tag after the payload.
        val header = SecureRecordProtocol.encodeHeader(
            type,
            sequence,
            payload.size + 16
        )
        // With the reusable context, header and ciphertext come back as one buffer.
        val sealed = aead
        if (sealed != null) {
            // Only the AEAD call holds keyLock; output.write runs outside it, so close() is not
            // delayed by a slow stream.
            val wire = synchronized(keyLock) {
                if (closed) throw IOException(CLOSED_MESSAGE)
                sealed.sealAfter(key, sequence, header, payload)
            }
            nextSequence += 1
            output.write(wire)
            return wire.size
        }
        val ciphertext = synchronized(keyLock) {
            if (closed) throw IOException(CLOSED_MESSAGE)
            MeshAead.encrypt(
                key,
                sequence,
                payload,
                header
            )
        }
        nextSequence += 1
        output.write(header)
        output.write(ciphertext)
        return header.size + ciphertext.size
    }

    @Synchronized
    override fun flush() {
        output.flush()
    }

    /**
     * close() does not lock `this`, so it can run while write() is blocked on output.
     */
    override fun close() {
        synchronized(keyLock) {
            closed = true
            key.fill(0)
            aead?.release()
        }
    }

    companion object {
        const val CLOSED_MESSAGE = "Secure link closed"

        /**
         * 4_194_304 (4 MiB) + 128 = 4_194_432.
         */
        const val MAX_PLAINTEXT_BYTES = 4_194_432
    }
}
