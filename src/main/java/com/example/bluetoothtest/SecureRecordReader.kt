package com.example.bluetoothtest

import java.io.Closeable
import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream
import java.security.GeneralSecurityException

class SecureRecordReader(
    input: InputStream,
    key: ByteArray
) : HopRecordSource, Closeable {
    private val arrival = ArrivalTrainMeter()
    /**
     * The meter wraps the raw stream, so every byte read here is timed, including bytes consumed
     * by peekNextHeader.
     */
    private val input = DataInputStream(ArrivalTimedInputStream(input, arrival))
    /**
     * close() zeroes this copy only; the caller's array is untouched.
     */
    private val key = key.copyOf()
    private val aead = if (DebugTunables.aeadCipherReuse) MeshAead.Context() else null
    // close() zeroes and frees the key while a reader may be blocked in input.readFully().
    // Serialize the decrypt against close so the AEAD never reads a destroyed key, without
    // holding `this` across a blocking socket read.
    private val keyLock = Any()
    @Volatile private var closed = false
    private var nextSequence = 0L

    /**
     * Largest ciphertext (plaintext + 16-byte tag) this stream will accept, enforced BEFORE the
     * buffer is allocated.
     */
    @Volatile
    override var maxCiphertextBytes: Int = Int.MAX_VALUE
    // Admits STORE_FORWARD records; otherwise their header is rejected.
    @Volatile
    var acceptStoreForward: Boolean = false
    // Admits DISCOVERY_OPENING records; otherwise their header is rejected.
    @Volatile
    var acceptDiscoveryOpening: Boolean = false
    // Admits RELAY_SETUP records; otherwise their header is rejected.
    @Volatile
    var acceptRelaySetup: Boolean = false
    // Admits BWF1 records; while false, such a record is a protocol violation, not a skip.
    @Volatile
    var acceptWifi: Boolean = false

    /** Arrival capacity estimated over record reads, or null if there is none yet. */
    fun arrivalCapacityKbps(): Int? = arrival.estimateKbps()

    /** Measured trains on this wire. */
    val measuredTrains: Long get() = arrival.trains

    /** Measured trains the meter counts as genuine. */
    val genuineTrains: Long get() = arrival.genuineTrains

    /** Arms the meter's join-burst measurement. */
    fun enableJoinBurstMeasure() {
        arrival.enableJoinBurst()
    }

    /** Tells the meter the join-burst sample has been reported. */
    fun joinBurstReported() {
        arrival.joinReported()
    }

    /**
     * This shares read()'s monitor, so it waits while a read is blocked on the socket.
     */
    @get:Synchronized
    val recordsRead: Long get() = nextSequence

    @Synchronized
    override fun read(): SecureRecord {
        // Time the whole record: both the header and the body read fall inside the meter's span.
        arrival.beginRecord()
        val headerBytes = ByteArray(SecureRecordProtocol.HEADER_BYTES)
        input.readFully(headerBytes)
        val header = try {
            SecureRecordProtocol.decodeHeader(
                headerBytes, acceptStoreForward, acceptDiscoveryOpening, acceptRelaySetup,
                acceptWifi
            )
        } catch (error: RuntimeException) {
            // Log the failure together with whatever header follows on the wire.
            HopIntegrityLog.headerFailure(
                headerBytes, error.message.orEmpty(), nextSequence, peekNextHeader(nextSequence + 1)
            )
            throw error
        }
        // The sequence must equal the count of records read so far; a gap, replay or reordering
        // ends the read.
        if (header.sequence != nextSequence) {
            HopIntegrityLog.sequenceFailure(
                header.type, header.sequence, nextSequence, header.ciphertextBytes
            )
            throw IllegalArgumentException("Unexpected secure record sequence")
        }
        // This is checked before the allocation below, so a length from the wire never allocates
        // beyond this stream's limit.
        require(header.ciphertextBytes <= maxCiphertextBytes) {
            "Secure record of ${header.ciphertextBytes} bytes exceeds this stream's limit " +
                maxCiphertextBytes
        }
        val ciphertext = ByteArray(header.ciphertextBytes)
        input.readFully(ciphertext)
        // The record is fully read; close the meter's span before decrypting.
        arrival.endRecord()
        val plaintext = try {
            synchronized(keyLock) {
                // An IOException here is not a GeneralSecurityException, so a closed link is never
                // logged as a tag failure.
                if (closed) throw IOException("Secure link closed")
                // Use the reusable context when enabled; if it yields nothing, fall back to the
                // one-shot decrypt for this record.
                aead?.decrypt(key, header.sequence, ciphertext, headerBytes)
                    ?: MeshAead.decrypt(key, header.sequence, ciphertext, headerBytes)
            }
        } catch (error: GeneralSecurityException) {
            // Log the failure together with whatever header follows on the wire.
            HopIntegrityLog.tagFailure(
                header.type, header.sequence, header.ciphertextBytes,
                peekNextHeader(header.sequence + 1)
            )
            if (DebugTunables.hopIntegrityResendDiff) {
                HopIntegrityResendDiff.examine(headerBytes + ciphertext)
            }
            throw GeneralSecurityException("Secure link decrypt failed", error)
        }
        // The counter advances only after a successful decrypt; any failure above leaves it
        // unchanged.
        nextSequence += 1
        return SecureRecord(header.type, plaintext)
    }

    /**
     * Reads the next header from bytes already buffered on the wire, for integrity logging.
     * Only reads when available() covers a whole header; the bytes read are consumed.
     */
    private fun peekNextHeader(expected: Long): HopNextHeader {
        // Bytes read here are consumed from the stream; it is called only on paths where read()
        // then throws.
        return try {
            val available = input.available()
            if (available < SecureRecordProtocol.HEADER_BYTES) {
                HopNextHeader("unavailable", available = available)
            } else {
                val bytes = ByteArray(SecureRecordProtocol.HEADER_BYTES)
                input.readFully(bytes)
                val decoded = runCatching {
                    SecureRecordProtocol.decodeHeader(
                        bytes, true, true, true, true
                    )
                }.getOrNull()
                when {
                    decoded == null -> HopNextHeader("invalid", available = available)
                    decoded.sequence == expected -> HopNextHeader(
                        "valid_n1", decoded.sequence, available
                    )
                    else -> HopNextHeader("valid_other", decoded.sequence, available)
                }
            }
        } catch (_: Exception) {
            // Any exception, including an I/O error, is reported as "unavailable" without a byte
            // count.
            HopNextHeader("unavailable")
        }
    }

    /**
     * close() does not lock `this`, so it does not wait for a read blocked in readFully().
     */
    override fun close() {
        synchronized(keyLock) {
            closed = true
            key.fill(0)
            aead?.release()
        }
    }
}
