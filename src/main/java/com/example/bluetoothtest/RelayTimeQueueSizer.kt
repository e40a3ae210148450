/*
 * Turns three feeds into one latency target. setDrainKbps supplies the rate, onOffered logs
 * incoming bytes and key frame sizes, and onTaken records one stall sample per take once a
 * previous take and a positive rate exist. snapshot then combines key frame drain time, jitter and
 * offered load. Every public method is synchronized on the instance, so the feeds and snapshot may
 * come from different threads.
 */
package com.example.bluetoothtest

import kotlin.math.min

/**
 * Per-lane relay queue latency target, derived from the drain rate, the last
 * key frame size, observed take stalls and the offered load, clamped between
 * the configured floor and the latency ceiling.
 */
class RelayTimeQueueSizer(
    private val config: RelayTimeQueueConfig = RelayTimeQueueConfig(),
    frameIntervalMs: Long = 66L,
    private val nanoTime: () -> Long = System::nanoTime,
) {
    /**
     * The minimum of 10 ms keeps the two-frame cushion at 20 ms or more.
     */
    private val frameIntervalMs = frameIntervalMs.coerceAtLeast(10L)
    private var drainKbps = 0
    private var lastKeyFrameBytes = 0

    private val stalls = WindowedSamples(config.windowNs)
    private val offered = ArrayDeque<Pair<Long, Int>>()
    private var offeredBytesInWindow = 0L
    private var firstOfferedNs = Long.MIN_VALUE
    private var prevTakeNs = Long.MIN_VALUE
    private var prevTakeBytes = 0

    @Synchronized
    fun setDrainKbps(kbps: Int) {
        drainKbps = kbps.coerceAtLeast(0)
    }

    @Synchronized
    fun onOffered(bytes: Int, keyFrame: Boolean) {
        val now = nanoTime()
        // Set once and never reset, so the rate span grows from the first offer until it reaches
        // the 5 s window.
        if (firstOfferedNs == Long.MIN_VALUE) firstOfferedNs = now
        offered.addLast(now to bytes)
        offeredBytesInWindow += bytes
        pruneOffered(now)
        // Only key frames update this, and only the latest one is kept.
        if (keyFrame) lastKeyFrameBytes = bytes
    }

    @Synchronized
    fun onTaken(bytes: Int, enqueuedAtNs: Long, nowNs: Long = nanoTime()) {
        val previousTakeNs = prevTakeNs
        val previousTakeBytes = prevTakeBytes
        prevTakeNs = nowNs
        prevTakeBytes = bytes
        // The first take only primes the previous-take fields. Takes without a drain rate still
        // move them forward but record no sample.
        if (previousTakeNs == Long.MIN_VALUE || drainKbps <= 0) return
        // Time the previous item needed to drain at the configured rate, in ns.
        val drainNs = (previousTakeBytes * 8_000_000L / drainKbps * config.rateTolerance).toLong()
        // Example: a previous item of 1,000 bytes at 800 kbps drains in 10 ms, or 11 ms with a
        // tolerance of 1.1. This item counts as ready at the later of that point and its own
        // enqueue time.
        val ready = maxOf(enqueuedAtNs, previousTakeNs + drainNs)
        // An early take clamps to 0, and integer division drops any part of a millisecond.
        val stallMs = ((nowNs - ready).coerceAtLeast(0L)) / 1_000_000L
        stalls.add(nowNs, stallMs)
    }

    @Synchronized
    fun targetMs(legacyBudgetMs: Long): Long = snapshot(legacyBudgetMs).targetMs

    @Synchronized
    fun snapshot(legacyBudgetMs: Long): RelayTimeQueueSnapshot {
        val now = nanoTime()
        pruneOffered(now)
        val offeredKbps = offeredKbpsLocked(now)
        // Jitter comes from the window only once it holds at least minJitterSamples stalls;
        // otherwise it is 0.
        val sampleCount = stalls.sorted(now, config.recomputeNs).size
        val jitterMs =
            if (sampleCount >= config.minJitterSamples) {
                WindowedSamples.quantile(stalls.sorted(now, config.recomputeNs), config.jitterQuantile)
            } else {
                0L
            }
        // With no drain rate, the legacy budget is returned as is, without the floor or ceiling.
        if (drainKbps <= 0) {
            return RelayTimeQueueSnapshot(
                targetMs = legacyBudgetMs,
                legacyBudgetMs = legacyBudgetMs,
                drainKbps = 0,
                offeredKbps = offeredKbps,
                jitterMs = jitterMs,
                keyFrameDrainMs = 0L,
                overload = false,
                jitterSamples = sampleCount,
            )
        }

        // Example: a 50,000-byte key frame at 2,000 kbps gives 400,000 / 2,000 = 200 ms.
        val keyFrameMs = lastKeyFrameBytes.toLong() * 8L / drainKbps.toLong()
        val overloaded =
            offeredKbps > 0 && offeredKbps > drainKbps.toLong() * config.overloadRatio
        val jitterAllowance =
            if (overloaded) {
                0L
            } else {
                (jitterMs * config.jitterFactor).toLong()
            }
        val cushion = 2L * frameIntervalMs + jitterAllowance
        // Keeping the ceiling at or above the floor gives coerceIn a valid range. Example: with a
        // legacy budget of 300 and a floor of 400, the target is 400.
        val ceiling = min(config.latencyBudgetMs, legacyBudgetMs).coerceAtLeast(config.floorMs)
        // Example: 200 ms drain plus a cushion of 2 × 66 + 30 = 162 ms gives 362 ms, which is
        // raised to the 400 ms floor.
        val target = (keyFrameMs + cushion).coerceIn(config.floorMs, ceiling)
        return RelayTimeQueueSnapshot(
            targetMs = target,
            legacyBudgetMs = legacyBudgetMs,
            drainKbps = drainKbps,
            offeredKbps = offeredKbps,
            jitterMs = jitterMs,
            keyFrameDrainMs = keyFrameMs,
            overload = overloaded,
            jitterSamples = sampleCount,
        )
    }

    private fun pruneOffered(nowNs: Long) {
        // The comparison is strict, so an entry exactly 5 s old is kept.
        while (offered.isNotEmpty() && nowNs - offered.first().first > OFFERED_WINDOW_NS) {
            offeredBytesInWindow -= offered.removeFirst().second
        }
    }

    private fun offeredKbpsLocked(nowNs: Long): Int {
        if (firstOfferedNs == Long.MIN_VALUE) return 0
        // The one-second minimum stops the first offers from producing huge rates. Example:
        // 125,000 bytes over a 1 s span gives 1,000 kbps.
        val span = min(OFFERED_WINDOW_NS, nowNs - firstOfferedNs)
            .coerceAtLeast(MIN_OFFERED_SPAN_NS)
        return (offeredBytesInWindow * 8_000_000L / span).toInt()
    }

    companion object {
        const val OFFERED_WINDOW_NS: Long = 5_000_000_000L
        private const val MIN_OFFERED_SPAN_NS: Long = 1_000_000_000L
    }
}
