/*
 * Backs Mp4Access with an in-memory array that reads and writes go straight through to.
 */
package com.example.bluetoothtest

class ByteArrayMp4Access(val bytes: ByteArray) : Mp4Access {
    override val size: Long get() = bytes.size.toLong()

    /**
     * Reads are trimmed at the end: offset 10, length 8 on a 12-byte array returns 2 bytes.
     */
    override fun read(offset: Long, length: Int): ByteArray =
        bytes.copyOfRange(offset.toInt(), minOf(bytes.size.toLong(), offset + length).toInt())

    /**
     * Writes land in the constructor's array itself, so its owner sees them, and the array can't
     * grow.
     */
    override fun write(offset: Long, bytes: ByteArray) {
        System.arraycopy(bytes, 0, this.bytes, offset.toInt(), bytes.size)
    }
}
