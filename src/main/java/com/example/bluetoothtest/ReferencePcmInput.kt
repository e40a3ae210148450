/*
 * Opens a reference WAV, checks in the constructor that it is a well-formed RIFF file holding only
 * PCM16 mono 48000 Hz samples, and records where the data chunk starts and how long it is.
 * readPacket then fills buffers from a byte cursor that wraps to the start of the data, so the
 * samples repeat endlessly, and seekSample moves that cursor modulo the sample count.
 * requireVideoTimeline checks that one pass of the samples lasts exactly as long as a video loop.
 * The top-level function rejects a negotiated video mode whose size or frame rate differs from the
 * one requested.
 */
package com.example.bluetoothtest

import java.io.Closeable
import java.io.File
import java.io.RandomAccessFile

/** Loops the PCM16 mono 48000 Hz samples of a reference WAV file. */
class ReferencePcmInput(file: File) : Closeable {
    /**
     * Stays open for the object's lifetime and is closed on any constructor failure or by close().
     */
    private val input = RandomAccessFile(file, "r")
    private var dataOffset = 0L
    private var dataBytes = 0L
    /**
     * Byte offset into the data chunk; it is always even, and the file pointer stays at dataOffset
     * + cursor.
     */
    private var cursor = 0L

    val sampleCount: Long get() = dataBytes / 2

    init {
        try {
        require(input.length() >= 44) { "Reference WAV is truncated" }
        require(tag() == "RIFF") { "Reference needs a RIFF PCM WAV" }
        // The RIFF size counts the bytes after its first 8, so adding 8 must give the exact file
        // length, which allows no trailing bytes.
        val riffBytes = uint32() + 8
        require(riffBytes == input.length() && tag() == "WAVE") { "Reference WAV size/header mismatch" }
        var formatSeen = false
        while (input.filePointer < riffBytes) {
            require(riffBytes - input.filePointer >= 8) { "Reference WAV chunk header is truncated" }
            val tag = tag()
            val size = uint32()
            val payload = input.filePointer
            val next = payload + size
            require(next <= riffBytes) { "Reference WAV chunk exceeds the file" }
            if (tag == "fmt ") {
                require(!formatSeen && size >= 16) { "Reference WAV format is missing or duplicated" }
                // Fields in order: format 1 (PCM), 1 channel, 48000 Hz, byte rate 96000 = 48000 ×
                // 2, block align 2, 16 bits; any extra fmt bytes are skipped by the seek below.
                val ok = uint16() == 1 && uint16() == 1 && uint32() == 48_000L &&
                    uint32() == 96_000L && uint16() == 2 && uint16() == 16
                require(ok) { "Reference must be PCM16 little-endian mono 48000 Hz; no conversion" }
                formatSeen = true
            } else if (tag == "data") {
                // A nonzero dataBytes means a second data chunk; an even size keeps whole 16-bit
                // samples.
                require(dataBytes == 0L && size > 0 && size % 2 == 0L) { "Reference WAV has invalid/duplicate PCM data" }
                dataOffset = payload
                dataBytes = size
            }
            // Odd-sized chunks are followed by one pad byte.
            val padded = next + (size % 2)
            require(padded <= riffBytes) { "Reference WAV padding is truncated" }
            input.seek(padded)
        }
        require(formatSeen && dataBytes > 0) { "Reference WAV needs format and samples" }
        // Leaves the file pointer at the first sample, matching cursor 0.
        input.seek(dataOffset)
        } catch (error: Throwable) {
            input.close()
            throw error
        }
    }

    /** Requires the reference to cover the video loop in whole 48000 Hz samples. */
    fun requireVideoTimeline(frameCount: Long, fps: Int) {
        // The bound keeps frameCount * 48000 from overflowing.
        require(frameCount > 0 && fps > 0 && frameCount <= Long.MAX_VALUE / 48_000) { "Invalid reference video timeline" }
        // 300 frames at 30 fps need exactly 480000 samples; 1 frame at 29 fps is rejected because
        // 48000 is not divisible by 29.
        require(frameCount * 48_000 % fps == 0L &&
            sampleCount == 48_000L * frameCount / fps) {
            "Reference WAV must cover the exact video loop in whole 48000 Hz samples; " +
                "fractional sample loops unsupported"
        }
    }

    fun readPacket(bytes: ByteArray) {
        require(bytes.isNotEmpty() && bytes.size % 2 == 0) { "Reference packets need whole PCM16 samples" }
        var written = 0
        while (written < bytes.size) {
            // Wraps to the start of the data, so a packet larger than the data loops through it
            // more than once.
            if (cursor == dataBytes) {
                cursor = 0
                input.seek(dataOffset)
            }
            // Clamped because readFully takes an Int length.
            val remaining = (dataBytes - cursor).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
            val amount = minOf(bytes.size - written, remaining)
            input.readFully(bytes, written, amount)
            cursor += amount
            written += amount
        }
    }

    fun seekSample(sample: Long) {
        require(sample >= 0) { "Reference sample cannot be negative" }
        // With 480000 samples, sample 480005 maps to byte cursor 10.
        cursor = (sample % sampleCount) * 2
        input.seek(dataOffset + cursor)
    }

    private fun tag(): String {
        val bytes = ByteArray(4)
        input.readFully(bytes)
        return String(bytes, Charsets.US_ASCII)
    }

    /**
     * Little-endian, as WAV fields are.
     */
    private fun uint16(): Int = input.readUnsignedByte() or (input.readUnsignedByte() shl 8)

    private fun uint32(): Long = (0 until 4).fold(0L) { value, shift ->
        value + (input.readUnsignedByte().toLong() shl (8 * shift))
    }

    override fun close() = input.close()
}

/** Verifies that native Raw needs no software conversion. */
fun requireNativeRawVideoMode(requested: VideoSettings, effective: VideoSettings) {
    // Only width, height and fps are compared.
    require(
        requested.resolution.width == effective.resolution.width &&
            requested.resolution.height == effective.resolution.height &&
            requested.fps == effective.fps
    ) {
        "Native raw video ${requested.resolution.width}x${requested.resolution.height}@${requested.fps} differs from negotiated " +
            "${effective.resolution.width}x${effective.resolution.height}@${effective.fps}; no conversion"
    }
}
