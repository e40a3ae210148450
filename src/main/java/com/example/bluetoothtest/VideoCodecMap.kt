/*
 * Translates protocol codec ids to and from two bitmask forms, hello and summary, using one fixed
 * row table. Each lookup returns the first matching row, and the mask converters fold over all
 * rows, so bits outside the table drop out.
 */
package com.example.bluetoothtest

/**
 * Protocol codec id to wire-bit mappings for the hello and summary negotiation
 * forms. Unknown ids map to zero bits.
 */
object VideoCodecMap {

    private class Row(
        val codecId: Int,
        val helloBit: Int,
        val summaryBit: Int,
        val label: String,
    )

    private val rows = listOf(
        Row(2, 1, 1, "VP9"),
        Row(3, 2, 2, "AV1"),
        Row(4, 4, 4, "H264"),
        Row(5, 8, 128, "HEVC"),
    )

    /**
     * Both are the union of every row's bit: 15 for hello and 135 for summary.
     */
    val HELLO_CODEC_BITS: Int = rows.fold(0) { acc, row -> acc or row.helloBit }
    val SUMMARY_CODEC_BITS: Int = rows.fold(0) { acc, row -> acc or row.summaryBit }

    fun helloBit(codecId: Int): Int =
        rows.firstOrNull { it.codecId == codecId }?.helloBit ?: 0

    fun summaryBit(codecId: Int): Int =
        rows.firstOrNull { it.codecId == codecId }?.summaryBit ?: 0

    /**
     * Unknown ids get the VP9 label.
     */
    fun label(codecId: Int): String =
        rows.firstOrNull { it.codecId == codecId }?.label ?: "VP9"

    fun codecOfHelloBit(bit: Int): Int? =
        rows.firstOrNull { it.helloBit == bit }?.codecId

    /**
     * For example, hello mask 9 (VP9 and HEVC) maps to summary 1 or 128, which is 129.
     */
    fun helloMaskToSummary(helloMask: Int): Int =
        rows.fold(0) { acc, row ->
            if ((row.helloBit and helloMask) != 0) acc or row.summaryBit else acc
        }

    fun summaryToHelloMask(summary: Int): Int =
        rows.fold(0) { acc, row ->
            if ((row.summaryBit and summary) != 0) acc or row.helloBit else acc
        }

    /**
     * True only for a non-zero summary that shares at least one codec with the local hello mask.
     */
    fun summaryDecodable(summary: Int, localDecodeHelloMask: Int): Boolean =
        summary != 0 && (summaryToHelloMask(summary) and localDecodeHelloMask) != 0

    fun isInBandParameterSetCodec(codecId: Int): Boolean =
        codecId == 4 || codecId == 5

    fun requireNoCodecConfig(codecId: Int, flags: Int) {
        // Bit 0 of flags marks a codec_config packet.
        check(
            !isInBandParameterSetCodec(codecId) ||
                (flags and 1) == 0
        ) { "Unsupported ${label(codecId)} stream: codec_config packet" }
    }
}
