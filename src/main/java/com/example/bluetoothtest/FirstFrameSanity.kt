package com.example.bluetoothtest

import java.util.Locale

/**
 * Sanity check for a decoded first frame from its mean Y, U and V values: nearly black, purple
 * (both chroma planes high), green (both chroma planes low) or OK.
 */
object FirstFrameSanity {

    enum class Verdict { OK, BLACK, PURPLE, GREEN }

    // Both chroma means below this read as green.
    private const val GREEN_UV_MAX = 90.0
    // Mean luma below this reads as black.
    private const val BLACK_Y_MAX = 3.0
    // Both chroma means above this read as purple.
    private const val PURPLE_UV_MIN = 150.0

    fun assess(yMean: Double, uMean: Double, vMean: Double): Verdict = when {
        // Black is checked first, so a dark frame with off chroma reads BLACK. Purple and green
        // need both planes on the same side of neutral 128; a mixed pair reads OK.
        yMean < BLACK_Y_MAX -> Verdict.BLACK
        uMean > PURPLE_UV_MIN && vMean > PURPLE_UV_MIN -> Verdict.PURPLE
        uMean < GREEN_UV_MAX && vMean < GREEN_UV_MAX -> Verdict.GREEN
        else -> Verdict.OK
    }

    /** Benchmark line for a suspect frame. */
    fun benchmarkLine(
        frame: Int,
        yMean: Double,
        uMean: Double,
        vMean: Double,
        verdict: Verdict,
        encoder: String
    ): String =
        "BENCHMARK encoder_first_frames_suspect: frame=$frame | encoder=$encoder" +
            " | yMean=${"%.1f".format(Locale.US, yMean)}" +
            " | uMean=${"%.1f".format(Locale.US, uMean)}" +
            " | vMean=${"%.1f".format(Locale.US, vMean)} | verdict=$verdict"
}
