package com.example.bluetoothtest

/**
 * The link-capacity learner's decision rules as pure policy: no Android
 * types, no I/O, no clock of its own — every time-dependent decision takes
 * `nowMs` explicitly.
 */
object LinkCapacityPolicy {
    /** A measured ceiling is honored this long before it expires. */
    const val CEILING_TTL_MS = 6L * 60L * 60_000L

    const val SUSTAINED_TTL_MS = 24L * 60L * 60_000L

    /**
     * Cooldown after a ceiling is measured before it may be re-probed; each
     * failed re-probe doubles it, capped at 2^CEILING_PROBE_MAX_DOUBLINGS.
     */
    const val CEILING_PROBE_COOLDOWN_MS = 2L * 60_000L
    /**
     * Caps the cooldown at 2 min × 2^5 = 64 min however many re-probes fail.
     */
    const val CEILING_PROBE_MAX_DOUBLINGS = 5

    /** The post-ceiling budget is this fraction of the ceiling: headroom. */
    const val CEILING_HEADROOM = 0.9

    /** A probe result stays fresh this long. */
    const val PROBE_TTL_MS = 7L * 24L * 60L * 60_000L

    /**
     * With a fresh ceiling the budget sits just under it (never below the
     * proven rate); without one it is the prior or the scaled proven rate
     * plus one link, whichever is larger.
     */
    fun budgetKbps(
        learned: LearnedLinkCapacity,
        priorKbps: Double,
        perLinkKbps: Double,
        nowMs: Long,
        provenScale: Double = 1.0
    ): Double {
        val ceiling = freshCeiling(learned, nowMs)
        return if (ceiling != null) {
            // The proven rate can sit above the headroom, e.g. ceiling 1000 and proven 950 give
            // max(950, 900) = 950.
            maxOf(learned.provenKbps.toDouble(), ceiling * CEILING_HEADROOM)
        } else {
            // For example, prior 500, proven 400, scale 1.2 and per-link 100 give max(500, 580) =
            // 580.
            maxOf(priorKbps, learned.provenKbps * provenScale + perLinkKbps)
        }
    }

    fun fanOutProvenScale(kind: LinkLoadKind, enabled: Boolean): Double =
        if (enabled && kind == LinkLoadKind.FAN_OUT) 1.2 else 1.0

    /**
     * Failures are clamped to 0..5 before shifting, so a negative count gives 2 min and 3 failures
     * give 16 min.
     */
    fun ceilingProbeCooldownMs(failures: Int): Long =
        CEILING_PROBE_COOLDOWN_MS shl failures.coerceIn(0, CEILING_PROBE_MAX_DOUBLINGS)

    /** A fresh ceiling may be re-probed once its cooldown has passed. */
    fun ceilingProbeOpen(learned: LearnedLinkCapacity, failures: Int, nowMs: Long): Boolean =
        freshCeiling(learned, nowMs) != null &&
            nowMs - learned.ceilingMeasuredAtMs >= ceilingProbeCooldownMs(failures)

    /** The budget plus one extra link while a ceiling re-probe is open. */
    fun probingBudgetKbps(
        learned: LearnedLinkCapacity,
        priorKbps: Double,
        perLinkKbps: Double,
        nowMs: Long,
        probeOpen: Boolean,
        provenScale: Double = 1.0
    ): Double {
        val base = budgetKbps(learned, priorKbps, perLinkKbps, nowMs, provenScale)
        // The ceiling is re-checked here so an open flag adds no extra link once the ceiling has
        // expired.
        return if (probeOpen && freshCeiling(learned, nowMs) != null) base + perLinkKbps else base
    }

    /**
     * Failed re-probe count after a probe round: reset when no ceiling is on
     * file, kept when nothing was re-recorded, bumped when a still-fresh
     * ceiling was re-recorded, and reset otherwise.
     */
    fun nextProbeFailures(
        beforeFresh: Boolean,
        rerecorded: Boolean,
        after: LearnedLinkCapacity,
        failures: Int
    ): Int = when {
        // The ceiling check comes first: with no ceiling on file the count resets even if a
        // ceiling was re-recorded.
        after.ceilingKbps == null -> 0
        !rerecorded -> failures
        beforeFresh -> failures + 1
        else -> 0
    }

