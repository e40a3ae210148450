package com.example.bluetoothtest

import kotlin.collections.ArrayDeque

/**
 * Anchors media presentation clocks to the local monotonic clock.
 *
 * The first media AU after every stream start establishes the base, and later PTS
 * values are mapped from that base.
 * `maxScheduleAheadMs` bounds pathological clock/PTS disagreement without
 * compressing normal late frames to "now".
 */
class MediaPlayoutClock(
    /** The *base* playout delay — the floor the adaptive delay relaxes back to. */
    private val delayMs: Long,
    private val maxScheduleAheadMs: Long = MAX_SCHEDULE_AHEAD_MS,
    /**
     * When above [delayMs] the clock is adaptive: [delayMs] is only the relax floor
     * and late arrivals grow the applied delay toward this ceiling. Defaults to
     * [delayMs], which disables adaptation.
     */
    private val adaptiveMaxDelayMs: Long = delayMs,
    /**
     * How long the stream must stay free of late arrivals before the delay steps
     * down — the hysteresis window.
     */
    calmBeforeShrinkMs: Long = STREAM_CALM_BEFORE_SHRINK_MS,
    /**
     * When set, arrivals at least [BURST_LATENESS_MS] late grow the hold by their
     * lateness times this factor instead of lateness plus [GROWTH_MARGIN_NS].
     */
    private val burstGrowthFactor: Double? = null,
    /**
     * Time-derived floor. When set, each arrival feeds it and its needed delay raises
     * [extraDelayNs]; shrinking is left to the calm relaxation.
     */
    private val timeTarget: PlayoutJitterTarget? = null,
    /**
     * Fast recovery. When set, late arrivals are reported to it and
     * [consumeFastRecovery] drains the pending amount it offers.
     */
    private val fastRecovery: CallFastRecovery? = null,
) {
    /**
     * Converted once; the default 60_000 ms gate is 60_000_000_000 ns.
     */
    private val calmBeforeShrinkNs = calmBeforeShrinkMs * NANOS_PER_MILLISECOND
    private var anchorPresentationUs: Long? = null
    private var anchorRenderNs = 0L
    private var latestPresentationUs: Long? = null

    /**
     * Extra hold beyond [delayMs]: grown when arrivals come too late to schedule,
     * relaxed back toward its floor when the stream has been calm for a while.
     * Always zero when [adaptiveMaxDelayMs] <= [delayMs].
     */
    private var extraDelayNs = 0L

    /** History floor set by [reserve]; the relaxation never goes below it. */
    private var reservedExtraNs = 0L

    /** Floor derived from [timeTarget]; the relaxation never goes below it. */
    private var timeFloorNs = 0L
    /**
     * Long.MIN_VALUE means no late arrival has been seen yet, so saturation and relaxation both
     * stay off until the first one.
     */
    private var lastLateNs = Long.MIN_VALUE
    /** The last moment the relax step ran — its stride accounts for how long ago. */
    private var lastShrinkNs = Long.MIN_VALUE

    /** Applied delay in milliseconds. */
    @Volatile
    var currentDelayMs = delayMs
        private set
    /** Number of re-anchors caused by targets scheduled too far ahead. */
    @Volatile
    var reanchors = 0
        private set
    private val recoveryShifts = ArrayDeque<RecoveryShift>()

    val addedDelayMs: Long
        get() = currentDelayMs - delayMs

    /** True when this clock is actually delay-adaptive. */
    private val adaptive get() = adaptiveMaxDelayMs > delayMs

    /**
     * Ceiling reached *and* still running late within [SATURATED_LATE_WINDOW_NS] —
     * further growth is impossible.
     */
    val saturated: Boolean
        get() = isSaturated(System.nanoTime())

    @Synchronized
    fun isSaturated(nowNs: Long): Boolean =
        adaptive && currentDelayMs >= adaptiveMaxDelayMs &&
            lastLateNs != Long.MIN_VALUE && nowNs - lastLateNs < SATURATED_LATE_WINDOW_NS

    /**
     * Pins the relax floor at [extraMs] above the base, limited to
     * [RESERVE_RANGE_FRACTION] of the adaptive range; before the first anchor it also
     * raises the current extra delay to it (no-op when not adaptive).
     */
    @Synchronized
    fun reserve(extraMs: Long) {
        if (!adaptive) return
        val range = (adaptiveMaxDelayMs - delayMs) * NANOS_PER_MILLISECOND
        // Example: base 100 ms and ceiling 500 ms give a 400 ms range, so at most 300 ms can be
        // pinned; a negative request pins zero.
        reservedExtraNs = (extraMs * NANOS_PER_MILLISECOND).coerceIn(0L, (range * RESERVE_RANGE_FRACTION).toLong())
        // Only before anchoring is the extra raised, so the first anchor already includes the
        // reserve; afterwards the reserve only stops relaxation.
        if (anchorPresentationUs == null && extraDelayNs < reservedExtraNs) {
            extraDelayNs = reservedExtraNs
            currentDelayMs = delayMs + extraDelayNs / NANOS_PER_MILLISECOND
        }
    }

    fun timeTargetSummary(): String? = timeTarget?.summary()

    /**
     * Maps [presentationTimeUs] to a render time. The timeline is anchored on the first
     * call and again after a PTS jump beyond [RESET_AFTER_GAP_US]; when adaptive, late
     * arrivals grow the hold, capped by [growthLimitMs] when given.
     */
    @Synchronized
    fun timing(presentationTimeUs: Long, nowNs: Long = System.nanoTime(), growthLimitMs: Long? = null): MediaPlayoutTiming {
        val previousLatest = latestPresentationUs
        // Taken before the relax step, so a re-anchor uses the hold as it stood when this frame
        // arrived.
        val cappedDelayNs = delayMs * NANOS_PER_MILLISECOND + extraDelayNs
        // A PTS more than 5 s from the newest one seen counts as a new stream. Example: newest
        // 10_000_000 us and next 16_000_000 us forces a re-anchor.
        val streamContinues = anchorPresentationUs != null &&
            (previousLatest == null
                || presentationTimeUs in
                    (previousLatest - RESET_AFTER_GAP_US)..
                    (previousLatest + RESET_AFTER_GAP_US))
        // An older PTS inside the window is a reordered frame: it keeps the anchor and leaves the
        // newest value unchanged.
        val isNewLatest = streamContinues && (previousLatest == null || presentationTimeUs > previousLatest)
        if (isNewLatest) {
            latestPresentationUs = presentationTimeUs
        } else if (!streamContinues) {
            anchorPresentationUs = presentationTimeUs
            anchorRenderNs = nowNs + cappedDelayNs
            latestPresentationUs = presentationTimeUs
            timeTarget?.reset()
            // A PTS discontinuity re-anchors the whole timeline — pending speedup
            // mapped to the old anchor is void with it.
            recoveryShifts.clear()
        }
        // Relaxation and folding run before mapping, so this frame's target already reflects them.
        if (adaptive) shrinkWhenCalm(nowNs)
        foldRecoveryShifts(nowNs)
        val anchor = requireNotNull(anchorPresentationUs)
        var targetNs = mappedTargetNs(presentationTimeUs, anchor)
        val delayNowNs = delayMs * NANOS_PER_MILLISECOND + extraDelayNs
        val jitterSlackNs = maxOf(delayNowNs, EARLY_REANCHOR_SLACK_MS * NANOS_PER_MILLISECOND)
        // Example: a 100 ms hold gives 150 ms slack, so a target more than 250 ms ahead re-anchors
        // to now plus the hold.
        if (targetNs - nowNs > delayNowNs + jitterSlackNs) {
            anchorPresentationUs = presentationTimeUs
            anchorRenderNs = nowNs + delayNowNs
            targetNs = anchorRenderNs
            recoveryShifts.clear()
            reanchors++
        }
        // Growth beyond [delayMs]: an arrival later than LATE_TOLERANCE_NS grows the
        // hold by its lateness plus GROWTH_MARGIN_NS, or, for bursts of at least
        // BURST_LATENESS_MS, by its lateness times [burstGrowthFactor], up to the cap.
        val lateNs = nowNs - targetNs
        // A frame re-anchored just above is scheduled in the future, so it never counts as late
        // here.
        if (adaptive && lateNs > LATE_TOLERANCE_NS) {
            val extraCeilingNs = (adaptiveMaxDelayMs - delayMs) * NANOS_PER_MILLISECOND
            val extraCapNs = if (growthLimitMs != null) {
                minOf(extraCeilingNs, growthLimitMs.coerceAtLeast(0L) * NANOS_PER_MILLISECOND)
            } else {
                extraCeilingNs
            }
            // Checked before growth. When the extra already exceeds a lower growthLimitMs, the
            // arrival neither refreshes lastLateNs nor reports to fast recovery, and the negative
            // difference below is skipped.
            val withinCap = extraDelayNs <= extraCapNs
            val extraBeforeNs = extraDelayNs
            val bigEnough = burstGrowthFactor != null && lateNs >= BURST_LATENESS_MS * NANOS_PER_MILLISECOND
            // Example: 200 ms late with factor 1.5 grows 300 ms; without a factor it grows 200 +
            // 50 = 250 ms.
            val growthNs = if (bigEnough) {
                (lateNs * burstGrowthFactor!!).toLong()
            } else {
                GROWTH_MARGIN_NS + lateNs
            }
            val grownNs = (extraDelayNs + growthNs).coerceAtMost(extraCapNs)
            val addedNs = grownNs - extraDelayNs
            if (addedNs > 0) {
                // Shift the whole mapping so this PTS lands on its new render time,
                // keeping the spread between neighbors.
                extraDelayNs = grownNs
                // Moving the anchor shifts every later PTS by the same amount, keeping the gaps
                // between frames.
                anchorRenderNs += addedNs
                targetNs += addedNs
            }
            if (withinCap) {
                lastLateNs = nowNs
                // Resetting the relax stride here means a late arrival restarts the calm gate from
                // zero.
                lastShrinkNs = nowNs
                fastRecovery?.onLate(
                    nowNs / NANOS_PER_MILLISECOND,
                    extraBeforeNs / NANOS_PER_MILLISECOND,
                    extraDelayNs / NANOS_PER_MILLISECOND,
                )
            }
        }
        // Time floor: the delay the jitter target needs, capped by its budget and the
        // ceiling, floors the applied hold; growing here is immediate, relaxing stays
        // with the shrink step (whose floor is extended to match).
        val timeFloor = timeTarget
        if (adaptive && timeFloor != null) {
            timeFloor.onArrival(nowNs, presentationTimeUs)
            val neededMs = timeFloor.neededDelayMs(nowNs)
            if (neededMs != null) {
                val capMs = minOf(adaptiveMaxDelayMs, timeFloor.budgetMs)
                // Example: needed 180 ms, budget 250 ms, ceiling 500 ms, base 100 ms gives an 80
                // ms floor.
                val floorExtraNs = (minOf(neededMs, capMs) - delayMs).coerceAtLeast(0L) * NANOS_PER_MILLISECOND
                // Stored even when it does not grow the hold, so the relaxation floor also follows
                // the target down.
                timeFloorNs = floorExtraNs
                if (floorExtraNs > extraDelayNs) {
                    val addedNs = floorExtraNs - extraDelayNs
                    extraDelayNs = floorExtraNs
                    anchorRenderNs += addedNs
                    targetNs += addedNs
                    timeFloor.noteGrow()
                }
            }
        }
        // Integer division truncates, so a 1.9 ms extra shows as 1 ms.
        currentDelayMs = delayMs + extraDelayNs / NANOS_PER_MILLISECOND
        val maxScheduleNs = nowNs + maxScheduleAheadMs * NANOS_PER_MILLISECOND
        // Only the returned target is capped at now plus maxScheduleAheadMs; lateness uses the
        // uncapped target.
        return MediaPlayoutTiming(
            targetTimeNs = targetNs.coerceAtMost(maxScheduleNs),
            latenessMs = maxOf(0L, nowNs - targetNs) / NANOS_PER_MILLISECOND,
        )
    }

    private fun mappedTargetNs(presentationTimeUs: Long, anchorUs: Long): Long {
        var targetNs = anchorRenderNs + (presentationTimeUs - anchorUs) * NANOS_PER_MICROSECOND
        // Each pending shift applies only from its start PTS onward, so earlier frames keep their
        // old render times.
        for (shift in recoveryShifts) {
            if (presentationTimeUs >= shift.fromPtsUs) targetNs -= shift.shiftNs
        }
        return targetNs
    }

    /** Folds the oldest fast-recovery shifts into the anchor once their start has
        reached its render time, or while more than [MAX_RECOVERY_SHIFTS] are held. */
    private fun foldRecoveryShifts(nowNs: Long) {
        val anchorUs = anchorPresentationUs ?: return
        while (recoveryShifts.isNotEmpty()) {
            val oldest = recoveryShifts.first()
            // Once a shift's start has reached its render time, the frames before it are already
            // due, so the shift moves into the anchor. The size limit also bounds the deque when
            // frames never get there.
            if (recoveryShifts.size > MAX_RECOVERY_SHIFTS ||
                mappedTargetNs(oldest.fromPtsUs, anchorUs) <= nowNs
            ) {
                anchorRenderNs -= oldest.shiftNs
                recoveryShifts.removeFirst()
            } else {
                break
            }
        }
    }

    /** True when this clock accumulates speech-skip recovery leeway. */
    val hasFastRecovery: Boolean get() = fastRecovery != null

    /** The currently pending recovery leeway, keeping the history and time floors;
        zero without fast recovery or before the first anchor. */
    @Synchronized
    fun fastRecoveryPendingMs(nowNs: Long = System.nanoTime()): Long {
        val recovery = fastRecovery ?: return 0L
        if (anchorPresentationUs == null) return 0L
        return recovery.pendingMs(
            nowNs / NANOS_PER_MILLISECOND,
            extraDelayNs / NANOS_PER_MILLISECOND,
            maxOf(reservedExtraNs, timeFloorNs) / NANOS_PER_MILLISECOND,
        )
    }

    /**
     * Drain [ms] of pending recovery leeway and remap the render timeline so media
     * from [fromPtsUs] on renders [ms] earlier. False when nothing was consumed
     * (fastRecovery is off, [ms] is not positive, there is no timeline yet, or the
     * pending amount no longer covers [ms]).
     */
    @Synchronized
    fun consumeFastRecovery(ms: Long, fromPtsUs: Long, nowNs: Long = System.nanoTime()): Boolean {
        val recovery = fastRecovery ?: return false
        if (ms <= 0) return false
        if (anchorPresentationUs == null) return false
        // The pending amount includes the reserve and time floors, so consuming never takes the
        // hold below them.
        if (fastRecoveryPendingMs(nowNs) < ms) return false
        // Folding first keeps the deque within its limit before a new shift is added.
        foldRecoveryShifts(nowNs)
        val shiftNs = ms * NANOS_PER_MILLISECOND
        // The anchor is left alone here; the queued shift carries the earlier render times for
        // frames from fromPtsUs on.
        extraDelayNs -= shiftNs
        currentDelayMs = delayMs + extraDelayNs / NANOS_PER_MILLISECOND
        recoveryShifts.addLast(RecoveryShift(fromPtsUs, shiftNs))
        recovery.onConsumed(nowNs / NANOS_PER_MILLISECOND, ms, extraDelayNs / NANOS_PER_MILLISECOND)
        return true
    }

    /** Reports a speech skip to the fast recovery, if any. */
    @Synchronized
    fun noteFastRecoverySpeech(nowNs: Long = System.nanoTime()) {
        fastRecovery?.onSpeechSkip(nowNs / NANOS_PER_MILLISECOND, extraDelayNs / NANOS_PER_MILLISECOND)
    }

    /** Relax by 1/[SHRINK_DIVISOR] of the calm time elapsed since the last step, never
        below the floor, only past the gate [calmBeforeShrinkNs]. */
    private fun shrinkWhenCalm(nowNs: Long) {
        val floorNs = maxOf(reservedExtraNs, timeFloorNs)
        // Nothing to do at the floor or before any late arrival.
        if (extraDelayNs <= floorNs || lastLateNs == Long.MIN_VALUE) return
        if (nowNs - lastLateNs < calmBeforeShrinkNs) return
        // Stride rule: catch up by elapsed calm time.
        val sinceShrinkNs = nowNs - maxOf(lastShrinkNs, lastLateNs + calmBeforeShrinkNs)
        if (sinceShrinkNs <= 0) return
        val stepNs = minOf(sinceShrinkNs / SHRINK_DIVISOR, extraDelayNs - floorNs)
        if (stepNs <= 0) return
        extraDelayNs -= stepNs
        // The anchor moves with the extra, so later frames render earlier by the same step.
        anchorRenderNs -= stepNs
        lastShrinkNs = nowNs
    }

    /** Pure lookup for the initial-buffering gate: must not anchor or alter the clock as a side effect. */
    @Synchronized
    fun targetFor(presentationTimeUs: Long, nowNs: Long = System.nanoTime()): MediaPlayoutTiming {
        val anchorUs = anchorPresentationUs
        val estimatedRenderNs = if (anchorUs == null) {
            // Before anchoring, the estimate equals the render time the first timing() call would
            // set.
            nowNs + delayMs * NANOS_PER_MILLISECOND + extraDelayNs
        } else {
            mappedTargetNs(presentationTimeUs, anchorUs)
        }
        val targetNs = estimatedRenderNs.coerceAtMost(nowNs + maxScheduleAheadMs * NANOS_PER_MILLISECOND)
        // Lateness comes from the uncapped estimate, matching timing().
        return MediaPlayoutTiming(targetNs, maxOf(0L, nowNs - estimatedRenderNs) / NANOS_PER_MILLISECOND)
    }

    /**
     * Clamped so a caller never receives a render time already in the past.
     */
    fun renderTimeNs(presentationTimeUs: Long, nowNs: Long = System.nanoTime()): Long =
        targetFor(presentationTimeUs, nowNs).targetTimeNs.coerceAtLeast(nowNs)

    fun isTooLate(presentationTimeUs: Long, maximumLateMs: Long, nowNs: Long = System.nanoTime()): Boolean {
        return targetFor(presentationTimeUs, nowNs).latenessMs > maximumLateMs
    }

    companion object {
        /** Default limit on how far ahead a target may be scheduled. */
        private const val MAX_SCHEDULE_AHEAD_MS = 2_000L
        /** Default hold before the relax step runs. */
        const val STREAM_CALM_BEFORE_SHRINK_MS = 60_000L
        private const val NANOS_PER_MILLISECOND = 1_000_000L
        private const val NANOS_PER_MICROSECOND = 1_000L
        private const val MAX_RECOVERY_SHIFTS = 32
        /**
         * Relaxes 1 ms for every 100 ms of calm.
         */
        private const val SHRINK_DIVISOR = 100L
        /** Lateness tolerated before the hold grows. */
        private const val LATE_TOLERANCE_NS = 20_000_000L
        /** Attack: the hold grows past the lateness by this margin, so later jitter
            has room before it lands late again. */
        private const val GROWTH_MARGIN_NS = 50_000_000L
        /** Minimum slack before a target scheduled too far ahead re-anchors the timeline. */
        private const val EARLY_REANCHOR_SLACK_MS = 150L
        /** Lateness from which [burstGrowthFactor] applies instead of the margin step. */
        const val BURST_LATENESS_MS = 150L
        const val CALL_CALM_BEFORE_SHRINK_MS = 10_000L
        /** Share of the adaptive range that [reserve] may pin as floor. */
        private const val RESERVE_RANGE_FRACTION = 0.75
        /** Saturation window after the last late arrival. */
        private const val SATURATED_LATE_WINDOW_NS = 2_000 * NANOS_PER_MILLISECOND
        private const val RESET_AFTER_GAP_US = 5_000_000L
    }

    /**
     * A pending speedup: media from fromPtsUs on renders shiftNs earlier until it is folded into
     * the anchor.
     */
    private class RecoveryShift(
        val fromPtsUs: Long,
        val shiftNs: Long,
    )
}
