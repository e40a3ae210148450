/*
 * Converts an announcement to a fixed 22-byte big-endian frame and back. The frame holds version
 * (1 byte), node prefix (6), flags (1), summary (1), stream token (4), route cost (1), six
 * variable bytes and bitrate (2). The route-recovery flag selects how the six variable bytes are
 * read. When it is set, they hold the recovery prefix. Otherwise they hold sequence (1), width
 * (2), height (2) and fps (1). Decoding rebuilds the object through its constructor, so the
 * constructor checks apply to parsed input too.
 */
package com.example.bluetoothtest

import java.nio.ByteBuffer
import java.nio.ByteOrder

internal object DiscoveryAnnouncementCodec {
    const val ENCODED_BYTES = 22

    /**
     * The narrowing toByte and toShort calls are lossless only because the constructor already
     * limited each value to its wire width.
     */
    fun encode(value: DiscoveryAnnouncement): ByteArray =
        ByteBuffer.allocate(ENCODED_BYTES).order(ByteOrder.BIG_ENDIAN)
            .put(value.version.toByte())
            .put(value.nodeIdPrefix)
            .put(value.flags.toByte())
            .put(value.capabilitySummary.toByte())
            .putInt(value.streamToken)
            .put(value.routeCost.toByte())
            .apply {
                val recovery = value.recoveryFromNodeIdPrefix
                if (recovery == null) {
                    put(value.sequence.toByte())
                    putShort(value.streamWidth.toShort())
                    putShort(value.streamHeight.toShort())
                    put(value.streamFps.toByte())
                } else {
                    // The 6-byte prefix takes the place of sequence, width, height and fps, which
                    // together are also 6 bytes, so the frame length stays 22 either way.
                    put(recovery)
                }
            }
            .putShort(value.streamBitrateKbps.toShort())
            .array()

    fun decode(
        bytes: ByteArray,
        acceptRotating: Boolean = false,
        acceptWindow: Boolean = false,
    ): DiscoveryAnnouncement {
        require(bytes.size == ENCODED_BYTES) { "Invalid discovery announcement length" }
        val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN)
        val version = buffer.get().toInt() and 0xff
        // A version-8 offer is accepted only when both rotating and window
        // decoding are enabled.
        val rotatingAllowed = acceptRotating &&
            (version == DiscoveryAnnouncement.ROTATING_VERSION || (acceptWindow && version == DiscoveryAnnouncement.WINDOW_VERSION))
        require(version == DiscoveryAnnouncement.FIXED_PREFIX_VERSION || rotatingAllowed) {
            "Unsupported announcement version"
        }
        val nodeIdPrefix = ByteArray(DiscoveryAnnouncement.NODE_PREFIX_BYTES)
        buffer.get(nodeIdPrefix)
        val flags = buffer.get().toInt() and 0xff
        val capabilitySummary = buffer.get().toInt() and 0xff
        val streamToken = buffer.int
        val routeCost = buffer.get().toInt() and 0xff
        // The six variable bytes are read as raw bytes first so that the bitrate offset does not
        // depend on which layout is present.
        val variableFields = ByteArray(6)
        buffer.get(variableFields)
        val streamBitrateKbps = buffer.short.toInt() and 0xffff
        val recoveryFromNodeIdPrefix = variableFields
            .takeIf { flags and DiscoveryAnnouncement.FLAG_ROUTE_RECOVERY != 0 }
        // The named arguments are evaluated in the order written, so the reads take sequence,
        // width, height and fps in frame order; in recovery mode nothing is read and each of these
        // is 0.
        val variableBuffer = ByteBuffer.wrap(variableFields).order(ByteOrder.BIG_ENDIAN)
        return DiscoveryAnnouncement(
            nodeIdPrefix = nodeIdPrefix,
            flags = flags,
            capabilitySummary = capabilitySummary,
            streamToken = streamToken,
            routeCost = routeCost,
            sequence = if (recoveryFromNodeIdPrefix == null) variableBuffer.get().toInt() and 0xff else 0,
            streamWidth = if (recoveryFromNodeIdPrefix == null) variableBuffer.short.toInt() and 0xffff else 0,
            streamHeight = if (recoveryFromNodeIdPrefix == null) variableBuffer.short.toInt() and 0xffff else 0,
            streamFps = if (recoveryFromNodeIdPrefix == null) variableBuffer.get().toInt() and 0xff else 0,
            streamBitrateKbps = streamBitrateKbps,
            recoveryFromNodeIdPrefix = recoveryFromNodeIdPrefix,
            version = version,
        )
    }
}
