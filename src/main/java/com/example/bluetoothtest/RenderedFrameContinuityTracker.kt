/*
 * Measures the gaps between rendered frames so that freezes and the time spent frozen can be
 * counted. recordFrame adds up the gaps between consecutive frames while the tracker is active.
 * setActive pauses counting and forgets the last frame, so the gap across an inactive stretch is
 * never measured. snapshot folds any gap still open at the given time into local copies of the
 * totals and leaves the stored state unchanged. All three methods synchronize on the instance.
 */
package com.example.bluetoothtest

import kotlin.math.max

internal class RenderedFrameContinuityTracker(
    fps: Int,
    private val startupStartedAtNs: Long
) {
    /**
     * An fps below 1 is treated as 1; at 30 fps this is 33,333,333 ns.
     */
    private val expectedFrameIntervalNs = 1_000_000_000L / fps.coerceAtLeast(1)
    /**
     * A gap counts as a freeze only when it is longer than both three frame intervals and 250 ms;
     * at 30 fps three intervals are about 100 ms, so 250 ms applies, while at 5 fps 600 ms
     * applies.
     */
    private val freezeThresholdNs = max(MIN_FREEZE_NS, expectedFrameIntervalNs * 3L)
    private val surfaceFrameInterval = RollingLatencyStats()

    private var active = true
    private var renderedFrames = 0L
    private var firstFrameAtNs = 0L
    private var lastFrameAtNs = 0L
    private var observedActiveNs = 0L
    private var freezeEvents = 0L
    private var freezeDurationNs = 0L
    private var longestGapNs = 0L

    @Synchronized
    fun recordFrame(renderedAtNs: Long) {
        if (!active) return
        // Zero means no frame has arrived yet, and the first frame time is kept across later
        // pauses.
        if (firstFrameAtNs == 0L) {
            firstFrameAtNs = renderedAtNs
        }
        // Skips the first frame after a start or reactivation, as well as any timestamp that is
        // not later than the previous one, so those frames add no gap.
        if (lastFrameAtNs > 0L && renderedAtNs > lastFrameAtNs) {
            val gapNs = renderedAtNs - lastFrameAtNs
            surfaceFrameInterval.recordNanos(gapNs)
            observedActiveNs += gapNs
            if (gapNs > longestGapNs) longestGapNs = gapNs
            if (gapNs > freezeThresholdNs) {
                freezeEvents += 1
                // Frozen time leaves out one normal interval; a 400 ms gap at 30 fps adds about
                // 366.7 ms.
                freezeDurationNs += gapNs - expectedFrameIntervalNs
            }
        }
        lastFrameAtNs = renderedAtNs
        renderedFrames += 1
    }

    @Synchronized
    fun setActive(value: Boolean) {
        if (active == value) return
        active = value
        // Forgetting the last frame keeps the pause out of the gap totals, and the interval
        // statistics restart; the frame count and the freeze totals carry on.
        lastFrameAtNs = 0L
        surfaceFrameInterval.reset()
    }

    @Synchronized
    fun snapshot(nowNs: Long): RenderedFrameContinuitySnapshot {
        val activeNs = observedActiveNs
        val frozenNs = freezeDurationNs
        val freezeEvents = freezeEvents
        var longestGapNs = longestGapNs
        var adjustedActiveNs = activeNs
        var adjustedFrozenNs = frozenNs
        var adjustedFreezeEvents = freezeEvents

        // The unfinished gap since the last frame is counted as if a frame arrived now, but only
        // in the returned values, so a stall with no new frames still shows up.
        if (active && lastFrameAtNs > 0L && nowNs > lastFrameAtNs) {
            val ongoingGapNs = nowNs - lastFrameAtNs
            adjustedActiveNs += ongoingGapNs
            if (ongoingGapNs > longestGapNs) longestGapNs = ongoingGapNs
            if (ongoingGapNs > freezeThresholdNs) {
                adjustedFreezeEvents += 1
                adjustedFrozenNs += ongoingGapNs - expectedFrameIntervalNs
            }
        }

        // Startup is the time from the start passed to the constructor until the first frame,
        // clamped at zero.
        val startupMs = firstFrameAtNs
            .takeIf { it > 0L }
            ?.let { (it - startupStartedAtNs).coerceAtLeast(0L) / 1_000_000.0 }
        return RenderedFrameContinuitySnapshot(
            renderedFrames = renderedFrames,
            startupMs = startupMs,
            observedActiveMs = adjustedActiveNs / 1_000_000.0,
            freezeEvents = adjustedFreezeEvents,
            freezeDurationMs = adjustedFrozenNs / 1_000_000.0,
            freezeRatioPercent = if (adjustedActiveNs == 0L) 0.0 else adjustedFrozenNs * 100.0 / adjustedActiveNs,
            freezeThresholdMs = freezeThresholdNs / 1_000_000.0,
            surfaceFrameInterval = surfaceFrameInterval.snapshot(),
            longestGapMs = longestGapNs / 1_000_000.0,
            firstFrameAgoMs = firstFrameAtNs
                .takeIf { it > 0L }
                ?.let { (nowNs - it).coerceAtLeast(0L) / 1_000_000.0 }
        )
    }

    private companion object {
        const val MIN_FREEZE_NS = 250_000_000L
    }
}
