/*
 * Converts group relay control messages to and from a fixed binary frame: a four-byte marker, one
 * type byte, the receiver's 16-byte node id, a four-byte payload length and then the payload.
 * encode writes the fields in that order. decode reads them back in the same order and rejects a
 * wrong marker, an unknown type, an out-of-range length, or any mismatch between the stated length
 * and the bytes left.
 */
package com.example.bluetoothtest

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream

object GroupRelayControlCodec {
    private val magic = byteArrayOf('B'.code.toByte(), 'M'.code.toByte(), 'G'.code.toByte(), '1'.code.toByte())
    private const val HEADER_BYTES = 25
    private const val MAX_PAYLOAD_BYTES = 4096

    fun encode(value: GroupRelayControlMessage): ByteArray {
        // Initial capacity is the 4+1+16+4 = 25 header bytes plus the payload.
        val output = ByteArrayOutputStream(HEADER_BYTES + value.payload.size)
        DataOutputStream(output).use { stream ->
            require(value.payload.size <= MAX_PAYLOAD_BYTES) { "Group control payload is too large" }
            stream.write(magic)
            stream.writeByte(value.type.wireValue)
            stream.write(value.receiverNodeId.toByteArray())
            stream.writeInt(value.payload.size)
            stream.write(value.payload)
        }
        return output.toByteArray()
    }

    fun decode(bytes: ByteArray): GroupRelayControlMessage {
        val input = DataInputStream(ByteArrayInputStream(bytes))
        val received = ByteArray(magic.size)
        input.readFully(received)
        require(received.contentEquals(magic)) { "Invalid group relay control" }
        val typeValue = input.readUnsignedByte()
        val type = GroupRelayControlType.entries.firstOrNull {
            it.wireValue == typeValue
        } ?: error("Unknown group relay control type $typeValue")
        val receiverBytes = ByteArray(16)
        input.readFully(receiverBytes)
        val receiver = NodeId.fromBytes(receiverBytes)
        val length = input.readInt()
        require(length in 0..MAX_PAYLOAD_BYTES) { "Invalid group control payload size" }
        // Example: a 25-byte header with length 10 must be followed by exactly 10 bytes; one extra
        // or missing byte fails here.
        require(length == input.available()) { "Truncated or trailing group control data" }
        val payload = ByteArray(length)
        input.readFully(payload)
        return GroupRelayControlMessage(type, receiver, payload)
    }
}
