package com.example.bluetoothtest

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Portable Opus "extra data" for a raw byte-stream. Senders may pack the header,
 * pre-skip and seek preroll into one block of Android-style private markers. If
 * only the bare `OpusHead` arrives, derive the two additional CSDs: pre-skip in
 * nanoseconds and preroll.
 */
object OpusCodecConfig {
    /**
     * This is 80 ms of seek preroll, in nanoseconds.
     */
    const val DEFAULT_PREROLL_NS = 80_000_000L

    private const val MARKER_HEADER = "AOPUSHDR"
    private const val MARKER_DELAY = "AOPUSDLY"
    private const val MARKER_PREROLL = "AOPUSPRL"
    private const val OPUS_HEAD = "OpusHead"
    private const val OPUS_SAMPLE_RATE = 48_000L

    fun normalize(configs: List<ByteArray>): List<ByteArray> {
        require(configs.isNotEmpty()) { "Opus codec configuration is missing" }
        val first = configs.first()
        if (first.startsWith(MARKER_HEADER)) return fromMarkers(first)
        // OpusHead is at least 19 bytes, which also guarantees that bytes 10..11 exist for the
        // pre-skip read.
        require(first.startsWith(OPUS_HEAD) && first.size >= 19) {
            "Unsupported Opus codec configuration"
        }
        // The input is already in the three-CSD form, with two 8-byte values. It is passed through
        // and any further entries are dropped.
        if (configs.size >= 3 && configs[1].size == 8 && configs[2].size == 8) {
            return configs.take(3)
        }
        // RFC 7845 stores pre-skip in little-endian bytes 10..11.
        val preSkip = (first[10].toInt() and 0xff) or
            ((first[11].toInt() and 0xff) shl 8)
        // For example, a pre-skip of 312 samples gives 312 * 1_000_000_000 / 48_000 = 6_500_000
        // ns.
        val derivedDelay = preSkip * 1_000_000_000L / OPUS_SAMPLE_RATE
        return listOf(
            first,
            derivedDelay.longBytes(),
            DEFAULT_PREROLL_NS.longBytes(),
        )
    }

    private fun fromMarkers(block: ByteArray): List<ByteArray> {
        val buffer = ByteBuffer.wrap(block).order(ByteOrder.LITTLE_ENDIAN)
        var header: ByteArray? = null
        var delay: ByteArray? = null
        var preroll: ByteArray? = null
        // Each record is an 8-byte ASCII label, an 8-byte little-endian length, then the value. A
        // trailing piece shorter than 16 bytes is ignored.
        while (buffer.remaining() >= 16) {
            val label = ByteArray(8).also(buffer::get).toString(Charsets.US_ASCII)
            val length = buffer.long
            // A negative length, or one past the end, is rejected. Any accepted length fits in an
            // Int.
            require(length in 0..buffer.remaining()) { "Truncated Opus configuration" }
            val value = ByteArray(length.toInt()).also(buffer::get)
            // Unknown labels are skipped, and for a repeated label the last value wins.
            when (label) {
                MARKER_HEADER -> header = value
                MARKER_DELAY -> delay = value
                MARKER_PREROLL -> preroll = value
            }
        }
        requireNotNull(header) { "Opus configuration has no header" }
        val exact = listOfNotNull(header, delay, preroll)
        return if (exact.size == 3 && exact[1].size == 8 && exact[2].size == 8) {
            // The header still has to start with OpusHead here, otherwise normalize throws.
            normalize(exact)
        } else {
            // Missing or malformed delay/preroll markers: derive both from the header alone.
            normalize(listOf(header))
        }
    }

    /**
     * Written little-endian in 8 bytes, matching the size checks on the delay and preroll entries.
     */
    private fun Long.longBytes(): ByteArray =
        ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(this).array()

    private fun ByteArray.startsWith(prefix: String): Boolean =
        size >= prefix.length && prefix.indices.all { this[it] == prefix[it].code.toByte() }
}
