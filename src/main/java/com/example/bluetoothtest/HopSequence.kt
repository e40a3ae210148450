package com.example.bluetoothtest

import java.io.IOException

/**
 * The outer sequence number of a record, read per record type because the
 * sequence lives at different places per codec. null = a type without a
 * defined sequence number, or whatever the codec returns as unreadable.
 */
internal object HopSequence {
    /**
     * Codec read failures propagate as IOException. Only other record types return null, and their
     * payload is never read.
     */
    @Throws(IOException::class)
    fun of(type: SecureRecordType, payload: ByteArray): Long? = when (type) {
        SecureRecordType.MESH_ENVELOPE -> MeshEnvelopeCodec.sequenceOf(payload)
        SecureRecordType.END_TO_END_CONTENT -> EndToEndContentProtocol.sequenceOf(payload)
        else -> null
    }
}
