/*
 * Serves SniffSource reads from a fixed byte array.
 */
package com.example.bluetoothtest

class BytesSniffSource(private val bytes: ByteArray) : SniffSource {
    override fun read(offset: Long, length: Int): ByteArray {
        // Negative or past-end offsets and non-positive lengths give an empty array, not an
        // exception.
        if (offset < 0 || offset >= bytes.size || length <= 0) return ByteArray(0)
        val end = minOf(bytes.size.toLong(), offset + length).toInt()
        return bytes.copyOfRange(offset.toInt(), end)
    }

    override val size: Long = bytes.size.toLong()
}
