package com.example.bluetoothtest

/**
 * Memory the seek caller keeps between seeks, keyed by prefixes:
 *
 *  - [reachedBy]: which hop let the contact through, per epoch.
 *  - [noRoute]: hops that answered with no route for this (selector, budget); not re-asked within
 *    [NO_ROUTE_MS].
 *  - [backoff]: consecutive seek failures → exponential attempt backoff (30 s, doubling, cap 2 min).
 *
 * The clock is a constructor argument.
 */
class RelaySeekCallerMemory(private val clock: () -> Long) {

    /**
     * Per contact, the epoch it was reached in and the hop prefix. A newer epoch overwrites the
     * older one.
     */
    private val reachedBy = HashMap<String, Pair<Long, String>>()
    private val noRoute = HashMap<String, Long>()
    private val backoff = HashMap<String, Pair<Long, Long>>() // until, delay

    @Synchronized
    fun rememberReached(contact: String, epoch: Long, hop: ByteArray) {
        reachedBy[contact] = epoch to prefixHex(hop)
    }

    /** Hop for a seek — only when the epoch key is still valid. */
    @Synchronized
    fun reachedBy(contact: String, epoch: Long): String? {
        val entry = reachedBy[contact] ?: return null
        // A stale epoch returns null but leaves the entry in place until the contact is reached
        // again.
        return if (entry.first == epoch) entry.second else null
    }

    @Synchronized
    fun rememberNoRoute(hop: ByteArray, selector: ByteArray, budget: Int) {
        noRoute[both(hop, selector, budget)] = clock()
    }

    @Synchronized
    fun recentlyNoRoute(hop: ByteArray, selector: ByteArray, budget: Int): Boolean {
        val now = clock()
        // Expired entries are pruned only here. rememberNoRoute never prunes, so the map grows
        // until the next query.
        noRoute.entries.removeAll { now - it.value >= NO_ROUTE_MS }
        return both(hop, selector, budget) in noRoute
    }

    @Synchronized
    fun failed(contact: String) {
        val now = clock()
        val previous = backoff[contact]?.second ?: 0L
        // Each failure doubles the previous delay: 30 s, 60 s, 120 s, then 120 s for every later
        // failure until reset.
        val delay = if (previous == 0L) BACKOFF_FIRST_MS else (previous * 2).coerceAtMost(BACKOFF_MAX_MS)
        backoff[contact] = (now + delay) to delay
    }

    @Synchronized
    fun reset(contact: String) {
        backoff.remove(contact)
    }

    /** 0 if there is no backoff. [disabled] = measurement mode "no backoff". */
    @Synchronized
    fun backoffMs(contact: String, disabled: Boolean = RelaySeekFeature.noBackoff): Long {
        if (disabled) return 0
        val entry = backoff[contact] ?: return 0
        // Past the deadline this returns 0, but the entry stays. The next failure therefore still
        // doubles from the last delay rather than restarting at 30 s.
        return (entry.first - clock()).coerceAtLeast(0L)
    }

    private fun both(hop: ByteArray, selector: ByteArray, budget: Int) =
        "${prefixHex(hop)}/${prefixHex(selector)}/$budget"

    companion object {
        const val BACKOFF_FIRST_MS = 30_000L
        const val BACKOFF_MAX_MS = 120_000L
        const val NO_ROUTE_MS = 60_000L
    }
}
