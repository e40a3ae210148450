/*
 * Serves Mp4Access reads and writes by seeking the random-access file to the given offset.
 */
package com.example.bluetoothtest

import java.io.IOException
import java.io.RandomAccessFile

/** Adapts a random-access file to Mp4Access. */
class FileMp4Access(private val file: RandomAccessFile) : Mp4Access {
    @get:Throws(IOException::class)
    override val size: Long get() = file.length()

    @Throws(IOException::class)
    override fun read(offset: Long, length: Int): ByteArray {
        // Clamps the length to the bytes left after offset. Reading 100 bytes at offset 950 of a
        // 1000-byte file returns 50, and reading past the end returns an empty array.
        val take = minOf(length.toLong(), file.length() - offset).toInt().coerceAtLeast(0)
        val out = ByteArray(take)
        file.seek(offset)
        file.readFully(out)
        return out
    }

    @Throws(IOException::class)
    override fun write(offset: Long, bytes: ByteArray) {
        file.seek(offset)
        file.write(bytes)
    }
}
