/*
 * Turns NodeCapabilities into a fixed 7-byte big-endian message that starts with a version byte,
 * and parses such a message back. The narrowing in encode loses no bits because NodeCapabilities
 * checks its ranges, and decode masks each field so it reads as unsigned.
 */
package com.example.bluetoothtest

import java.nio.ByteBuffer
import java.nio.ByteOrder

object NodeCapabilitiesCodec {
    const val ENCODED_BYTES = 7
    private const val VERSION = 1

    // Layout: version, transport mask, encode mask, decode mask, max bitrate (u16), max children.
    fun encode(value: NodeCapabilities): ByteArray =
        ByteBuffer.allocate(ENCODED_BYTES).order(ByteOrder.BIG_ENDIAN)
            .put(VERSION.toByte())
            .put(value.transportMask.toByte())
            .put(value.encodeCodecMask.toByte())
            .put(value.decodeCodecMask.toByte())
            .putShort(value.maxBitrateKbps.toShort())
            .put(value.maxChildren.toByte())
            .array()

    fun decode(bytes: ByteArray): NodeCapabilities {
        require(bytes.size == ENCODED_BYTES) { "Invalid capability message length" }
        val data = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN)
        // The version byte is checked before any field is read, so a message with another version
        // fails with IllegalArgumentException.
        require(data.get().toInt() and 0xff == VERSION) { "Unsupported capability version" }
        return NodeCapabilities(
            transportMask = data.get().toInt() and 0xff,
            encodeCodecMask = data.get().toInt() and 0xff,
            decodeCodecMask = data.get().toInt() and 0xff,
            maxBitrateKbps = data.short.toInt() and 0xffff,
            maxChildren = data.get().toInt() and 0xff
        )
    }
}
