/*
 * Serializes a BroadcastGroupKey into a fixed 60-byte layout: a four-byte marker, the stream UUID
 * as its most then least significant longs, the epoch, and the 32-byte key. Decode checks the
 * exact length and the marker, then relies on BroadcastGroupKey's constructor to reject a
 * non-positive epoch.
 */
package com.example.bluetoothtest

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.util.UUID

internal object BroadcastGroupKeyCodec {
    private val magic = byteArrayOf('B'.code.toByte(), 'G'.code.toByte(), 'K'.code.toByte(), '1'.code.toByte())
    /**
     * 4 + 16 + 8 + 32 = 60 bytes.
     */
    private const val ENCODED_BYTES = 4 + 16 + 8 + 32

    fun encode(value: BroadcastGroupKey): ByteArray = ByteArrayOutputStream(ENCODED_BYTES).also { sink ->
        DataOutputStream(sink).use { output ->
            output.write(magic)
            output.writeLong(value.streamId.mostSignificantBits)
            output.writeLong(value.streamId.leastSignificantBits)
            output.writeLong(value.epoch)
            output.write(value.key)
        }
    }.toByteArray()

    fun decode(bytes: ByteArray): BroadcastGroupKey {
        // Requires an exact length, so both short input and trailing bytes are rejected.
        require(bytes.size == ENCODED_BYTES) { "Invalid broadcast group key length" }
        val input = DataInputStream(ByteArrayInputStream(bytes))
        val receivedMagic = ByteArray(magic.size)
        input.readFully(receivedMagic)
        require(receivedMagic.contentEquals(magic)) { "Invalid broadcast group key" }
        val streamId = UUID(input.readLong(), input.readLong())
        val epoch = input.readLong()
        val key = ByteArray(32)
        input.readFully(key)
        // The constructor throws if the epoch is 0 or negative.
        return BroadcastGroupKey(streamId, epoch, key)
    }
}
