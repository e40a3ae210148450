package com.example.bluetoothtest

import java.util.Locale

/**
 * Aggregate for one call streamed at fragment granularity: whole-payload throughput and
 * payload-vs-fragment overhead over the measured window.
 *
 * @property windowMs           fragmented-outbound window wall duration.
 * @property fragments          fragments written in the window.
 * @property chunkMin/Max/Last  smallest, largest and last fragment payload bytes.
 * @property audioInterleaved   queued-audio writes interleaved between video fragments.
 * @property audioWaitMaxMs     worst queued -> written wait across interleaved audio.
 * @property audioWaitSumMs     summed queued -> written wait (divide by interleaved for the mean).
 */
data class CallFragmentWindow(
    val windowMs: Long,
    val fragments: Long,
    val frames: Long,
    val payloadBytes: Long,
    val chunkMin: Int,
    val chunkMax: Int,
    val chunkLast: Int,
    val audioInterleaved: Long,
    val audioWaitMaxMs: Long,
    val audioWaitSumMs: Long,
    val rate: FragmentRate,
) {
    // 75 header bytes per fragment.
    val overheadBytes: Long get() = fragments * 75L
    /**
     * Share of on-air bytes that are fragment headers, and 0 when nothing was sent. For example,
     * 10 fragments give 750 overhead bytes, and with 2250 payload bytes that is 750 * 100 / 3000 =
     * 25.0%.
     */
    val overheadPercent: Double get() = if (payloadBytes + overheadBytes == 0L) 0.0 else overheadBytes * 100.0 / (payloadBytes + overheadBytes)
    /**
     * A non-positive window yields 0 instead of dividing by zero. For example, 50 fragments over
     * 2000 ms give 25.0 per second.
     */
    val fragmentsPerSecond: Double get() = if (windowMs <= 0L) 0.0 else fragments * 1_000.0 / windowMs

    /** Renders the whole-payload throughput + overhead BENCHMARK line for a call of [targetMs]. */
    fun benchmarkLine(callId: String, targetMs: Int): String =
        String.format(
            Locale.ROOT,
            "BENCHMARK call_fragment_airtime: role=call_tx | callId=%s | mode=%s | targetMs=%d | " +
                "windowMs=%d | rateKbps=%d | rateSource=%s | fragments=%d | fragmentsPerSec=%.1f | frames=%d | " +
                "chunkBytesLast=%d | chunkBytesMin=%d | chunkBytesMax=%d | payloadBytes=%d | overheadBytes=%d | " +
                "overheadPct=%.1f | audioInterleaved=%d | audioWaitMaxMs=%d | audioWaitAvgMs=%d",
            callId, if (targetMs > 0) "airtime" else "fixed", targetMs,
            windowMs, rate.kbps, rate.source.label,
            fragments, fragmentsPerSecond, frames,
            chunkLast, chunkMin, chunkMax, payloadBytes, overheadBytes,
            overheadPercent, audioInterleaved, audioWaitMaxMs,
            if (audioInterleaved == 0L) 0L else audioWaitSumMs / audioInterleaved,
        )
}
