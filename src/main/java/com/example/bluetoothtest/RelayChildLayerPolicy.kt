package com.example.bluetoothtest

import kotlin.ranges.coerceAtMost

class RelayChildLayerPolicy(
    private val config: Config = Config(),
) {
    var level: RelayChildLevel = RelayChildLevel.FULL
        private set
    var reason: String = "start"
        private set
    var changes: Long = 0
        private set
    /** Current up-probe hold. Starts at [Config.minUpHoldMs] and doubles (up to
     *  [Config.maxUpHoldMs]) when a down-step follows a probe within
     *  [Config.probeFailureWindowMs]; it resets to the minimum once the child has stayed at
     *  the probed level for [Config.stableMs]. */
    var upHoldMs: Long = config.minUpHoldMs
        private set

    /**
     * Long.MIN_VALUE means "not started"; every use checks it first, since subtracting from it
     * would overflow.
     */
    private var levelSinceMs = Long.MIN_VALUE
    private var behindSinceMs = Long.MIN_VALUE
    private var calmSinceMs = Long.MIN_VALUE
    private var lastProbeMs = Long.MIN_VALUE
    private var lastShedEvents = 0L

    fun onSample(nowMs: Long, s: RelayChildLayerSample): RelayChildLayerDecision {
        // The first sample anchors the level timer, so no settled step-down or probe happens
        // within settleMs of it.
        if (levelSinceMs == Long.MIN_VALUE) levelSinceMs = nowMs
        // Only an increase counts. A counter that drops just moves the baseline.
        val newShed = s.shedEvents > lastShedEvents
        lastShedEvents = s.shedEvents
        val settled = nowMs - levelSinceMs >= config.settleMs

        val behindLimit = if (s.childLate) config.behindLateMs else config.behindMs
        // During the key-frame grace window only the severe limit counts as behind.
        val behindEvidence =
            s.queueAgeMs >= behindLimit && (!s.keyFrameGrace || s.queueAgeMs >= config.severeMs)
        val severeEvidence = s.queueAgeMs >= config.severeMs
        if (behindEvidence) {
            if (behindSinceMs == Long.MIN_VALUE) behindSinceMs = nowMs
        } else {
            behindSinceMs = Long.MIN_VALUE
        }
        // Calm: queue age below calmMs and the child not late.
        if (s.queueAgeMs >= config.calmMs || s.childLate) {
            calmSinceMs = Long.MIN_VALUE
        } else if (calmSinceMs == Long.MIN_VALUE) {
            calmSinceMs = nowMs
        }

        val busyForMs = if (behindSinceMs == Long.MIN_VALUE) 0L else nowMs - behindSinceMs
        val downReason = when {
            severeEvidence -> "queue_severe"
            // A new shed episode subtracts a layer even before the level has settled.
            newShed -> "shed"
            settled && behindEvidence && busyForMs >= holdFor(level, s) ->
                if (s.childLate) "child_late" else "queue_behind"
            else -> null
        }
        if (downReason != null) {
            val target = lowerLevel(level, s)
            // The target equals the level when no lower layer exists, and the code then falls
            // through to the up path.
            if (target != level) {
                // FULL skips straight to AUDIO when fresh capacity shows the base layer does not fit.
                if (level == RelayChildLevel.FULL && target == RelayChildLevel.BASE &&
                    s.hasAudio && baseDoesNotFit(s)
                ) return change(nowMs, RelayChildLevel.AUDIO, "base_does_not_fit")
                return change(nowMs, target, downReason)
            }
        }

        if (level != RelayChildLevel.FULL && settled &&
            (if (calmSinceMs == Long.MIN_VALUE) 0L else nowMs - calmSinceMs) >= config.calmBeforeUpMs &&
            nowMs - levelSinceMs >= upHoldMs
        ) {
            val target = upperLevel(level, s)
            val veto = upVeto(target, s)
            if (veto == null) {
                if (target != level) {
                    lastProbeMs = nowMs
                    return change(nowMs, target, "calm_probe")
                }
            } else if (reason != veto) {
                // The veto is reported as the reason; the level stays.
                reason = veto
            }
        }
        // A successful probe resets the hold after the child has sat at that level for stableMs.
        if (upHoldMs > config.minUpHoldMs && lastProbeMs != Long.MIN_VALUE &&
            levelSinceMs == lastProbeMs && nowMs - levelSinceMs >= config.stableMs
        ) upHoldMs = config.minUpHoldMs
        return RelayChildLayerDecision(level, false, reason)
    }

    /**
     * Behind-hold before stepping down: downHoldMs from FULL with a base layer, audioHoldMs otherwise.
     */
    private fun holdFor(from: RelayChildLevel, s: RelayChildLayerSample): Long =
        if (from == RelayChildLevel.FULL && s.hasBaseLayer) config.downHoldMs else config.audioHoldMs

    private fun lowerLevel(from: RelayChildLevel, s: RelayChildLayerSample): RelayChildLevel =
        when (from) {
            RelayChildLevel.FULL -> when {
                s.hasBaseLayer -> RelayChildLevel.BASE
                s.hasAudio -> RelayChildLevel.AUDIO
                else -> from
            }
            RelayChildLevel.BASE -> when {
                s.hasAudio -> RelayChildLevel.AUDIO
                else -> from
            }
            RelayChildLevel.AUDIO -> from
        }

    private fun upperLevel(from: RelayChildLevel, s: RelayChildLayerSample): RelayChildLevel =
        when (from) {
            // Without a base layer, AUDIO steps straight back to FULL.
            RelayChildLevel.AUDIO -> if (s.hasBaseLayer) RelayChildLevel.BASE else RelayChildLevel.FULL
            RelayChildLevel.BASE -> RelayChildLevel.FULL
            RelayChildLevel.FULL -> from
        }

    /** True only when a fresh capacity measurement is below baseSkipFraction of the base-layer offer. */
    private fun baseDoesNotFit(s: RelayChildLayerSample): Boolean {
        val capacity = s.busyCapacityKbps ?: return false
        return s.busyCapacityAgeMs < config.capacityFreshMs && capacity > 0 &&
            s.offeredBaseKbps > 0 &&
            capacity < s.offeredBaseKbps * config.baseSkipFraction
    }

    /**
     * Evidence-based up-veto. Without a fresh, positive busy-link capacity measurement it
     * declines nothing.
     */
    private fun upVeto(target: RelayChildLevel, s: RelayChildLayerSample): String? {
        val capacity = s.busyCapacityKbps ?: return null
        if (s.busyCapacityAgeMs >= config.capacityFreshMs || capacity <= 0) return null
        val need = if (target == RelayChildLevel.FULL) s.offeredFullKbps else s.offeredBaseKbps
        // For example, a need of 1000 kbps with margin 1.15 vetoes any capacity under 1150. A
        // non-positive offer skips this check.
        if (need > 0 && capacity < need * config.capacityMargin) return "capacity_short"
        // Estimated key frame airtime at the discovered capacity must fit maxKeyFrameAirtimeMs.
        if (level == RelayChildLevel.AUDIO && s.keyFrameBytes > 0) {
            // Bits divided by kbps gives milliseconds, truncated. For example, 300000 bytes at 400
            // kbps is 6000 ms, which exceeds 4500 and vetoes. Capacity is known positive here.
            val airtimeMs = s.keyFrameBytes * 8L / capacity
            if (airtimeMs > config.maxKeyFrameAirtimeMs) return "keyframe_airtime"
        }
        return null
    }

    private fun change(nowMs: Long, target: RelayChildLevel, why: String): RelayChildLayerDecision {
        // Going down means a larger ordinal, so this relies on RelayChildLevel ordinals rising
        // from FULL through BASE to AUDIO.
        val goingDown = target.ordinal > level.ordinal
        if (goingDown && lastProbeMs != Long.MIN_VALUE &&
            nowMs - lastProbeMs <= config.probeFailureWindowMs
        ) {
            // The probe did not survive its failure window - double the up-hold.
            upHoldMs = (upHoldMs * 2).coerceAtMost(config.maxUpHoldMs)
        }
        level = target
        reason = why
        changes++
        levelSinceMs = nowMs
        // Evidence from the old level does not carry over. Behind time and calm time restart from
        // this change.
        behindSinceMs = Long.MIN_VALUE
        calmSinceMs = Long.MIN_VALUE
        return RelayChildLayerDecision(target, true, why)
    }

    data class Config(
        val behindMs: Long = 600,
        val behindLateMs: Long = 300,
        val severeMs: Long = 2_000,
        val downHoldMs: Long = 1_000,
        val audioHoldMs: Long = 1_800,
        val settleMs: Long = 2_500,
        // Probe-up stability: queue age under this for calmBeforeUpMs before each probe.
        val calmMs: Long = 150,
        val calmBeforeUpMs: Long = 4_000,
        val minUpHoldMs: Long = 8_000,
        val maxUpHoldMs: Long = 60_000,
        val probeFailureWindowMs: Long = 20_000,
        val stableMs: Long = 30_000,
        val capacityMargin: Double = 1.15,
        val capacityFreshMs: Long = 30_000,
        val baseSkipFraction: Double = 0.75,
        // Upper limit for a key frame's estimated airtime (bytes * 8 / discovered busy capacity).
        val maxKeyFrameAirtimeMs: Long = 4_500,
    )
}
