/*
 * Converts a grant to and from a fixed-length byte record. Decode checks the length and the magic,
 * then reads the fields in the same order that encode writes them.
 */
package com.example.bluetoothtest

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.util.UUID

/**
 * 4-byte magic 'BFG1' + 16-byte source id + 16-byte stream id + 32-byte key.
 */
object ForwardedStreamGrantCodec {
    private val magic = byteArrayOf('B'.code.toByte(), 'F'.code.toByte(), 'G'.code.toByte(), '1'.code.toByte())
    /**
     * 4 + 16 + 16 + 32 = 68 bytes, which is also the buffer's starting capacity.
     */
    private const val encodedBytes = 4 + 16 + 16 + 32

    fun encode(value: ForwardedStreamGrant): ByteArray {
        val buffer = ByteArrayOutputStream(encodedBytes)
        DataOutputStream(buffer).use { data ->
            data.write(magic)
            // Decode reads back exactly 16 bytes here, so the source id must encode to 16 bytes.
            val encodedSource = value.sourceNodeId.toByteArray()
            data.write(encodedSource)
            // The stream id is written as two big-endian longs, most significant first, which
            // matches UUID(readLong, readLong) in decode.
            data.writeLong(value.streamId.mostSignificantBits)
            data.writeLong(value.streamId.leastSignificantBits)
            data.write(value.key)
        }
        return buffer.toByteArray()
    }

    fun decode(bytes: ByteArray): ForwardedStreamGrant {
        // Input that is short or has trailing bytes is rejected before any read.
        require(bytes.size == encodedBytes) { "Invalid forwarded-stream grant length" }
        val data = DataInputStream(ByteArrayInputStream(bytes))
        val actualMagic = ByteArray(magic.size).also { data.readFully(it) }
        require(actualMagic.contentEquals(magic)) { "Invalid forwarded-stream grant" }
        val source = ByteArray(16).also { data.readFully(it) }
        // The key's 32-byte size is checked again by the grant's own init.
        return ForwardedStreamGrant(
            NodeId.fromBytes(source),
            UUID(data.readLong(), data.readLong()),
            ByteArray(32).also { data.readFully(it) },
        )
    }
}
