/*
 * Splits each array write into downstream writes of at most chunkBytes, in order; the size can
 * change at runtime and must stay positive.
 */
package com.example.bluetoothtest

import java.io.FilterOutputStream
import java.io.OutputStream

/** Emits at most [chunkBytes] per downstream write. */
open class ChunkedOutputStream(output: OutputStream, chunkBytes: Int) : FilterOutputStream(output) {
    init {
        require(chunkBytes > 0)
    }

    @Volatile
    var chunkBytes: Int = chunkBytes
        set(value) {
            require(value > 0)
            field = value
        }

    override fun write(b: ByteArray, off: Int, len: Int) {
        var offset = off
        var remaining = len
        // Read once, so a concurrent change cannot alter the size partway through one call.
        val chunk = chunkBytes
        while (remaining > 0) {
            val bytes = minOf(remaining, chunk)
            out.write(b, offset, bytes)
            offset += bytes
            remaining -= bytes
        }
    }
}
