/*
 * Converts a MeshEnvelope to and from a fixed big-endian binary layout: a four-byte magic, the
 * stream id as two longs, a 16-byte source id, the sequence, one-byte ttl and flags, a four-byte
 * payload length, then the payload. decode checks the magic, the length and the exact packet size
 * before building the envelope, whose constructor applies the remaining limits. sequenceOf reads
 * only the sequence and decodes nothing else.
 */
package com.example.bluetoothtest

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.util.UUID

object MeshEnvelopeCodec {
    /**
     * 50 bytes: magic 4, stream id 8+8, source id 16, sequence 8, ttl 1, flags 1, payload length
     * 4.
     */
    const val HEADER_BYTES = 4 + 8 + 8 + 16 + 8 + 1 + 1 + 4
    private val magic = byteArrayOf('B'.code.toByte(), 'M'.code.toByte(), 'V'.code.toByte(), '1'.code.toByte())

    fun encode(value: MeshEnvelope): ByteArray {
        val output = ByteArrayOutputStream(HEADER_BYTES + value.payload.size)
        DataOutputStream(output).use { data ->
            data.write(magic)
            data.writeLong(value.streamId.mostSignificantBits)
            data.writeLong(value.streamId.leastSignificantBits)
            data.write(value.sourceNodeId.toByteArray())
            data.writeLong(value.sequence)
            data.writeByte(value.ttl)
            data.writeByte(value.flags)
            data.writeInt(value.payload.size)
            data.write(value.payload)
        }
        return output.toByteArray()
    }

    fun decode(bytes: ByteArray): MeshEnvelope {
        val input = DataInputStream(ByteArrayInputStream(bytes))
        val foundMagic = ByteArray(magic.size)
        input.readFully(foundMagic)
        require(foundMagic.contentEquals(magic)) { "Invalid mesh packet" }
        val streamId = UUID(input.readLong(), input.readLong())
        val sourceBytes = ByteArray(16)
        input.readFully(sourceBytes)
        val sourceNodeId = NodeId.fromBytes(sourceBytes)
        val sequence = input.readLong()
        val ttl = input.readUnsignedByte()
        val flags = input.readUnsignedByte()
        val payloadSize = input.readInt()
        require(payloadSize in 0..MeshEnvelope.MAX_PAYLOAD_BYTES) { "Invalid mesh payload size" }
        // available() on a ByteArrayInputStream is exactly the number of bytes left, so both a
        // short payload and extra trailing bytes fail here.
        require(payloadSize == input.available()) { "Truncated or trailing mesh packet data" }
        val payload = ByteArray(payloadSize)
        input.readFully(payload)
        return MeshEnvelope(streamId, sourceNodeId, sequence, ttl, flags, payload)
    }

    fun sequenceOf(bytes: ByteArray): Long {
        val input = DataInputStream(ByteArrayInputStream(bytes))
        val foundMagic = ByteArray(magic.size)
        input.readFully(foundMagic)
        require(foundMagic.contentEquals(magic)) { "Invalid mesh packet" }
        // Skip the stream id and source node id.
        input.skipBytes(32)
        // The sequence sits at offset 36, after the 4-byte magic and the 32 skipped bytes; no
        // other field is checked.
        return input.readLong()
    }
}
