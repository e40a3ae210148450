package com.example.bluetoothtest

/**
 * Logic for the false-negative question: can the codec accept a size
 * despite `isSizeSupported()==false`?
 *
 * It decides whether a size should be reported as a *candidate* for a one-shot `configure()` probe.
 *
 * Policy:
 *  - If the codec reports the size as supported → not a candidate.
 *  - If it reports NOT supported but the size is within a small margin of the reported max →
 *    candidate: log `capability_size_candidate` and (optionally) run a configure probe.
 *  - If the size is beyond the reported max plus the margin → NOT a candidate.
 *
 * Pure functions so the decision can be unit tested.
 */
object SizeSupportCheck {

    /** Candidate margin (px) around the reported max for a `false` `isSizeSupported`. */
    const val NEAR_PX = 8

    /**
     * Is this a false-negative candidate worth (optionally) probe-configuring?
     * `reportedSupported` is the raw `isSizeSupported(w,h)`; max is the reported ceiling.
     */
    fun isFalseNegativeCandidate(
        reportedSupported: Boolean,
        width: Int,
        height: Int,
        reportedMaxWidth: Int?,
        reportedMaxHeight: Int?,
    ): Boolean {
        // A size that is already reported as supported is never a candidate, so a probe is never
        // suggested for it.
        if (reportedSupported) return false // codec already reports it as OK → nothing to repro
        // Without a reported ceiling there is nothing to measure the margin against, so a missing
        // width or height max means no candidate.
        val mw = reportedMaxWidth ?: return false
        val mh = reportedMaxHeight ?: return false
        // There is no lower bound: any unsupported size up to max plus margin qualifies. With a
        // 1920x1080 max, 1928x1088 qualifies but 1929x1080 does not.
        return width <= mw + NEAR_PX && height <= mh + NEAR_PX
    }

    data class Decision(
        /** Final allowance: true if reported supported or a candidate's configure probe succeeded. */
        val allowed: Boolean,
        /** True if a `capability_size_candidate` line should be emitted. */
        val candidate: Boolean,
        /** Probe outcome: null = no probe run, true = configure() succeeded, false = it failed. */
        val probed: Boolean?,
    )

    /**
     * @param reportedSupported raw `isSizeSupported(w,h)`.
     * @param candidate         result of [isFalseNegativeCandidate].
     * @param probeEnabled      whether the one-shot configure probe is allowed at all.
     * @param probe             runs codec.configure() for the size; returns true on success.
     *                          Not invoked unless candidate && enabled.
     */
    fun decide(
        reportedSupported: Boolean,
        candidate: Boolean,
        probeEnabled: Boolean,
        probe: () -> Boolean,
    ): Decision = when {
        /**
         * Checked first, so a supported size is allowed even if candidate is set, and the probe
         * never runs.
         */
        reportedSupported -> Decision(allowed = true, candidate = false, probed = null)
        !candidate -> Decision(allowed = false, candidate = false, probed = null)
        /**
         * With probing off, a candidate stays disallowed and is reported with probed = null.
         */
        !probeEnabled -> Decision(allowed = false, candidate = true, probed = null)
        else -> {
            val ok = try { probe() } catch (_: Throwable) { false } // a throwing probe counts as failure
            Decision(allowed = ok, candidate = true, probed = ok)
        }
    }

    /** The `capability_size_candidate` log line. `probed` null → "probeConfigure=not_run". */
    fun candidateLine(
        encoder: String,
        width: Int,
        height: Int,
        maxWidth: Int?,
        maxHeight: Int?,
        probeEnabled: Boolean,
        probed: Boolean?,
    ): String {
        // A probe result prints as "true" or "false". Only "not run" gets a word.
        val probeStr = probed ?: "not_run"
        // wouldAllow mirrors the probe result, so an unprobed candidate reads "unknown" rather
        // than "false".
        val wouldAllow = probed ?: "unknown"
        return "BENCHMARK capability_size_candidate: encoder=$encoder | size=${width}x$height | " +
            "reportedMax=${maxWidth ?: "?"}x${maxHeight ?: "?"} | " +
            "isSizeSupported=false | probeEnabled=$probeEnabled | " +
            "probeConfigure=$probeStr | wouldAllow=$wouldAllow"
    }
}
