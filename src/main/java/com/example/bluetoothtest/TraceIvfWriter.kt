/*
 * Writes video frames into an IVF container file. The constructor truncates the file and writes
 * the 32-byte little-endian header. Each writeFrame appends a 12-byte frame header and the
 * payload, and close seeks back to patch the frame count. The count on disk stays zero until close
 * runs.
 */
package com.example.bluetoothtest

import java.io.Closeable
import java.io.File
import java.io.RandomAccessFile

/**
 * Minimal IVF muxer.
 */
internal class TraceIvfWriter(
    file: File,
    codecId: Int,
    width: Int,
    height: Int,
    fps: Int,
) : Closeable {
    private val output = RandomAccessFile(file, "rw")
    private var frames = 0

    init {
        try {
            // Truncates existing content so a reused file starts empty.
            output.setLength(0)
            // IVF file header, 32 bytes, little-endian.
            output.write("DKIF".toByteArray(Charsets.US_ASCII))
            writeShortLe(0) // version
            writeShortLe(32) // header size
            val tag =
                when (codecId) {
                    2 -> "VP90"
                    3 -> "AV01"
                    4 -> "H264"
                    5 -> "H265"
                    else -> error("Unsupported trace codec $codecId")
                }
            output.write(tag.toByteArray(Charsets.US_ASCII))
            writeShortLe(width)
            writeShortLe(height)
            writeIntLe(fps) // rate
            writeIntLe(1) // scale
            writeIntLe(0) // frame count, patched on close
            writeIntLe(0) // unused
        } catch (e: Throwable) {
            try {
                output.close()
            } catch (suppressed: Throwable) {
                e.addSuppressed(suppressed)
            }
            throw e
        }
    }

    /**
     * Frame header: a 4-byte payload length, then an 8-byte timestamp, both little-endian.
     */
    fun writeFrame(payload: ByteArray, timestamp: Long) {
        writeIntLe(payload.size)
        writeLongLe(timestamp)
        output.write(payload)
        frames += 1
    }

    override fun close() {
        // Frame count offset is 4 magic + 2 version + 2 header size + 4 tag + 2 width + 2 height +
        // 4 rate + 4 scale = 24.
        output.seek(24)
        writeIntLe(frames) // patch the frame count
        output.close()
    }

    /**
     * Only the low 16 bits are kept, so 70000 would be stored as 4464.
     */
    private fun writeShortLe(value: Int) {
        output.write(value and 0xFF)
        output.write((value ushr 8) and 0xFF)
    }

    private fun writeIntLe(value: Int) {
        for (shift in 0 until 4) {
            output.write((value ushr (shift * 8)) and 0xFF)
        }
    }

    private fun writeLongLe(value: Long) {
        for (shift in 0 until 8) {
            output.write(((value ushr (shift * 8)) and 0xFF).toInt())
        }
    }
}
