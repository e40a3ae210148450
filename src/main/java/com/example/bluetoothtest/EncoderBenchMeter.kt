package com.example.bluetoothtest

import kotlin.math.ceil

/**
 * Accumulates per-packet counts and latencies during a run and produces
 * throughput/latency metrics for both the current window (reset on each
 * [sample]) and the whole run ([total]).
 *
 * Codec-config packets are ignored. Latency samples are only recorded for
 * packets given a non-null `latencyMs` argument.
 */
class EncoderBenchMeter {
    private var windowFrames = 0
    private var windowBytes = 0L
    private var windowKeyFrames = 0
    private val windowLatenciesMs = ArrayList<Double>()

    /**
     * The totals are never reset by sample(), so they cover the whole run.
     */
    private var totalFrames = 0L
    private var totalBytes = 0L
    private var totalKeyFrames = 0L
    private val totalLatenciesMs = ArrayList<Double>()

    private var firstPacketAtMs: Long? = null

    data class Window(
        val fpsOut: Double,
        val kbpsOut: Double,
        val latencyP50Ms: Double?,
        val latencyP95Ms: Double?,
        val keyFrames: Int,
        val frames: Int
    )

    fun firstPacketAtMs(): Long? = firstPacketAtMs

    /**
     * [atMs] packet time; the first one seen is kept as [firstPacketAtMs].
     * [latencyMs] is null for packets without a latency measurement.
     */
    fun onPacket(atMs: Long, bytes: Int, keyFrame: Boolean, codecConfig: Boolean, latencyMs: Double?) {
        // Returning before the start time is recorded means codec-config packets never set
        // firstPacketAtMs.
        if (codecConfig) return
        if (firstPacketAtMs == null) firstPacketAtMs = atMs
        windowFrames++
        windowBytes += bytes
        totalFrames++
        totalBytes += bytes
        if (keyFrame) {
            windowKeyFrames++
            totalKeyFrames++
        }
        if (latencyMs != null) {
            windowLatenciesMs.add(latencyMs)
            totalLatenciesMs.add(latencyMs)
        }
    }

    /** Close the current window and start a fresh one. */
    fun sample(windowMs: Long): Window {
        // A zero or negative window is treated as 1 ms to avoid dividing by zero. For example,
        // 125000 bytes over 1000 ms gives 1000 kbps.
        val seconds = windowMs.coerceAtLeast(1L) / 1000.0
        val result = Window(
            fpsOut = windowFrames / seconds,
            kbpsOut = windowBytes * 8.0 / 1000.0 / seconds,
            latencyP50Ms = percentile(windowLatenciesMs, 0.50),
            latencyP95Ms = percentile(windowLatenciesMs, 0.95),
            keyFrames = windowKeyFrames,
            frames = windowFrames
        )
        // The counters reset only after the result is built, so the returned Window holds the
        // closed window's values.
        windowFrames = 0
        windowBytes = 0
        windowKeyFrames = 0
        windowLatenciesMs.clear()
        return result
    }

    fun total(runMs: Long): Window {
        val seconds = runMs.coerceAtLeast(1L) / 1000.0
        return Window(
            fpsOut = totalFrames / seconds,
            kbpsOut = totalBytes * 8.0 / 1000.0 / seconds,
            latencyP50Ms = percentile(totalLatenciesMs, 0.50),
            latencyP95Ms = percentile(totalLatenciesMs, 0.95),
            keyFrames = totalKeyFrames.toInt(),
            frames = totalFrames.toInt()
        )
    }

    companion object {
        fun percentile(values: List<Double>, fraction: Double): Double? {
            if (values.isEmpty()) return null
            val sorted = values.sorted()
            // Nearest-rank percentile: with 10 values, 0.95 gives ceil(9.5)=10, index 9 (the
            // maximum), and 0.50 gives index 4. The lower bound of 1 keeps a fraction of 0 at
            // index 0.
            val index = ceil(sorted.size * fraction).toInt().coerceIn(1, sorted.size) - 1
            return sorted[index]
        }
    }
}
