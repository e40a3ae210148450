package com.example.bluetoothtest

import java.io.IOException
import java.io.InputStream

/**
 * Streaming JPEG marker navigator: walks a frame's segments through a fixed read buffer without decoding pixels
 * and without reading the whole frame into memory first.
 */
class JpegSegments(private val input: InputStream) {

    private val buffer = ByteArray(64 * 1024)
    private var position = 0
    private var limit = 0

    /** Bytes consumed from the stream so far. */
    var offset = 0L
        private set

    @Throws(IOException::class)
    private fun fill(): Boolean {
        // Refills only once every buffered byte is consumed, so a call with data still buffered
        // never touches the stream.
        if (position < limit) return true
        limit = input.read(buffer, 0, buffer.size)
        position = 0
        // End of stream leaves position equal to limit at 0, so later calls try the stream again
        // and return false again if it is still exhausted.
        if (limit <= 0) {
            limit = 0
            return false
        }
        return true
    }

    @Throws(IOException::class)
    fun read(): Int {
        if (!fill()) return -1
        offset++
        return buffer[position++].toInt() and 0xFF
    }

    @Throws(IOException::class)
    fun readFully(length: Int): ByteArray {
        val out = ByteArray(length)
        var filled = 0
        while (filled < length) {
            if (!fill()) throw JpegFormatException("Truncated JPEG segment")
            // Copies no more than is still needed or buffered. For example, needing 100 bytes with
            // 30 buffered copies 30, then refills.
            val step = minOf(length - filled, limit - position)
            System.arraycopy(buffer, position, out, filled, step)
            position += step
            offset += step
            filled += step
        }
        return out
    }

    /** Reads and discards to the end of the stream, returning the count. */
    @Throws(IOException::class)
    fun drain(): Long {
        var skipped = 0L
        while (fill()) {
            skipped += limit - position
            offset += limit - position
            position = limit
        }
        return skipped
    }

    /** Verifies the SOI that opens a frame. */
    @Throws(IOException::class)
    fun expectSoi() {
        // The second byte is read only when the first is 0xFF.
        if (read() != 0xFF || read() != 0xD8) throw JpegFormatException("Not a JPEG")
    }

    /**
     * Steps to the next marker, returning its code, or null at end of stream.
     *
     * Markers may be preceded by any run of 0xFF fill bytes, which are skipped.
     */
    @Throws(IOException::class)
    fun nextMarker(): Int? {
        var b = read()
        if (b == -1) return null
        if (b != 0xFF) throw JpegFormatException("Expected a marker at $offset")
        // For example, FF FF FF D9 yields 0xD9, with offset advanced past all four bytes.
        while (b == 0xFF) {
            b = read()
            if (b == -1) throw JpegFormatException("Truncated JPEG marker")
        }
        // A 0x00 after 0xFF is byte stuffing inside entropy-coded data, not a marker.
        if (b == 0) throw JpegFormatException("Stuffed zero where a marker was expected")
        return b
    }

    /** Reads the payload of the segment whose two-byte length follows a length-carrying marker. */
    @Throws(IOException::class)
    fun readPayload(): ByteArray {
        val hi = read()
        val lo = read()
        if (hi < 0 || lo < 0) throw JpegFormatException("Truncated JPEG segment length")
        // The length word counts its own two bytes. For example, 00 10 gives 16, so 14 payload
        // bytes follow.
        val length = (hi shl 8) or lo
        if (length < 2) throw JpegFormatException("Invalid JPEG segment length")
        return readFully(length - 2)
    }

    companion object {
        /** Upper bound on the number of segments to walk within one frame. */
        const val MAX_SEGMENTS = 20_000

        /** Markers that stand alone, carrying no length word. */
        fun standalone(marker: Int): Boolean =
            marker == 0x01 || marker in 0xD0..0xD8 || marker == 0xD9
    }
}
