/*
 * Handles call-video packet fragmentation. A capability bit is advertised in, and checked against,
 * the peer's transport mask. shouldFragment picks large eligible packets. split cuts a packet into
 * fixed-size pieces, each framed by fragmentAt with a big-endian header of total size and offset.
 */
package com.example.bluetoothtest

import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Splitting support for call-video packets. */
object CallVideoFragments {
    /**
     * OR'd into transportMask to advertise support; negotiated tests the same bit on the peer.
     */
    const val CAPABILITY_BIT = 0x80
    const val MAX_PACKET_BYTES = 4_194_317
    const val FRAGMENT_BYTES = 2 * 1024
    const val HEADER_BYTES = 8
    /**
     * A packet must exceed 3072 bytes to be split, so exactly 3072 stays whole.
     */
    const val MIN_FRAGMENTED_PACKET_BYTES = 3 * 1024

    /** Fragment only large packets that carry none of the excluded flags (mask 0x09). */
    fun shouldFragment(packetPlaintextBytes: Int, flags: Int): Boolean =
        (flags and 0x09) == 0 &&
            packetPlaintextBytes > MIN_FRAGMENTED_PACKET_BYTES

    fun advertise(capabilities: NodeCapabilities, enabled: Boolean): NodeCapabilities =
        if (enabled) capabilities.copy(transportMask = capabilities.transportMask or CAPABILITY_BIT)
        else capabilities

    /** Split only for a direct peer that explicitly negotiated the extension. */
    fun negotiated(
        localEnabled: Boolean,
        peerCapabilities: NodeCapabilities,
        relayHops: Int,
    ): Boolean =
        localEnabled && relayHops == 0 &&
            (peerCapabilities.transportMask and CAPABILITY_BIT) != 0

    fun split(packetPlaintext: ByteArray, chunkBytes: Int = FRAGMENT_BYTES): List<ByteArray> {
        require(chunkBytes > 0) { "Fragment size must be positive" }
        require(packetPlaintext.isNotEmpty() && packetPlaintext.size <= MAX_PACKET_BYTES) {
            "Invalid fragmented packet size ${packetPlaintext.size}"
        }
        // Ceiling division: a 5000-byte packet with 2048-byte chunks gives 3 fragments, the last
        // holding 904 bytes at offset 4096.
        return List((packetPlaintext.size + chunkBytes - 1) / chunkBytes) { index ->
            val offset = index * chunkBytes
            fragmentAt(packetPlaintext, offset, minOf(chunkBytes, packetPlaintext.size - offset))
        }
    }

    fun fragmentAt(packetPlaintext: ByteArray, offset: Int, length: Int): ByteArray {
        require(
            offset >= 0 && length > 0 && offset + length <= packetPlaintext.size,
        ) {
            "Invalid fragment range $offset+$length of ${packetPlaintext.size}"
        }
        // The header holds total packet size, then offset; the payload length is the fragment size
        // minus 8.
        return ByteBuffer.allocate(HEADER_BYTES + length)
            .order(ByteOrder.BIG_ENDIAN)
            .putInt(packetPlaintext.size)
            .putInt(offset)
            .put(packetPlaintext, offset, length)
            .array()
    }
}
