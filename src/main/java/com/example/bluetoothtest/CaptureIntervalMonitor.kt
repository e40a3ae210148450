package com.example.bluetoothtest

import java.util.Locale

/**
 * Local-only camera-capture timing monitor: measures the frame cadence.
 *
 * Every [reportEveryNs] of captured frames, prints one line:
 *   "BENCHMARK camera_capture_timing: fps=#.# | p95IntervalMs=#.# | maxIntervalMs=#.# | frames=#"
 */
class CaptureIntervalMonitor(
    private val reportEveryNs: Long = 5_000_000_000L,
) {
    /** p95 is computed over at most this many intervals per window; max covers all of them. */
    private val samples = LongArray(MAX_SAMPLES)

    private var lastNs = Long.MIN_VALUE
    private var windowStartNs = Long.MIN_VALUE
    private var frames = 0
    private var maxIntervalNs = 0L
    private var sampleCount = 0

    data class Window(val fps: Double, val p95IntervalMs: Double, val maxIntervalMs: Double, val frames: Int)

    /** Record one capture. Returns a [Window] when a report window closes, else null. */
    fun onCapture(nowNs: Long): Window? {
        /**
         * The first capture opens the window; Long.MIN_VALUE marks "no capture yet" for both
         * timestamps.
         */
        if (windowStartNs == Long.MIN_VALUE) windowStartNs = nowNs
        /**
         * The very first capture has no predecessor, so it adds a frame but no interval.
         */
        if (lastNs != Long.MIN_VALUE) {
            val intervalNs = nowNs - lastNs
            if (intervalNs > maxIntervalNs) maxIntervalNs = intervalNs
            // Past 512 intervals the samples are dropped for p95, but the line above still counts
            // them toward max.
            if (sampleCount < MAX_SAMPLES) samples[sampleCount++] = intervalNs
        }
        lastNs = nowNs
        frames++
        val elapsedNs = nowNs - windowStartNs
        /**
         * The window closes on the first capture at or past reportEveryNs. Example: 150 frames
         * over 5.0 s gives fps 30.0.
         */
        if (elapsedNs < reportEveryNs) return null

        val sorted = samples.copyOf(sampleCount)
        sorted.sort()
        /**
         * Nearest-rank index rounded down. Example: 512 samples gives (511 * 0.95) = 485.45, so
         * index 485. A window with no intervals reports 0.
         */
        val p95Ns = if (sorted.isEmpty()) 0L else sorted[((sorted.size - 1) * 0.95).toInt()]
        val window =
            Window(
                fps = frames * 1_000_000_000.0 / elapsedNs,
                p95IntervalMs = p95Ns / 1_000_000.0,
                maxIntervalMs = maxIntervalNs / 1_000_000.0,
                frames = frames,
            )
        // Roll the window.
        windowStartNs = nowNs
        /**
         * lastNs is kept, so the next window's first interval spans the boundary.
         */
        frames = 0
        maxIntervalNs = 0L
        sampleCount = 0
        return window
    }

    fun line(window: Window): String {
        // Locale.US keeps the decimal separator a dot on every device locale.
        val fps = String.format(Locale.US, "%.1f", window.fps)
        val p95 = String.format(Locale.US, "%.1f", window.p95IntervalMs)
        val max = String.format(Locale.US, "%.1f", window.maxIntervalMs)
        return "BENCHMARK camera_capture_timing: fps=$fps | p95IntervalMs=$p95 | " +
            "maxIntervalMs=$max | frames=${window.frames}"
    }

    private companion object {
        const val MAX_SAMPLES = 512
    }
}
