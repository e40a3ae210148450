/*
 * Compares requested frame sizes with encoder-reported alignment and with 16, and formats the
 * result as one benchmark log line.
 */
package com.example.bluetoothtest

import kotlin.ranges.coerceAtLeast

/** Interprets encoder-reported alignment without trying to rewrite coded frame geometry. */
internal object EncoderAlignment {
    data class Report(
        val widthAlignment: Int,
        val heightAlignment: Int,
        val width: Int,
        val height: Int
    ) {
        /**
         * Alignments below 1 count as 1, so zero never divides; 1080 with alignment 16 gives
         * false.
         */
        val alignedToEncoder: Boolean
            get() = width % widthAlignment.coerceAtLeast(1) == 0 &&
                height % heightAlignment.coerceAtLeast(1) == 0
        val aligned16: Boolean get() = width % 16 == 0 && height % 16 == 0
        /**
         * True only when a side misses 16 and the encoder reports a finer alignment on either
         * axis, e.g. 1920x1080 with widthAlignment 2.
         */
        val risk16: Boolean get() = !aligned16 && (widthAlignment < 16 || heightAlignment < 16)
    }

    fun line(encoder: String, report: Report): String =
        "BENCHMARK encoder_alignment: encoder=$encoder | requested=${report.width}x${report.height} | " +
            "widthAlignment=${report.widthAlignment} | heightAlignment=${report.heightAlignment} | " +
            "alignedToEncoder=${report.alignedToEncoder} | aligned16=${report.aligned16} | " +
            "risk16=${report.risk16} | action=none(coded sizes are protocol-visible)"
}
