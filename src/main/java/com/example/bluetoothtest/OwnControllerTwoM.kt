package com.example.bluetoothtest

/** Sticky 2M marker for own-controlled hardware after repeated stalls. */
object OwnControllerTwoM {
    const val MARK_KEY = "own2m2.mark"
    const val PREFIX = "own2m2."
    const val STALLS_TO_MARK = 2       // how many stalls within the window set the mark
    const val SUCCESSES_TO_CLEAR = 2   // how many successes within the window remove the mark
    /**
     * 24 h = 86,400,000 ms.
     */
    const val STALL_WINDOW_MS = 24 * 60 * 60 * 1000L

    /** Key → epoch-ms storage for the mark and its counters. */
    interface Store {
        fun get(key: String): Long?
        fun put(key: String, value: Long)
        fun remove(keys: Collection<String>)
    }

    /**
     * stalls is the in-window count, or n when an existing mark was only refreshed.
     */
    data class StallResult(val stalls: Int, val marked: Boolean, val refreshed: Boolean)

    enum class SuccessResult { NOT_MARKED, COUNTING, CLEARED }

    /** True for an LE dial with idle hop and 2M setup PHY, with no split, callback-armed PHY or static split in effect. */
    fun symmetricTwoMSetup(
        setupPhy: BlePhyPreference,
        le: Boolean,
        idleHop: Boolean,
        splitApplied: Boolean,
        blePhyArm: Boolean,
        staticSplit: Boolean,
    ): Boolean = le && idleHop &&
        setupPhy == BlePhyPreference.TWO_M &&
        !splitApplied && !blePhyArm && !staticSplit

    /**
     * A missing mark is read as timestamp 0.
     */
    fun marked(store: Store, nowMs: Long, ttlMs: Long): Boolean =
        AdaptivePhyMemory.fresh(store.get(MARK_KEY) ?: 0L, nowMs, ttlMs)

    /** Records a stall; enough stalls within the window set the mark. */
    fun recordStall(
        store: Store,
        nowMs: Long,
        ttlMs: Long,
        n: Int = STALLS_TO_MARK,
        windowMs: Long = STALL_WINDOW_MS,
    ): StallResult {
        // A stall resets the success counter.
        store.remove(okKeys(SUCCESSES_TO_CLEAR))
        if (marked(store, nowMs, ttlMs)) {
            // Already marked: refresh TTL instead of incrementing the counter.
            store.put(MARK_KEY, nowMs)
            return StallResult(n, marked = true, refreshed = true)
        }
        // Keep only fresh stalls within the window, then add the current one.
        val kept = chained(store, stallKeys(n), nowMs, windowMs) + nowMs
        // Cleared before either branch, so once the mark is set no stall timestamps remain.
        store.remove(stallKeys(n))
        if (kept.size >= n) {
            store.put(MARK_KEY, nowMs)
            return StallResult(kept.size, marked = true, refreshed = false)
        }
        // Store the updated stall-list.
        kept.forEachIndexed { index, ts -> store.put(stallKeys(n)[index], ts) }
        return StallResult(kept.size, marked = false, refreshed = false)
    }

    fun recordSuccess(
        store: Store,
        nowMs: Long,
        ttlMs: Long,
        n: Int = SUCCESSES_TO_CLEAR,
        windowMs: Long = STALL_WINDOW_MS,
    ): SuccessResult {
        // A success resets the stall counter.
        store.remove(stallKeys(STALLS_TO_MARK))
        // A success while unmarked discards any partial success count.
        if (!marked(store, nowMs, ttlMs)) {
            store.remove(okKeys(n))
            return SuccessResult.NOT_MARKED
        }
        val kept = chained(store, okKeys(n), nowMs, windowMs) + nowMs
        // Removing before the branch means clearing the mark also leaves no success timestamps.
        store.remove(okKeys(n))
        if (kept.size >= n) {
            store.remove(listOf(MARK_KEY))
            return SuccessResult.CLEARED
        }
        kept.forEachIndexed { index, ts -> store.put(okKeys(n)[index], ts) }
        return SuccessResult.COUNTING
    }

    fun clear(store: Store) {
        store.remove(listOf(MARK_KEY) + stallKeys(STALLS_TO_MARK) + okKeys(SUCCESSES_TO_CLEAR))
    }

    /**
     * Only n - 1 slots are kept because the current event is added in memory before comparing with
     * n.
     */
    private fun stallKeys(n: Int) = (0 until (n - 1)).map { "${PREFIX}stall.$it" }
    private fun okKeys(n: Int) = (0 until (n - 1)).map { "${PREFIX}ok.$it" }

    /** Timestamps stored under [keys] that are still within the window, oldest first. */
    private fun chained(store: Store, keys: List<String>, nowMs: Long, windowMs: Long): List<Long> {
        // Missing keys are skipped. Sorting puts the oldest timestamp at index 0.
        val timestamps = keys.mapNotNull(store::get)
        return timestamps.filter { AdaptivePhyMemory.fresh(it, nowMs, windowMs) }.sorted()
    }
}
