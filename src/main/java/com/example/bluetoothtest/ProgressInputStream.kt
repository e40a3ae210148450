/*
 * Wraps an input stream and calls onBytes once for each read call that returns data, so a caller
 * can track progress without counting bytes.
 */
package com.example.bluetoothtest

import java.io.FilterInputStream
import java.io.InputStream

class ProgressInputStream(
    delegate: InputStream,
    private val onBytes: () -> Unit
) : FilterInputStream(delegate) {

    override fun read(): Int {
        val value = super.read()
        if (value >= 0) {
            onBytes()
        }
        return value
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        val count = super.read(buffer, offset, length)
        // Zero-byte reads and end of stream (-1) fire no callback.
        if (count > 0) {
            onBytes()
        }
        return count
    }
}
