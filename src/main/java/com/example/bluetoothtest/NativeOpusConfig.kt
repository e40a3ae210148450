/*
 * Builds Opus codec setup bytes: a 19-byte little-endian OpusHead identification header, and a
 * larger block that wraps that head with codec delay and pre-roll values as tagged,
 * length-prefixed entries. preSkip reads the pre-skip field back out of such a head.
 */
package com.example.bluetoothtest

import java.nio.ByteBuffer
import java.nio.ByteOrder

object NativeOpusConfig {
    private const val OPUS_SAMPLE_RATE = 48_000L

    fun opusHead(channels: Int, preSkip: Int, inputSampleRate: Int): ByteArray {
        // Layout: 8-byte magic, version, channel count, 2-byte pre-skip, 4-byte input rate, 2-byte
        // gain, mapping family, for 19 bytes in total.
        val buffer = ByteBuffer.allocate(19).order(ByteOrder.LITTLE_ENDIAN)
        buffer.put("OpusHead".toByteArray(Charsets.US_ASCII))
        buffer.put(1)
        buffer.put(channels.toByte())
        buffer.putShort(preSkip.toShort())
        buffer.putInt(inputSampleRate)
        buffer.putShort(0)
        buffer.put(0)
        return buffer.array()
    }

    fun codec2Block(channels: Int, preSkip: Int, inputSampleRate: Int): ByteArray {
        val head = opusHead(channels, preSkip, inputSampleRate)
        // Pre-skip counts 48 kHz samples, so 312 samples becomes 312 × 1,000,000,000 / 48,000 =
        // 6,500,000 ns; the Long literal keeps the product from overflowing Int.
        val delayNanos = preSkip * 1_000_000_000L / OPUS_SAMPLE_RATE
        val preRollNanos = 80_000_000L
        // Header block: tag + length + head; delay and pre-roll blocks: tag + length + value (24 bytes each)
        val buffer = ByteBuffer.allocate(head.size + 16 + 48).order(ByteOrder.LITTLE_ENDIAN)
        // With the 19-byte head, the block totals 19 + 16 + 48 = 83 bytes.
        buffer.put("AOPUSHDR".toByteArray(Charsets.US_ASCII)).putLong(head.size.toLong()).put(head)
        buffer.put("AOPUSDLY".toByteArray(Charsets.US_ASCII)).putLong(8).putLong(delayNanos)
        buffer.put("AOPUSPRL".toByteArray(Charsets.US_ASCII)).putLong(8).putLong(preRollNanos)
        return buffer.array()
    }

    fun preSkip(opusHead: ByteArray): Int =
        if (opusHead.size >= 12) {
            (opusHead[10].toInt() and 0xff) or ((opusHead[11].toInt() and 0xff) shl 8)
        } else {
            // Heads shorter than 12 bytes give 0; otherwise bytes 10 and 11 are read as an
            // unsigned little-endian value.
            0
        }
}
