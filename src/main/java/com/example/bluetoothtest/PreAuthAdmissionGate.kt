package com.example.bluetoothtest

/**
 * Bounds how many connection attempts may start pre-authentication in each rolling window.
 * Recovery candidates always pass; the others are ordered so that keys with a recent pre-auth
 * failure come last, then by first sighting, and share the window's remaining allowance. While
 * [enabled] is false every candidate is chosen and nothing is recorded.
 *
 * Every entry point is synchronized.
 */
class PreAuthAdmissionGate(
    private val enabled: () -> Boolean = { DebugTunables.viewerAdmissionBounds },
) {
    // Splits a selection into candidates to connect now and those held back; recovery candidates
    // are always in the chosen list.
    class Selection<P>(val chosen: List<P>, val deferred: List<P>)

    private val firstSeen = BoundedExpiringMap<Long>(MAX_TRACKED)
    private val failures = BoundedExpiringMap<Unit>(MAX_TRACKED)
    private val attempts = ArrayDeque<Long>()

    val trackedKeys: Int
        // A key that is in both maps is counted twice.
        @Synchronized get() = firstSeen.size + failures.size

    /** Attempts still allowed in the window ending at [nowNs]. */
    @Synchronized
    fun allowance(nowNs: Long, fanOut: Int): Int {
        // An attempt counts for exactly WINDOW_NS; one made at 0 s is dropped at 10 s.
        while (attempts.isNotEmpty() && nowNs - attempts.first() >= WINDOW_NS) attempts.removeFirst()
        // With fanOut 2 the cap is 4, so one recorded attempt leaves 3.
        return (attemptsPerWindow(fanOut) - attempts.size).coerceAtLeast(0)
    }

    /**
     * Splits candidates into those to connect now and those deferred. Recovery candidates always
     * go through; the rest are ordered by recent failure, then by first sighting, and take the
     * window's remaining allowance.
     */
    @Synchronized
    fun <P> select(
        candidates: List<P>,
        keyOf: (P) -> String,
        isRecovery: (P) -> Boolean,
        fanOut: Int,
        nowNs: Long,
    ): Selection<P> {
        // While disabled, no sighting is recorded either.
        if (!enabled()) return Selection(candidates, emptyList())
        for (c in candidates) {
            val key = keyOf(c)
            // Keeps the earliest sighting but pushes its expiry 30 s past each time the key is
            // seen.
            firstSeen.put(key, firstSeen.peek(key) ?: nowNs, nowNs + SEEN_TTL_NS, nowNs)
        }
        failures.sweep(nowNs)
        // The sort is stable: recovery first, then unpenalized keys, then the earliest sighting.
        val ordered = candidates.sortedWith(
            compareBy<P> { !isRecovery(it) }
                .thenBy { failures.get(keyOf(it), nowNs) != null }
                .thenBy { firstSeen.peek(keyOf(it)) ?: nowNs },
        )
        // Selecting spends nothing; only noteAttempt uses up the allowance.
        var tokens = allowance(nowNs, fanOut)
        val chosen = ArrayList<P>()
        val deferred = ArrayList<P>()
        for (c in ordered) {
            when {
                // Recovery candidates never use up tokens.
                isRecovery(c) -> chosen += c
                tokens > 0 -> {
                    chosen += c
                    tokens--
                }
                else -> deferred += c
            }
        }
        return Selection(chosen, deferred)
    }

    /** Record a connection that will spend pre-authentication work. */
    @Synchronized
    fun noteAttempt(key: String, nowNs: Long) {
        if (!enabled()) return
        attempts.addLast(nowNs)
    }

    /** Lowers [key]'s priority for [FAILURE_PENALTY_NS] after a failure before pre-authentication completes. */
    @Synchronized
    fun onPreAuthFailure(key: String, nowNs: Long) {
        if (!enabled()) return
        failures.put(key, Unit, FAILURE_PENALTY_NS + nowNs, nowNs)
    }

    @Synchronized
    fun clear() {
        firstSeen.clear()
        failures.clear()
        attempts.clear()
    }

    companion object {
        /** Connection attempts allowed in each rolling window. */
        fun attemptsPerWindow(fanOut: Int): Int = maxOf(MIN_ATTEMPTS_PER_WINDOW, fanOut)

        /** How long a first sighting is kept after the key was last among the candidates. */
        const val SEEN_TTL_NS = 30_000_000_000L

        /** How long a pre-auth failure lowers a key's priority. */
        const val FAILURE_PENALTY_NS = 10_000_000_000L

        /** Entry cap for each tracking map. */
        const val MAX_TRACKED = 512

        /** Lower bound of [attemptsPerWindow]. */
        const val MIN_ATTEMPTS_PER_WINDOW = 4

        /** Length of the rolling attempt window. */
        const val WINDOW_NS = 10_000_000_000L
    }
}
