package com.example.bluetoothtest

import java.io.InputStream
import java.io.OutputStream

/**
 * Placeholder streams for a relay whose parent link is already authenticated and owned elsewhere:
 * records travel through the parent's session, never through these.
 */
internal object RelayParentStreams {
    /** A stream that is always at its end. */
    fun emptyInput(): InputStream = object : InputStream() {
        override fun read(): Int = -1
        override fun read(b: ByteArray, off: Int, len: Int): Int = if (len == 0) 0 else -1
    }

    /** A stream that drops whatever is written to it. */
    fun discardingOutput(): OutputStream = object : OutputStream() {
        override fun write(b: Int) = Unit
        override fun write(b: ByteArray, off: Int, len: Int) = Unit
    }
}