    /** True when nothing has been learned yet: no proven capacity and no fresh ceiling. */
    fun relayColdStart(learned: LearnedLinkCapacity, nowMs: Long): Boolean =
        learned.provenKbps <= 0 &&
            freshCeiling(learned, nowMs) == null

    /** Which relay floor applies; cold start takes precedence over a missing ceiling. */
    fun relayFloor(
        learned: LearnedLinkCapacity,
        nowMs: Long,
        coldStartOn: Boolean,
        noCeilingOn: Boolean
    ): String {
        // Both checks pass when no ceiling is fresh, so cold start is tested first to win.
        if (coldStartOn && relayColdStart(learned, nowMs)) return FLOOR_COLD_START
        if (noCeilingOn && freshCeiling(learned, nowMs) == null) return FLOOR_NO_CEILING
        return FLOOR_NONE
    }

    /**
     * On cold start the budget is at least two links' worth, e.g. per-link 150 gives at least 300.
     */
    fun relayBudgetKbps(
        measuredBudgetKbps: Double,
        perLinkKbps: Double,
        coldStart: Boolean
    ): Double =
        if (coldStart) maxOf(measuredBudgetKbps, 2 * perLinkKbps) else measuredBudgetKbps

    /** The ceiling on file, or null when there is none or it has expired. */
    fun freshCeiling(learned: LearnedLinkCapacity, nowMs: Long): Int? {
        val ceilingKbps = learned.ceilingKbps ?: return null
        // A stamp later than nowMs gives a negative age and reads as expired, as does an age of
        // exactly 6 h.
        return if (nowMs - learned.ceilingMeasuredAtMs in 0L until CEILING_TTL_MS) ceilingKbps else null
    }

    /** The last positive probe result, or null when there is none or it has expired. */
    fun freshProbe(learned: LearnedLinkCapacity, nowMs: Long): Int? =
        learned.probeKbps.takeIf { it > 0 && nowMs - learned.probeMeasuredAtMs in 0L until PROBE_TTL_MS }

    /**
     * Without a fresh positive probe, the assumed rate is the prior.
     */
    fun priorKbps(learned: LearnedLinkCapacity, assumedKbps: Double, nowMs: Long): Double =
        freshProbe(learned, nowMs)?.toDouble() ?: assumedKbps

    /** Records a probe result unless a fresh one at least as high is already on file. */
    fun withProbe(learned: LearnedLinkCapacity, kbps: Int, nowMs: Long): LearnedLinkCapacity {
        val best = freshProbe(learned, nowMs)
        // An equal result keeps the old entry and its timestamp, so repeating a probe does not
        // extend its freshness.
        return if (best != null && best >= kbps) learned
        else learned.copy(probeKbps = kbps, probeMeasuredAtMs = nowMs)
    }

    /**
     * Raises the proven rate; a fresh ceiling survives only if [kbps] stays
     * at or below it, otherwise the ceiling is dropped.
     */
    fun withHealthy(learned: LearnedLinkCapacity, kbps: Int, nowMs: Long): LearnedLinkCapacity {
        val ceiling = freshCeiling(learned, nowMs)
        // A healthy rate above the ceiling disproves it; an expired ceiling is dropped either way.
        val keep = ceiling != null && kbps <= ceiling
        return learned.copy(
            provenKbps = maxOf(learned.provenKbps, kbps),
            ceilingKbps = if (keep) ceiling else null,
            ceilingMeasuredAtMs = if (keep) learned.ceilingMeasuredAtMs else 0L
        )
    }

    /** The freshly re-measured ceiling for [kbps]. */
    fun withCeiling(learned: LearnedLinkCapacity, kbps: Int, nowMs: Long): LearnedLinkCapacity =
        learned.copy(
            provenKbps = minOf(learned.provenKbps, (kbps * CEILING_HEADROOM).toInt()),
            ceilingKbps = kbps,
            ceilingMeasuredAtMs = nowMs
        )

    /** Relay floor reasons returned by [relayFloor]. */
    const val FLOOR_NONE = "none"
    const val FLOOR_COLD_START = "cold_start"
    const val FLOOR_NO_CEILING = "no_ceiling"
}
