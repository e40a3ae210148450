package com.example.bluetoothtest

import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream

/**
 * Reports every successful read to [meter]: how many bytes arrived, whether the read
 * had to wait (nothing was buffered beforehand) and, after a wait, how many bytes
 * were buffered right after it.
 */
class ArrivalTimedInputStream(
    input: InputStream,
    private val meter: ArrivalTrainMeter,
) : FilterInputStream(input) {
    override fun read(): Int {
        // No bytes buffered beforehand counts as a wait.
        val waited = bufferedBytes() == 0
        val value = super.read()
        if (value >= 0) meter.onRead(1, waited, if (waited) bufferedBytes() else 0)
        return value
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        val waited = bufferedBytes() == 0
        val read = super.read(b, off, len)
        // End of stream and zero-byte reads are passed through without being reported.
        if (read > 0) meter.onRead(read, waited, if (waited) bufferedBytes() else 0)
        return read
    }

    /**
     * A failing available() counts as nothing buffered.
     */
    private fun bufferedBytes(): Int = try {
        `in`.available()
    } catch (_: IOException) {
        0
    }
}
