package com.example.bluetoothtest

import java.io.IOException

/**
 * The smallest surface the scrubber needs to read and overwrite an MP4.
 */
interface Mp4Access {
    @get:Throws(IOException::class)
    val size: Long

    /**
     * This may return fewer than length bytes near the end, so callers check the returned size.
     */
    @Throws(IOException::class)
    fun read(offset: Long, length: Int): ByteArray

    @Throws(IOException::class)
    fun write(offset: Long, bytes: ByteArray)
}
