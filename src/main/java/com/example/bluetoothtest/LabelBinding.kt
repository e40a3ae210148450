package com.example.bluetoothtest

import java.nio.ByteBuffer
import java.util.UUID

/**
 * The label-binding fields of a DATA frame: a type ([CALL] or [STREAM]) and a 16-byte id.
 */

data class LabelBinding(val type: Int, val id: UUID) {
    companion object {
        const val CALL = 1
        const val STREAM = 2

        /** The direct-stream binding: a stream binding with the all-zero id. */
        val DIRECT_STREAM = LabelBinding(STREAM, UUID(0, 0))

        fun call(callId: UUID) = LabelBinding(CALL, callId)

        /**
         * A null streamId maps to DIRECT_STREAM, so stream(null) equals stream(UUID(0, 0)) and
         * both encode sixteen zero bytes.
         */
        fun stream(streamId: UUID?) =
            if (streamId == null) DIRECT_STREAM else LabelBinding(STREAM, streamId)
    }

    /** 16-byte big-endian wire form of the id. */
    fun bytes(): ByteArray =
        ByteBuffer.allocate(16).putLong(id.mostSignificantBits).putLong(id.leastSignificantBits).array()
}
