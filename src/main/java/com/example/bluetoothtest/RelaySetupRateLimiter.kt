package com.example.bluetoothtest

/**
 * Sliding-window admission limiter for relay setups.
 *
 * Two ceilings are applied to each setup attempt:
 *   - an **overall** cap across all parents inside one time window; and
 *   - a **per-parent** cap for that attempt's parent ID inside the window.
 *
 * Timestamps at least `windowMs` old are dropped before counting, and the
 * attempt is admitted only if both counts are under their cap. State is purely
 * chronological timestamps from the injected clock, so the limiter can be
 * driven with a fake clock.
 *
 * [tryAdmit] is `@Synchronized` on the instance so the check-and-record is atomic
 * even when multiple threads call it concurrently.
 */
class RelaySetupRateLimiter(
    private val clock: () -> Long,
    private val perParent: Int = 3,
    private val overall: Int = 10,
    private val windowMs: Long = 60_000L
) {
    /**
     * Timestamps are appended in call order and trimmed from the front, so each deque stays oldest
     * first as long as the clock does not go backwards.
     */
    private val byParent = HashMap<String, ArrayDeque<Long>>()
    private val all = ArrayDeque<Long>()

    // Number of distinct parent IDs currently tracked.
    @get:Synchronized
    val trackedParents: Int get() = byParent.size

    /**
     * Record one setup attempt for [parentId] and return true if admitted.
     *
     * Returns false without recording if either the overall or this parent's
     * window capacity is exhausted.
     */
    @Synchronized
    fun tryAdmit(parentId: String): Boolean {
        val now = clock()
        trim(all, now)
        // The entry is created before the quota check, so a rejected attempt still adds a tracked
        // parent; the cap below bounds that growth.
        val own = byParent.getOrPut(parentId) { ArrayDeque() }
        trim(own, now)

        // Bound memory as well as enforce quota: whenever the map exceeds the
        // cap, drop other parents with no timestamps left in the window; if
        // still over, evict the least-recently-active other parents (those whose
        // newest timestamp is oldest). An evicted parent may reappear and is
        // simply re-admitted fresh.
        if (byParent.size > RelaySetupRateLimiter.MAX_TRACKED_PARENTS) {
            for (deque in byParent.values) trim(deque, now)
            // The current parent is always kept so that `own` is still the deque stored in the
            // map.
            byParent.entries.removeAll { it.value.isEmpty() && it.key != parentId }
            while (byParent.size > RelaySetupRateLimiter.MAX_TRACKED_PARENTS) {
                // A parent with an empty deque ranks as 0 and goes first; break once only the
                // current parent is left.
                val oldest = byParent.entries
                    .filter { it.key != parentId }
                    .minByOrNull { it.value.lastOrNull() ?: 0L } ?: break
                byParent.remove(oldest.key)
            }
        }

        // Rejected attempts record nothing, so retrying does not push the window forward.
        if (all.size >= overall || own.size >= perParent) return false

        all.addLast(now)
        own.addLast(now)
        return true
    }

    private fun trim(queue: ArrayDeque<Long>, now: Long) {
        // An entry exactly windowMs old counts as expired: with 60_000, a stamp at 1_000 is
        // dropped at 61_000.
        while (queue.isNotEmpty() && now - queue.first() >= windowMs) {
            queue.removeFirst()
        }
    }

    private companion object {
        // Maximum number of distinct parent IDs tracked at once.
        const val MAX_TRACKED_PARENTS = 64
    }
}
