package com.example.bluetoothtest

import kotlin.collections.ArrayDeque

/**
 * Outbound call-video pause escalation. After [PAUSE_AFTER_SHEDS] overload
 * drops within one rolling [SHED_WINDOW_NS] it pauses capture and encode
 * instead of shedding frames forever, and allows resume on a bounded
 * exponential backoff.
 *
 * Also tracks the total paused time and the number of pauses for
 * diagnostics: `paused` is true the whole time the encoder is stopped.
 */
class CallVideoPauseGovernor {
    companion object {
        const val PAUSE_AFTER_SHEDS = 3
        const val SHED_WINDOW_NS = 10_000_000_000L
        const val MIN_BACKOFF_NS = 2_000_000_000L
        const val MAX_BACKOFF_NS = 16_000_000_000L
        const val STABLE_AFTER_RESUME_NS = 30_000_000_000L
    }

    private val sheds = ArrayDeque<Long>()
    /**
     * Long.MIN_VALUE marks "not paused", and `paused` is derived from it alone.
     */
    private var pausedSinceNs = Long.MIN_VALUE
    private var resumeNotBeforeNs = Long.MIN_VALUE
    private var lastResumeNs = Long.MIN_VALUE
    private var backoffNs = MIN_BACKOFF_NS
    private var pausedTotalNs = 0L

    /** Number of pauses engaged so far. */
    var pauseEvents: Long = 0
        private set

    val paused: Boolean
        get() = pausedSinceNs != Long.MIN_VALUE

    /** Record one overload drop. Returns true exactly when capture+encode must
     * pause now. */
    fun onShed(nowNs: Long): Boolean {
        if (paused) return false // already stopped; further drops are ignored
        sheds.addLast(nowNs)
        // Only drops more than SHED_WINDOW_NS older than this one are evicted. Drops at 0 s, 4 s
        // and 10 s are all kept, which makes three, so the governor pauses.
        while (sheds.isNotEmpty() && nowNs - sheds.first() > SHED_WINDOW_NS) sheds.removeFirst()
        if (sheds.size < PAUSE_AFTER_SHEDS) return false
        // Drops counted before a pause never count toward the next one.
        sheds.clear()
        // A resume that held < STABLE_AFTER_RESUME_NS doubles the next backoff
        // (short instability backs off harder); otherwise reset to the floor.
        backoffNs = if (lastResumeNs != Long.MIN_VALUE &&
            nowNs - lastResumeNs < STABLE_AFTER_RESUME_NS) {
            (backoffNs * 2).coerceAtMost(MAX_BACKOFF_NS)
        } else MIN_BACKOFF_NS
        pausedSinceNs = nowNs
        // A run of short-lived resumes gives backoffs of 2, 4, 8, 16, 16 s. A first pause, or a
        // resume that held at least 30 s, gives 2 s.
        resumeNotBeforeNs = nowNs + backoffNs
        pauseEvents++
        return true
    }

    /** Resume gate. Resume only when: the backoff elapsed, the queue age is at
     * most HALF the budget, and the peer is not reporting late delivery. */
    fun shouldResume(
        nowNs: Long,
        queueAgeMs: Long,
        budgetMs: Long,
        peerLate: Boolean
    ): Boolean =
        paused && nowNs >= resumeNotBeforeNs && queueAgeMs <= budgetMs / 2 && !peerLate

    fun onResumed(nowNs: Long) {
        if (!paused) return
        // The pause is added to the total before the sentinel is cleared, because the sentinel
        // holds the start time.
        pausedTotalNs += nowNs - pausedSinceNs
        pausedSinceNs = Long.MIN_VALUE
        lastResumeNs = nowNs
    }

    /** Backoff currently in force (diagnostics/status). */
    val currentBackoffMs: Long
        get() = backoffNs / 1_000_000

    /** Total paused time, including a pause still in progress at [nowNs]. */
    fun pausedMs(nowNs: Long): Long =
        (pausedTotalNs + if (paused) nowNs - pausedSinceNs else 0L) / 1_000_000
}
