package com.example.bluetoothtest

/**
 * Marks a peer key for [MARK_MS] after [THRESHOLD] failed connection establishments
 * within [WINDOW_MS]; the mark expires on its own. A mark expiring never proves
 * success; only [onSuccess] clears the accumulated history.
 */
class EstablishmentFailureTracker(
    private val threshold: Int = THRESHOLD,
    private val windowMs: Long = WINDOW_MS,
    private val markMs: Long = MARK_MS
) {
    private val failures = HashMap<String, MutableList<Long>>()
    private val marks = HashMap<String, Long>() // key -> markedUntilMs
    private val levels = HashMap<String, Int>() // key -> decaying marks so far

    /**
     * Records a failed establishment. Returns true only when this failure put the peer
     * newly under a mark.
     *
     * When [decaying] is set, repeated marks back off 30s -> 60s -> 120s -> 300s
     * (see [decayingMarkMs]) rather than staying at a flat [markMs]. [onSuccess]
     * resets the escalation.
     */
    @Synchronized
    fun onFailure(key: String, nowMs: Long, decaying: Boolean = false): Boolean {
        val recent = failures.getOrPut(key) { mutableListOf() }
        // Drops failures at or beyond the window and any stamped after nowMs. With a 120000 ms
        // window, a failure at 0 no longer counts at 120000.
        recent.removeAll { nowMs - it !in 0..<windowMs }
        recent += nowMs
        // While marked, failures still pile up but never extend or replace the running mark.
        // isMarked also drops a mark once it has expired.
        if (recent.size >= threshold && !isMarked(key, nowMs)) {
            val level = levels[key] ?: 0
            // Non-decaying marks bump the level too, so after two flat marks a decaying mark
            // starts at level 2, which is 120000 ms.
            marks[key] = nowMs + if (decaying) decayingMarkMs(level) else markMs
            levels[key] = level + 1
            // Cleared so the next mark needs a fresh threshold of failures after this one.
            recent.clear()
            return true
        }
        return false
    }

    /** True while the mark is still running; an expired mark is dropped. */
    @Synchronized
    fun isMarked(key: String, nowMs: Long): Boolean {
        val until = marks[key] ?: return false
        return if (nowMs >= until) {
            marks.remove(key)
            false
        } else {
            true
        }
    }

    /** Milliseconds left on the mark, or 0 when not marked. */
    @Synchronized
    fun remainingMs(key: String, nowMs: Long): Long = marks[key]?.let { (it - nowMs).coerceAtLeast(0) } ?: 0

    /**
     * Records repeated stalls on an already-connected session. [stallThreshold] or
     * more stalls inside [stallWindowMs] mark the endpoint with backoff:
     * 30s -> 60s -> 120s -> 300s, repeating the final value. Callers reset the
     * escalation by [onSuccess].
     */
    @Synchronized
    fun onStall(
        key: String,
        nowMs: Long,
        stallThreshold: Int = STALL_THRESHOLD,
        stallWindowMs: Long = STALL_WINDOW_MS
    ): Boolean {
        val recent = stalls.getOrPut(key) { mutableListOf() }
        recent.removeAll { nowMs - it !in 0..<stallWindowMs }
        recent += nowMs
        // Stall marks share the marks map with failure marks, so a running mark of either kind
        // stops the other from marking.
        if (recent.size >= stallThreshold && !isMarked(key, nowMs)) {
            val level = stallLevels[key] ?: 0
            // Levels past the last index repeat 300000 ms, so the fifth and later stall marks each
            // last 300000 ms.
            marks[key] = nowMs + STALL_MARKS_MS[level.coerceIn(0, STALL_MARKS_MS.lastIndex)]
            stallLevels[key] = level + 1
            recent.clear()
            return true
        }
        return false
    }

    /** A connection established: clear accumulated failures, stalls, marks and backoff. */
    @Synchronized
    fun onSuccess(key: String) {
        // Failure and stall history are both wiped here, so one success resets both escalations at
        // once.
        failures.remove(key)
        marks.remove(key)
        levels.remove(key)
        stalls.remove(key)
        stallLevels.remove(key)
    }

    private val stalls = HashMap<String, MutableList<Long>>()
    private val stallLevels = HashMap<String, Int>()

    companion object {
        // With these defaults, 2 failures within 120000 ms give a 300000 ms mark.
        const val THRESHOLD = 2
        const val WINDOW_MS = 2 * 60_000L
        const val MARK_MS = 5 * 60_000L
        val STALL_MARKS_MS = longArrayOf(30_000L, 60_000L, 120_000L, 300_000L)
        private val DECAYING_MARKS_MS = longArrayOf(30_000L, 60_000L, 120_000L, 300_000L)

        /**
         * Decaying-mark duration for the given level, repeating the last value.
         * Non-decaying failures use a flat [MARK_MS] instead.
         */
        fun decayingMarkMs(level: Int): Long = DECAYING_MARKS_MS[level.coerceIn(0, DECAYING_MARKS_MS.lastIndex)]
        const val STALL_THRESHOLD = 3
        const val STALL_WINDOW_MS = 2 * 60_000L
    }
}
