package com.example.bluetoothtest

import java.util.Locale

/**
 * Measures how the delivered bitrate responds to a change of the target bitrate.
 *
 *  1. [onRequest] marks the moment of the change, the previous and the new target bitrate;
 *  2. [onFrame] ignores frames for [settleNs] after the request, then sums frame bytes
 *     over a window of at least [measureNs];
 *  3. once the window is full, it returns the delivered bitrate and
 *     ratio = delivered/toBps.
 */
class DynamicBitrateProbe(
    private val settleNs: Long = 3_000_000_000L,
    private val measureNs: Long = 2_000_000_000L,
) {
    data class Result(
        val fromBps: Int,
        val toBps: Int,
        val deliveredBps: Long,
        val ratio: Double,
        val windowMs: Long,
    )

    private var changeNs = Long.MIN_VALUE
    private var fromBps = 0
    private var toBps = 0
    private var bytes = 0L
    private var firstMeasuredNs = Long.MIN_VALUE

    @Synchronized
    fun onRequest(nowNs: Long, previousBps: Int, newBps: Int) {
        changeNs = nowNs
        fromBps = previousBps
        toBps = newBps
        bytes = 0
        firstMeasuredNs = Long.MIN_VALUE
    }

    /** Call for every frame received during the benchmark; non-null — phase completed. */
    @Synchronized
    fun onFrame(nowNs: Long, frameBytes: Int): Result? {
        // With no pending request, or once its result was returned, frames are ignored until the
        // next onRequest.
        if (changeNs == Long.MIN_VALUE) return null
        if (nowNs - changeNs < settleNs) return null
        // The window opens at the first frame after settling, and that frame's bytes are counted.
        if (firstMeasuredNs == Long.MIN_VALUE) firstMeasuredNs = nowNs
        bytes += frameBytes
        val windowNs = nowNs - firstMeasuredNs
        if (windowNs < measureNs) return null
        // Bytes times 8 gives bits per windowNs nanoseconds, scaled to seconds. For example,
        // 500_000 bytes over 2 s gives 2_000_000 bps.
        val rateBps = bytes * 8_000_000_000L / windowNs.coerceAtLeast(1L)
        // A toBps of zero or less is treated as 1 in the ratio, so it never divides by zero.
        val result = Result(
            fromBps = fromBps,
            toBps = toBps,
            deliveredBps = rateBps,
            ratio = rateBps.toDouble() / toBps.coerceAtLeast(1),
            windowMs = windowNs / 1_000_000L,
        )
        // Clearing changeNs means each request yields exactly one result.
        changeNs = Long.MIN_VALUE
        return result
    }

    /** BENCHMARK line for the result; ratio with two decimal places. */
    fun line(result: Result, encoder: String, mime: String): String =
        "BENCHMARK dynamic_bitrate_response: encoder=$encoder" +
            " | mime=$mime" +
            " | fromKbps=${result.fromBps / 1000}" +
            " | toKbps=${result.toBps / 1000}" +
            " | deliveredKbps=${result.deliveredBps / 1000}" +
            " | ratio=${"%.2f".format(Locale.US, result.ratio)}" +
            " | windowMs=${result.windowMs}"
}
