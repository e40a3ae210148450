package com.example.bluetoothtest

/**
 * Decides whether the stream should be layered (base layer only).
 *
 * It turns layering on at the first tight sample (thinned frames, a late child,
 * a backlog of at least 400 ms without large-frame grace, no known link rate, or
 * offered load above the link rate) and turns it off only after no tight sample
 * has been seen for [RELAXED_HOLD_NS].
 *
 * When a prior link rate is known and the initial offered load fits within it,
 * the policy starts unlayered and already past the hold; otherwise it starts layered.
 *
 * @param nanoTime injectable monotonic clock for tests
 */
internal class LayeringPolicy(
    /** Link rate measured earlier for this kind of session; null = no prior. */
    private val priorLinkKbps: Int? = null,
    /** The session's starting offered load. */
    initialOfferedKbps: Int = 0,
    private val nanoTime: () -> Long = System::nanoTime,
) {
    var layered = false
        private set
    private var lastTightNs = 0L

    init {
        // Example: prior 5000 kbps with initial 4000 kbps seeds an unlayered start; no prior
        // always starts layered.
        val seeded = priorLinkKbps != null &&
            initialOfferedKbps <= priorLinkKbps * TIGHT_LOAD_FRACTION
        layered = !seeded
        val now = nanoTime()
        // A seeded start is treated as already relaxed for the whole hold.
        lastTightNs = if (seeded) now - RELAXED_HOLD_NS else now
    }

    /** Feed one observation; returns true (layer), false (unlayer) or null (no change). */
    @Synchronized
    fun onSample(sample: LinkRateSample): Boolean? {
        val now = nanoTime()
        val offeredKbps = if (sample.windowNs > 0) {
            // Bytes to kbps: 125,000 bytes over 1,000,000,000 ns gives 125000*8*1e6/1e9 = 1000
            // kbps.
            sample.offeredBytes * 8 * 1_000_000 / sample.windowNs
        } else {
            // A zero or negative window counts as no offered load.
            0L
        }
        // An unknown link rate (0) counts as tight.
        val tight = sample.thinnedFrames > 0L ||
            sample.childLate ||
            (sample.backlogAgeMs >= 400 && !sample.largeFrameGrace) ||
            linkKbps(sample) <= 0 ||
            offeredKbps > linkKbps(sample) * TIGHT_LOAD_FRACTION
        if (tight) lastTightNs = now
        // Stay layered until the link has been relaxed for the whole hold.
        val next = tight || now - lastTightNs < RELAXED_HOLD_NS
        // Null means no transition, so callers act only on changes.
        if (next == layered) return null
        layered = next
        return next
    }

    private fun linkKbps(sample: LinkRateSample): Int =
        maxOf(sample.measuredLinkKbps, priorLinkKbps ?: 0)

    companion object {
        /** How long no tight sample must be seen before layering is dropped. */
        const val RELAXED_HOLD_NS = 20_000_000_000L

        // At 1.0, load is tight only once it exceeds the full link rate.
        const val TIGHT_LOAD_FRACTION = 1.0
    }
}
