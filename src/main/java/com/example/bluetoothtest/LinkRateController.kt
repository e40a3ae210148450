package com.example.bluetoothtest

/**
 * Adapts the effective video bitrate to the slowest link. Each link keeps its own
 * target; the effective rate is the lowest target among the links still reporting.
 *
 * Cuts follow growing or standing queues, late children, chronic thinning and shed
 * frames. Recovery climbs after a run of clean windows; with delivery probing on, a
 * measured delivery ceiling caps the climb and a bounded probe must hold above it
 * before the climb continues.
 */
internal class LinkRateController(
    private val requestedVideoBps: Int,
    private val audioBps: Int = 32_000,
    minimumFraction: Double = 0.4,
    /** Optional per-peer memory: a link opens at the rate it sustained before. */
    private val memory: SustainedRateMemory? = null,
    /** Optional frame-rate reduction below the bitrate floor. */
    private val frameRateLadder: FrameRateLadder? = null,
    /** Queue age (ms) that counts as pressure when it keeps growing. */
    private val congestedBacklogMs: Int = CONGESTED_BACKLOG_MS,
    /** Lateness explained by a recent large frame is not treated as overuse. */
    private val burstAwareDrain: Boolean = false,
    /** Cut toward the measured delivery rate and probe above it before climbing further. */
    private val deliveryProbing: Boolean = false,
    /** Record cuts in [memory], not only sustained clean rates. */
    private val rememberCuts: Boolean = false,
    /** Climb in steps scaled to the current target instead of the request. */
    private val smallClimbSteps: Boolean = false,
    /** Remember the carried rate of the clean run and require a higher load to count a window. */
    private val deliveredEvidence: Boolean = false,
) {
    /** Where this link sits: the live target and its clean-window run. */
    private class LinkState(var targetBps: Int) {
        var clean = 0
        /** Payload bytes carried by the current clean-window streak. */
        var cleanSentBytes = 0L
        /** Wall time represented by the current clean-window streak. */
        var cleanWindowNs = 0L

        fun resetClean() {
            clean = 0
            cleanSentBytes = 0L
            cleanWindowNs = 0L
        }

        var lastSampleNs = 0L
        var lastBacklogAgeMs = 0
        /** Time of the last cut; Long.MIN_VALUE means never. */
        var lastDecreaseNs = Long.MIN_VALUE
        /** Whether each of the recent windows thinned frames. */
        val thinnedWindows = ArrayDeque<Boolean>()
        /** Last measured queue age, or -1 when the last sample had no measurement. */
        var lastQueueMs = -1
        /** Delivery rate observed during overuse; 0 when unknown. */
        var ceilingBps = 0L
        var probeHoldWindows = PROBE_HOLD_WINDOWS
        /** Non-zero while probing: the target a failed probe falls back to. */
        var probeFromBps = 0
        /** Whether THIS link has already cut during the current pressure episode. */
        var overused = false

        fun chronicThinning(thinned: Boolean): Boolean {
            thinnedWindows.addLast(thinned)
            while (thinnedWindows.size > CHRONIC_THINNING_HORIZON) {
                thinnedWindows.removeFirst()
            }
            // Thinning is chronic only once the full 10-window history exists and at least 8 of
            // those windows thinned.
            return thinnedWindows.size == CHRONIC_THINNING_HORIZON &&
                thinnedWindows.count { it } >= CHRONIC_THINNING_REQUIRED
        }

        fun onOveruse(deliveredBps: Long) {
            if (!overused) {
                // Overuse during a probe doubles the hold before the next probe, capped at 30
                // windows (10 → 20 → 30). Outside a probe the hold resets to 10.
                probeHoldWindows = if (probeFromBps > 0) {
                    (probeHoldWindows * 2).coerceAtMost(MAX_PROBE_HOLD_WINDOWS)
                } else {
                    PROBE_HOLD_WINDOWS
                }
                probeFromBps = 0
                overused = true
                ceilingBps = deliveredBps
            } else {
                ceilingBps = maxOf(ceilingBps, deliveredBps)
            }
        }
    }

    /**
     * Example: 2,000,000 × 0.4 = 800,000.
     */
    private val minimumBps = (requestedVideoBps * minimumFraction).toInt()
    /**
     * The floor is kept within 1..minimumBps, so the division in frameRateFor never divides by
     * zero.
     */
    private val ladderFloorBps = frameRateLadder?.floorBps?.coerceIn(1, minimumBps) ?: minimumBps
    private val lowestBps = frameRateLadder?.let {
        // Example: floor 400,000 at 10 of 30 fps gives a lowest rate of 133,333.
        ladderFloorBps * it.minimumFps / it.requestedFps
    } ?: minimumBps

    // Only the most degraded link counts, so one stuck peer lowers everyone.
    var effectiveVideoBps = requestedVideoBps
        private set

    /** Late samples that a recent large frame explained. */
    var burstAttributedSamples = 0
        private set

    /** Whether the rate has reached the minimum fraction of the request. */
    val atRateFloor: Boolean
        get() = effectiveVideoBps <= minimumBps

    /** Whether the rate has reached the lowest allowed rate. */
    val atLowestRate: Boolean
        get() = effectiveVideoBps <= lowestBps

    @Synchronized
    fun restartAfterLinkChange(restartBps: Int, nowNs: Long): Int? {
        // The restart only raises targets below it. Setting lastDecreaseNs to now holds off the
        // next cut for a full interval.
        val restart = restartBps.coerceIn(lowestBps, requestedVideoBps)
        links.values.forEach { link ->
            link.resetClean()
            link.ceilingBps = 0L
            link.probeFromBps = 0
            link.overused = false
            link.lastDecreaseNs = nowNs
            if (link.targetBps < restart) link.targetBps = restart
        }
        return refresh(nowNs)
    }

    private val links = mutableMapOf<Any, LinkState>()

    /** Registers [link] and starts it at the rate remembered for [peer], if any. */
    @Synchronized
    fun seed(link: Any, peer: String, nowNs: Long): Int {
        stateFor(link, peer).lastSampleNs = nowNs
        refresh(nowNs)
        return effectiveVideoBps
    }

    private fun stateFor(link: Any, peer: String) = links.getOrPut(link) {
        // An empty peer bypasses memory, so the link opens at the request.
        val remembered = peer.takeIf { it.isNotEmpty() }?.let { memory?.startBps(it) }
        LinkState(remembered?.coerceIn(lowestBps, requestedVideoBps) ?: requestedVideoBps)
    }

    /** The rate to remember after a clean run: the carried rate when delivery evidence is on. */
    private fun rememberedBps(link: LinkState): Int {
        if (deliveredEvidence && link.cleanWindowNs > 0L) {
            // Carried rate of the clean run, minus audio. Example: 1,000,000 bytes over 2 s is
            // 4,000,000 bits / 2 s = 2,000,000 bps, minus 32,000 audio = 1,968,000.
            val carried = (link.cleanSentBytes * 8L * 1_000_000_000L / link.cleanWindowNs - audioBps).toInt()
            return minOf(link.targetBps, carried).coerceAtLeast(lowestBps)
        }
        return link.targetBps
    }

    private fun climbStep(targetBps: Int): Int {
        val fromRequest = requestedVideoBps / 10
        return if (smallClimbSteps) {
            // Example: request 2,000,000, target 500,000 gives min(200,000, max(50,000, 20,000)) =
            // 50,000.
            minOf(fromRequest, maxOf(targetBps / 10, AUTO_MIN_CLIMB_STEP_BPS))
        } else {
            fromRequest
        }
    }

    @Synchronized
    fun onSample(link: Any, sample: LinkRateSample, nowNs: Long): Int? {
        val state = stateFor(link, sample.peer)
        state.lastSampleNs = nowNs
        // Thinning counts as pressure only when the window also carried less than it offered.
        val chronicThinning = state.chronicThinning(sample.thinnedFrames > 0L) &&
            sample.sentBytes < sample.offeredBytes
        val burstLate = burstAwareDrain && sample.childLate && burstExplainsLateness(sample)
        if (burstLate) {
            burstAttributedSamples++
        }
        // A burst-explained late sample never cuts. The clean check below still sees it as late,
        // so the clean run resets.
        val childLate = sample.childLate && !burstLate
        var deliveredBps = sample.deliveredKbps * 1000L
        // The peer's queue only counts when a delivery rate was measured too.
        val measured = deliveredBps > 0L && sample.peerQueueMs >= 0
        val queueMs = if (measured) {
            (sample.backlogAgeMs.toLong() + sample.peerQueueMs).coerceAtMost(60_000L).toInt()
        } else {
            sample.backlogAgeMs
        }
        // Queue growth compares like with like: the combined queue with the last measured one, the
        // backlog age with the last backlog age.
        val previousQueueMs = if (measured) state.lastQueueMs else state.lastBacklogAgeMs
        val queueGrowing = queueMs >= congestedBacklogMs && !sample.largeFrameGrace &&
            queueMs >= previousQueueMs + GROWTH_MS &&
            (measured || sample.sentBytes < sample.offeredBytes)
        var standingQueue = false
        var queueDraining = false
        val lateOveruse: Boolean
        if (measured) {
            // Draining means the queue fell by at least 50 ms since the last measured sample. A
            // previous -1 never counts as draining.
            queueDraining = state.lastQueueMs >= 0 && queueMs <= state.lastQueueMs - QUEUE_DRAIN_MS
            lateOveruse = childLate && queueMs >= QUEUE_PRESENT_MS && !queueDraining
            standingQueue = deliveryProbing && !sample.largeFrameGrace && queueMs >= QUEUE_OVERUSE_MS &&
                state.lastQueueMs >= 0 && !queueDraining
        } else {
            lateOveruse = childLate
        }
        val overuse = queueGrowing || lateOveruse || standingQueue || chronicThinning || sample.shedFrames > 0L
        val clean = !sample.childLate && queueMs < minOf(CLEAN_BACKLOG_MS, congestedBacklogMs) &&
            sample.thinnedFrames == 0L && sample.shedFrames == 0L
        // Only windows that offered close to the target count toward a climb.
        val loaded = sample.windowNs > 0L &&
            sample.offeredBytes * 8L * 1_000_000_000L / sample.windowNs >=
            (state.targetBps + audioBps) * (if (deliveredEvidence) AUTO_LOADED_FRACTION else LOADED_FRACTION)
        state.lastBacklogAgeMs = sample.backlogAgeMs
        val previousMeasuredQueueMs = state.lastQueueMs
        state.lastQueueMs = if (measured) queueMs else -1
        // A probe fails on any overuse, or on a queue of at least 150 ms that follows a measured
        // sample and is not draining. A failure costs more than a plain cut: the target falls back
        // and the hold doubles.
        val probeFailed = deliveryProbing && measured && state.probeFromBps > 0 &&
            (overuse || queueMs >= QUEUE_PRESENT_MS && previousMeasuredQueueMs >= 0 && !queueDraining)
        if (probeFailed) {
            state.resetClean()
            state.targetBps = minOf(state.targetBps, state.probeFromBps)
            state.probeFromBps = 0
            state.probeHoldWindows = (state.probeHoldWindows * 2).coerceAtMost(MAX_PROBE_HOLD_WINDOWS)
            state.overused = true
            state.lastDecreaseNs = nowNs
        } else if (overuse) {
            state.resetClean()
            if (deliveryProbing && deliveredBps > 0L) {
                state.onOveruse(deliveredBps)
            }
            val sinceDecrease = nowNs - state.lastDecreaseNs
            // With a measured delivery rate, cuts may repeat after 1 s instead of 3 s.
            val interval = if (deliveryProbing && deliveredBps > 0L) {
                FAST_DECREASE_INTERVAL_NS
            } else {
                MIN_DECREASE_INTERVAL_NS
            }
            // Cuts are spaced by the interval unless this link never cut. A zero window is skipped
            // because it is the divisor below.
            if ((state.lastDecreaseNs == Long.MIN_VALUE || sinceDecrease >= interval) && sample.windowNs > 0L) {
                if (deliveredBps <= 0L) {
                    // With no reported delivery rate, the rate is estimated from bytes sent and
                    // capped by the measured link rate when there is one.
                    deliveredBps = sample.sentBytes * 8L * 1_000_000_000L / sample.windowNs
                    if (sample.measuredLinkKbps > 0) {
                        deliveredBps = minOf(deliveredBps, sample.measuredLinkKbps * 1000L)
                    }
                }
                val linkBps = deliveredBps
                // Example: 1,000,000 bps delivered × 0.85 − 32,000 audio = 818,000, then clamped
                // to [lowestBps, requestedVideoBps].
                val videoBps = (linkBps * LINK_HEADROOM - audioBps).toInt().coerceIn(lowestBps, requestedVideoBps)
                // Cuts only ever lower the target. A computed rate above the current one is
                // ignored.
                if (videoBps < state.targetBps) {
                    state.targetBps = videoBps
                    state.lastDecreaseNs = nowNs
                    if (rememberCuts) {
                        remember(sample.peer, videoBps)
                    }
                }
            }
        } else if (clean) {
            if (loaded) {
                state.clean += 1
                state.cleanSentBytes += sample.sentBytes
                state.cleanWindowNs += sample.windowNs
            }
            // Any clean window ends the pressure episode, even one too lightly loaded to count
            // toward a climb.
            state.overused = false
            val probing = deliveryProbing && state.ceilingBps > 0L
            val cap = if (probing) capBps(state.ceilingBps) else requestedVideoBps
            // At the cap, the hold is probeHoldWindows before a probe starts. During a probe, 6
            // clean windows confirm it.
            val holdWindows = if (probing && (state.targetBps >= cap || state.probeFromBps != 0)) {
                if (state.probeFromBps > 0) PROBE_CONFIRM_WINDOWS else state.probeHoldWindows
            } else {
                CLEAN_WINDOWS
            }
            if (state.clean >= holdWindows) {
                val rememberedBps = rememberedBps(state)
                // At the full request, memory only records an increase. Below it, every completed
                // run is recorded.
                if (state.targetBps >= requestedVideoBps) {
                    if ((memoryStart(sample.peer) ?: 0) < rememberedBps) {
                        remember(sample.peer, rememberedBps)
                    }
                } else {
                    remember(sample.peer, rememberedBps)
                }
                if (state.targetBps < requestedVideoBps || state.probeFromBps > 0) {
                    val next = if (!probing) {
                        state.targetBps + climbStep(state.targetBps)
                    } else if (state.probeFromBps > 0) {
                        // The probe held: drop the ceiling and climb normally.
                        state.ceilingBps = 0L
                        state.probeFromBps = 0
                        state.probeHoldWindows = PROBE_HOLD_WINDOWS
                        state.targetBps + climbStep(state.targetBps)
                    } else if (state.targetBps < cap) {
                        minOf(state.targetBps + climbStep(state.targetBps), cap)
                    } else {
                        // At the cap: probe one step above the measured ceiling.
                        state.probeFromBps = state.targetBps
                        // The probe aims 10% above the ceiling, then gets the same 0.95 and audio
                        // discount as the cap. Example: ceiling 2,000,000 gives 2,200,000 × 0.95 −
                        // 32,000 = 2,058,000. The +1 floor keeps the probe above the current
                        // target when clamping would otherwise hold it in place.
                        maxOf(state.targetBps + 1, capBps((state.ceilingBps * 1.1).toLong()))
                    }
                    // Every climb, including a probe, is clamped to the request.
                    state.targetBps = next.coerceAtMost(requestedVideoBps)
                }
                state.resetClean()
            }
        } else {
            state.resetClean()
        }
        return refresh(nowNs)
    }

    fun frameRateFor(videoBps: Int): Int {
        // Without a ladder there is no frame-rate limit.
        val ladder = frameRateLadder ?: return Int.MAX_VALUE
        ladder.curve?.let { curve ->
            return curve(videoBps).coerceIn(ladder.minimumFps, ladder.requestedFps)
        }
        if (videoBps >= ladderFloorBps) {
            return ladder.requestedFps
        }
        // Below the floor, the frame rate scales linearly. Example: 30 fps at half the floor gives
        // 15, clamped to the ladder range.
        return (ladder.requestedFps.toLong() * videoBps / ladderFloorBps).toInt()
            .coerceIn(ladder.minimumFps, ladder.requestedFps)
    }

    private fun capBps(ceilingBps: Long): Int =
        (ceilingBps * CEILING_FRACTION - audioBps).toInt().coerceIn(lowestBps, requestedVideoBps)

    private fun memoryStart(peer: String): Int? =
        peer.takeIf { it.isNotEmpty() }?.let { memory?.startBps(it) }

    private fun remember(peer: String, bps: Int) {
        if (peer.isNotEmpty()) {
            memory?.record(peer, bps)
        }
    }

    /** Drops stale links and returns the new effective rate, or null when unchanged. */
    @Synchronized
    private fun refresh(nowNs: Long): Int? {
        // Links silent for more than 5 s are dropped. With no links left, the rate returns to the
        // request.
        links.values.removeAll { nowNs - it.lastSampleNs > STALE_LINK_NS }
        val next = links.values.minOfOrNull { it.targetBps } ?: requestedVideoBps
        if (next == effectiveVideoBps) {
            return null
        }
        effectiveVideoBps = next
        return next
    }

    companion object {
        const val AUTO_LOADED_FRACTION = 0.8
        const val AUTO_MIN_CLIMB_STEP_BPS = 20_000
        const val BURST_ATTRIBUTION_MS = 6_000
        const val CEILING_FRACTION = 0.95
        const val CHRONIC_THINNING_HORIZON = 10
        const val CHRONIC_THINNING_REQUIRED = 8
        const val CLEAN_BACKLOG_MS = 150
        const val CLEAN_WINDOWS = 3
        const val CONGESTED_BACKLOG_MS = 400
        const val FAST_DECREASE_INTERVAL_NS = 1_000_000_000L
        const val GROWTH_MS = 50
        const val LINK_HEADROOM = 0.85
        const val LOADED_FRACTION = 0.6
        const val MAX_PROBE_HOLD_WINDOWS = 30
        const val MIN_CLIMB_STEP_BPS = 10_000
        const val MIN_DECREASE_INTERVAL_NS = 3_000_000_000L
        const val OFFER_CARRIED_FRACTION = 0.9
        const val PROBE_CONFIRM_WINDOWS = 6
        const val PROBE_HOLD_WINDOWS = 10
        const val PROBE_STEP = 0.1
        const val QUEUE_DRAIN_MS = 50
        const val QUEUE_OVERUSE_MS = 300
        const val QUEUE_PRESENT_MS = 150
        const val STALE_LINK_NS = 5_000_000_000L

        /** Lateness is explained by a recent large frame when the backlog is short and the offer was carried. */
        fun burstExplainsLateness(sample: LinkRateSample): Boolean =
            sample.largeFrameAgeMs in 0..BURST_ATTRIBUTION_MS &&
                sample.backlogAgeMs < CLEAN_BACKLOG_MS &&
                sample.offeredBytes > 0L &&
                sample.sentBytes >= sample.offeredBytes * OFFER_CARRIED_FRACTION
    }
}
