/*
 * Packs a chunk completion set into bytes, bit i in byte i/8 at position i%8, and back; decode
 * rejects a wrong length or set padding bits.
 */
package com.example.bluetoothtest

import java.util.BitSet

/** Bit-packed completion map for bundle chunks, least significant bit first. */
object ChunkBitmap {
    fun encode(bits: BitSet, count: Int): ByteArray {
        val bytes = ByteArray((count + 7) / 8)
        for (i in 0 until count) if (bits[i]) bytes[i / 8] = (bytes[i / 8].toInt() or (1 shl (i % 8))).toByte()
        return bytes
    }

    fun decode(bytes: ByteArray, count: Int): BitSet {
        require(bytes.size == (count + 7) / 8) { "Invalid chunk bitmap length" }
        val bits = BitSet(count)
        for (i in 0 until count) if ((bytes[i / 8].toInt() shr (i % 8)) and 1 == 1) bits.set(i)
        // For example, count 10 gives two bytes, and bits 10 to 15 of the second byte must be
        // clear.
        for (i in count until bytes.size * 8) {
            require((bytes[i / 8].toInt() shr (i % 8)) and 1 == 0) { "Bitmap padding bits set" }
        }
        return bits
    }

    fun full(count: Int): BitSet = BitSet(count).apply { set(0, count) }
}
