package com.example.bluetoothtest

import java.util.Locale

/**
 * Measures how long a call's first shown frames stay black. The first shown frame opens a watch;
 * later samples keep it open until a non-black sample marks [CallJoinStage.FIRST_NONBLACK_SHOWN]
 * as reached, or the deadline passes and it is marked as not reached.
 */
class FirstNonBlackWatch(
    private val timeline: CallJoinTimeline,
    private val clockMs: () -> Long,
    private val boundMs: Long = BOUND_MS
) {
    private var active = false
    private var deadlineMs = 0L
    /** Samples taken since the watch opened. */
    private var samples = 0
    private var shownAtMs = 0L

    /** A new session must not inherit the previous call's watch. */
    @Synchronized
    fun reset() {
        active = false
    }

    /**
     * Call site for the first shown frame. [luma] is null when the frame could not be read back.
     * @return true when the watch stays open and should be sampled again
     */
    @Synchronized
    fun onFirstShown(luma: Double?): Boolean {
        // Any earlier watch is dropped without a mark. Nothing opens if the stage is no longer
        // pending.
        active = false
        if (!timeline.pending(CallJoinStage.FIRST_NONBLACK_SHOWN)) return false
        val now = clockMs()
        shownAtMs = now
        // The deadline counts from ACCEPT when the timeline has it, otherwise from now.
        val acceptAt = timeline.atMs(CallJoinStage.ACCEPT)
        // If ACCEPT lies more than boundMs back, the deadline has already passed. A black first
        // sample then closes the watch with reason=bound.
        val deadline = acceptAt ?: now
        deadlineMs = deadline + boundMs
        samples = 0
        active = true
        return sample(luma, now)
    }

    /**
     * A later sample of the shown picture.
     * @return true when another sample should be scheduled (the watch is still open)
     */
    @Synchronized
    fun onSample(luma: Double?): Boolean {
        // Once the watch is closed, callers get false and stop scheduling samples.
        if (!active) return false
        return sample(luma, clockMs())
    }

    /** The session ended while the watch was still open: marks the stage as not reached. */
    @Synchronized
    fun finish(reason: String) {
        // After any mark the watch is inactive, so the stage is marked at most once per watch.
        if (!active) return
        active = false
        timeline.mark(
            CallJoinStage.FIRST_NONBLACK_SHOWN,
            "black=true | reached=false | reason=$reason | samples=$samples"
        )
    }

    private fun sample(luma: Double?, now: Long): Boolean {
        samples++
        // A missing reading counts as black but is reported as unknown.
        val black = luma == null || CallJoinStages.black(luma)
        val reading = if (luma == null) "black=unknown"
            else "black=$black | meanLuma=${"%.1f".format(Locale.US, luma)}"
        // Non-black is checked before the deadline, so a non-black sample at or past the deadline
        // still counts as reached=true.
        if (!black) {
            active = false
            timeline.mark(
                CallJoinStage.FIRST_NONBLACK_SHOWN,
                "$reading | reached=true | samples=$samples | sinceFirstShownMs=${now - shownAtMs}"
            )
            return false
        }
        if (now >= deadlineMs) {
            active = false
            timeline.mark(
                CallJoinStage.FIRST_NONBLACK_SHOWN,
                "$reading | reached=false | reason=bound | samples=$samples" +
                    " | sinceFirstShownMs=${now - shownAtMs}"
            )
            return false
        }
        return true
    }

    companion object {
        /** Interval between samples. */
        const val SAMPLE_INTERVAL_MS = 200L
        /** Time after ACCEPT (or after the first shown frame, without one) to wait for a
         *  non-black picture. */
        const val BOUND_MS = 15_000L
    }
}
