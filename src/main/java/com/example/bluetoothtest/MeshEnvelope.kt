/*
 * Holds one mesh packet: stream and source identity, sequence, hop budget, flag bits and opaque
 * payload. Construction rejects values the wire header cannot carry, and forwarded() yields each
 * relay's copy.
 */
package com.example.bluetoothtest

import java.util.UUID

/**
 * One packet in the mesh.  The envelope never interprets the codec payload;
 * it is forwarded byte for byte.
 */
data class MeshEnvelope(
    val streamId: UUID,
    val sourceNodeId: NodeId,
    val sequence: Long,
    val ttl: Int,
    val flags: Int,
    val payload: ByteArray
) {
    /**
     * ttl and flags travel as single unsigned bytes (0..255), and payloads are capped at 4 MiB
     * (4,194,304 bytes).
     */
    init {
        require(sequence >= 0) { "Sequence numbers must not be negative" }
        require(ttl in 0..0xFF)
        require(flags in 0..0xFF)
        require(payload.size <= MAX_PAYLOAD_BYTES)
    }

    val isKeyFrame: Boolean get() = flags and FLAG_KEY_FRAME != 0
    val isAudio: Boolean get() = flags and FLAG_AUDIO != 0
    val isControl: Boolean get() = flags and FLAG_CONTROL != 0
    val isDiscardable: Boolean get() = flags and FLAG_DISCARDABLE != 0

    /**
     * A ttl of 1 or less ends the hop chain: ttl 3 forwards as 2, while ttl 1 yields null.
     */
    fun forwarded(): MeshEnvelope? =
        if (ttl <= 1) null else copy(ttl = ttl - 1)

    companion object {
        const val FLAG_CODEC_CONFIG = 1 shl 0
        const val FLAG_KEY_FRAME = 1 shl 1
        const val FLAG_AUDIO = 1 shl 3
        const val FLAG_CONTROL = 1 shl 4
        const val FLAG_TERMINAL = 1 shl 5
        const val FLAG_DISCARDABLE = 1 shl 7
        const val MAX_PAYLOAD_BYTES = 4 shl 20
    }
}
