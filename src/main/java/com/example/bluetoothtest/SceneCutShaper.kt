package com.example.bluetoothtest

/**
 * Scene-cut bitrate shaping: when a detected cut to a more detailed picture is
 * expected to exceed the link's per-cut budget, the bitrate target is lowered
 * for that cut so its frame fits.
 *
 * Cost model: after each shaped cut its actual output size feeds an EMA
 * ([cutFrames], in average frames) that the next cut's plan budgets against;
 * when the expected cut fits the link, no shaping happens.
 *
 * Pure and Android-free so the plan logic is JVM-testable.
 */
class SceneCutShaper(
    val mode: SceneCutShapingMode,
    private val cooldownNs: Long = COOLDOWN_NS,
    initialCutFrames: Double = INITIAL_CUT_FRAMES,
) {
    /** A shaping decision: the lowered bitrate [shapedBps] for the cut, whether to
     *  also request a sync frame, and the budget and expected cut sizes in bytes. */
    data class Plan(val shapedBps: Int, val requestSync: Boolean, val budgetBytes: Long, val expectedBytes: Long)

    /**
     * Cut size in average frames at the shaped rate, clamped to [MIN_CUT_FRAMES, MAX_CUT_FRAMES]
     * after each update.
     */
    var cutFrames: Double = initialCutFrames
        private set
    /**
     * Long.MIN_VALUE means no shaped cut is pending; [pending] reads only this field.
     */
    var pendingPtsUs: Long = Long.MIN_VALUE
        private set
    private var pendingShapedBps: Int = 0
    private var pendingSinceNs: Long = Long.MIN_VALUE
    private var lastShapeNs: Long = Long.MIN_VALUE

    var shapedCuts: Int = 0
        private set

    /** Why the most recent [plan] returned null. Only valid when plan returned null. */
    var skipReason: String? = null
        private set

    /** Consume one shaping opportunity (each call is a detected scene cut).
     *  Returns null when shaping declines; the reason is [skipReason]. */
    fun plan(
        ptsUs: Long,
        nowNs: Long,
        cut: SceneCutResult,
        lastQIdx: Int?,
        linkKbps: Int,
        targetBps: Int,
        fps: Int,
    ): Plan? {
        // Cleared first so a returned Plan never leaves a reason from an earlier call.
        skipReason = null
        if (mode == SceneCutShapingMode.OFF) return skip("experiment off")
        if (!cut.cut) return skip("no cut")
        if (!cut.detailRise) return skip("cut to a simpler picture")
        if (pending) return skip("previous cut still encoding")
        // Only shaped cuts start the cooldown; until the first one, the sentinel skips this check.
        if (lastShapeNs != Long.MIN_VALUE && nowNs - lastShapeNs < cooldownNs) return skip("cooldown")
        // Already near the quantizer ceiling: shaping cannot make the cut much smaller.
        if (lastQIdx != null && lastQIdx >= HIGH_Q_IDX) return skip("quantizer already high ($lastQIdx)")
        if (targetBps <= 0 || fps <= 0) return skip("no target")
        val budget = cutBudgetBytes(linkKbps, targetBps)
        // Example: 4,000,000 bps at 30 fps gives about 16,667 bytes per frame; 20 cut frames
        // expect about 333,333 bytes against a 62,500-byte budget.
        val baseFrame = targetBps / 8.0 / fps
        val expected = cutFrames * baseFrame
        if (expected <= budget) return skip("expected cut fits the link")
        // With the example above this gives about 0.1875, so the shaped rate is 750,000 bps; never
        // below 10% of the target.
        val fraction = (budget.toDouble() / expected).coerceIn(MIN_FRACTION, 1.0)
        val shaped = (targetBps * fraction).toInt().coerceAtLeast(1)
        pendingPtsUs = ptsUs
        pendingShapedBps = shaped
        pendingSinceNs = nowNs
        lastShapeNs = nowNs
        // Pending state and cooldown are set only when a Plan is returned.
        shapedCuts++
        return Plan(
            shapedBps = shaped,
            requestSync = mode == SceneCutShapingMode.SYNC,
            budgetBytes = budget,
            expectedBytes = expected.toLong(),
        )
    }

    private fun skip(reason: String): Plan? {
        skipReason = reason
        return null
    }

    /**
     * Called for every encoded frame. Returns true when the pending shaped cut
     * has been reached (the frame's PTS is at or past it); the pending state is
     * then cleared.
     */
    fun onEncoded(ptsUs: Long, bytes: Int, fps: Int): Boolean {
        // Frames before the cut are ignored; a frame past it ends the pending state without
        // learning.
        if (!pending || ptsUs < pendingPtsUs) return false
        // Learn only from the cut frame itself, measured against the rate it was shaped to.
        if (ptsUs == pendingPtsUs && pendingShapedBps > 0 && fps > 0) {
            // Express the cut's size in average frames at the shaped rate and feed the EMA.
            val shapedFrame = pendingShapedBps / 8.0 / fps
            val observed = bytes.toDouble() / shapedFrame
            // With rate 0.5, an estimate of 20 and an observed 40 average frames gives 30.
            cutFrames = (cutFrames * (1.0 - LEARNING_RATE) + observed * LEARNING_RATE)
                .coerceIn(MIN_CUT_FRAMES, MAX_CUT_FRAMES)
        }
        clear()
        return true
    }

    /** Drop the pending shaped cut without learning from it. */
    fun cancel() {
        clear()
    }

    /**
     * Watchdog for a shaped cut whose frame never arrived.
     *
     * @param timeoutNs time allowed since the plan was made
     * @return true when the pending shape was just cleared
     */
    fun timedOut(nowNs: Long, timeoutNs: Long = RESTORE_TIMEOUT_NS): Boolean {
        // Measured from when the plan was made, not from the cut's PTS.
        if (!pending || nowNs - pendingSinceNs < timeoutNs) return false
        clear()
        return true
    }

    val pending: Boolean get() = pendingPtsUs != Long.MIN_VALUE

    private fun clear() {
        pendingPtsUs = Long.MIN_VALUE
        pendingShapedBps = 0
        pendingSinceNs = Long.MIN_VALUE
    }

    companion object {
        /**
         * Bytes one cut frame may cost: the link rate (or the target rate when the
         * link rate is unknown) over [CUT_AIRTIME_MS].
         */
        fun cutBudgetBytes(linkKbps: Int, targetBps: Int): Long {
            // Integer division: a target below 1000 bps yields a zero budget.
            val kbps = if (linkKbps > 0) linkKbps else targetBps / 1000
            // Long math keeps large rates from overflowing; 2000 kbps gives 250,000 bytes/s times
            // 0.25 s = 62,500 bytes.
            return kbps * 1000L / 8 * CUT_AIRTIME_MS / 1000
        }

        /** Time allowed for a pending shaped cut's frame before the shape is dropped. */
        const val RESTORE_TIMEOUT_NS = 1_000_000_000L

        /** Minimum interval between shaped cuts. */
        const val COOLDOWN_NS = 2_000_000_000L

        /** Quantizer index at or above which shaping is skipped. */
        const val HIGH_Q_IDX = 200

        /** Initial cut-size estimate, in average frames at the target rate. */
        const val INITIAL_CUT_FRAMES = 20.0

        const val MAX_CUT_FRAMES = 400.0

        const val MIN_CUT_FRAMES = 2.0

        /** Link airtime one cut frame may take. */
        const val CUT_AIRTIME_MS = 250L
        const val MIN_FRACTION = 0.1
        const val LEARNING_RATE = 0.5
    }
}
