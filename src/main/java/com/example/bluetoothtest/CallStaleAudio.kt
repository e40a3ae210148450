package com.example.bluetoothtest

/**
 * Receiver-side handling of call audio that arrives late after a stall.
 *
 * An arrival gap of at least [stallMs] starts a catch-up episode. While it
 * lasts, frames later than [LATE_SLACK_MS] whose presentation time is within
 * the gap plus [budgetMs] of the episode's first frame are counted as stale
 * and dropped when [enabled], or only counted when not. The first frame that
 * is on time or past that cap ends the episode, which is logged via [log].
 */
internal class CallStaleAudio(
    private val enabled: Boolean,
    private val budgetMs: Long,
    private val stallMs: Long = STALL_MS,
    private val log: (String) -> Unit = {},
) {
    companion object {
        /** Arrival gap that starts a catch-up episode. */
        const val STALL_MS = 2_000L

        /** Lateness a frame may have and still count as on time. */
        const val LATE_SLACK_MS = 40L
    }

    /** What to do with the frame these timestamps describe. */
    enum class Decision { PLAY, DROP }

    /** Stale frames so far, summed across this stream's episodes. */
    var totalStale = 0L
        private set

    private var stale = 0
    private var firstPtsUs = 0L
    private var firstStalePtsUs = 0L
    private var lastStalePtsUs = 0L
    private var gapMs = 0L
    // MIN_VALUE marks that no frame has arrived yet. The first frame gets gap 0, so it never
    // starts an episode.
    private var lastArrivalMs = Long.MIN_VALUE
    private var maxLateMs = 0L
    private var catchingUp = false

    /** Decide whether to play or drop one frame. */
    fun onAudio(
        arrivalMs: Long,
        presentationTimeUs: Long,
        latenessMs: Long,
    ): Decision {
        val gap = if (lastArrivalMs == Long.MIN_VALUE) 0L else arrivalMs - lastArrivalMs
        lastArrivalMs = arrivalMs
        // A gap exactly equal to stallMs starts an episode.
        if (gap >= stallMs) {
            // A new stall ends the episode being watched.
            if (catchingUp) finish("next_stall", -1L)
            catchingUp = true
            gapMs = gap
            // The cap is measured from this frame, the first one after the gap.
            firstPtsUs = presentationTimeUs
            stale = 0
            maxLateMs = 0L
        }
        if (!catchingUp) return Decision.PLAY

        // Only frames within the stall gap plus the budget count as stale.
        val late = latenessMs > LATE_SLACK_MS
        // The cap is compared in microseconds. For example, gap 2500 ms plus budget 500 ms counts
        // frames under 3,000,000 µs after firstPtsUs.
        val withinCap = presentationTimeUs - firstPtsUs < (gapMs + budgetMs) * 1_000L
        if (late && withinCap) {
            if (stale == 0) firstStalePtsUs = presentationTimeUs
            stale++
            totalStale++
            lastStalePtsUs = presentationTimeUs
            maxLateMs = maxOf(maxLateMs, latenessMs)
            // Observe mode counts the frame as stale but still plays it.
            return if (enabled) Decision.DROP else Decision.PLAY
        }
        // An on-time frame or one past the cap ends the episode.
        finish(if (late) "cap" else "on_time", latenessMs)
        return Decision.PLAY
    }

    /** Report an episode still in progress when its stream ends or the call closes. */
    fun close() {
        if (catchingUp) finish("closed", -1L)
    }

    /**
     * [firstPlayedLateMs] is the lateness of the frame that ended the episode,
     * or -1 when a new stall or [close] ended it.
     */
    private fun finish(
        end: String,
        firstPlayedLateMs: Long,
    ) {
        catchingUp = false
        // With no stale frames the span is 0, since firstStalePtsUs may still hold an earlier
        // episode's value.
        val staleSpanMs = if (stale == 0) 0L else (lastStalePtsUs - firstStalePtsUs) / 1_000L
        log(
            "BENCHMARK call_audio_stale: mode=${if (enabled) "drop" else "observe"} | gapMs=$gapMs | " +
                "budgetMs=$budgetMs | stale=$stale | staleSpanMs=$staleSpanMs | maxLateMs=$maxLateMs | " +
                "end=$end | firstPlayedLateMs=$firstPlayedLateMs",
        )
    }
}
