package com.example.bluetoothtest

import android.os.SystemClock

/**
 * Tracks scan starts against a rolling start budget and tells callers how long
 * to wait when the budget is full.
 *
 * Reservations are persisted through an attached [ScanStartStore] when one is
 * present; persistence failures are ignored.
 *
 * Shared process-wide via [shared].
 */
class ScanStartGate(
    private val clock: () -> Long = SystemClock::elapsedRealtime,
) {
    /** Recorded start times, oldest first. */
    private val starts = ArrayDeque<Long>()

    private var store: ScanStartStore? = null

    /** Time at which a rejected reservation may succeed; 0 when not deferred. */
    @Volatile
    var deferredUntilMs: Long = 0L
        private set

    /** Loaded history is clipped to valid monotonic time and the in-memory tail. */
    @Synchronized
    fun attach(store: ScanStartStore) {
        // Only the first store is kept; later attach calls are ignored.
        if (this.store != null) return
        this.store = store
        val now = clock()
        val persisted = runCatching { store.load() }
            .getOrDefault(emptyList())
            .filter { it in 0..now }
        // Dedup drops starts held both in memory and in the store. Sorting restores the
        // oldest-first order that reserve relies on.
        val merged = (persisted + starts)
            .distinct()
            .sorted()
            .takeLast(MAX_TRACKED)
        starts.clear()
        starts.addAll(merged)
    }

    /** Record one start if the budget allows. Returns how long the caller must wait. */
    fun reserve(budget: LeScanStartBudget?): Long = synchronized(this) {
        if (budget == null) return@synchronized 0L
        val now = clock()
        // Pruning only the head is correct because starts stays in ascending order.
        while (starts.isNotEmpty() && now - starts.first() >= budget.windowMs) starts.removeFirst()
        if (starts.size >= budget.maxStarts) {
            // Wait until the oldest start leaves the window, plus the margin. Example: window
            // 30000, oldest at 1000, now 20000 gives 11000 + 250 = 11250.
            val wait = (starts.first() + budget.windowMs - now).coerceAtLeast(0L) +
                ScanStartGate.SCAN_QUOTA_MARGIN_MS
            deferredUntilMs = now + wait
            wait
        } else {
            starts.addLast(now)
            deferredUntilMs = 0L
            // A failed save is dropped, but the in-memory reservation still counts.
            store?.let { s -> runCatching { s.save(starts.toList()) } }
            0L
        }
    }

    /** Reserve a slot only when one is immediately available. */
    @Synchronized
    fun tryReserve(budget: LeScanStartBudget?): Boolean =
        budget?.let {
            // Checking used first means a full budget returns false without setting
            // deferredUntilMs.
            used(it) < it.maxStarts && reserve(it) == 0L
        } ?: true

    /** Side-effect-free availability probe. */
    @Synchronized
    fun available(budget: LeScanStartBudget?): Boolean =
        budget == null || used(budget) < budget.maxStarts

    /** Starts recorded inside the current window. */
    @Synchronized
    fun used(budget: LeScanStartBudget?): Int {
        if (budget == null) return 0
        val now = clock()
        // Counts without pruning, so callers see no change in state.
        return starts.count { now - it < budget.windowMs }
    }

    /** Remaining time until [deferredUntilMs], never negative. */
    fun deferredMs(): Long = (deferredUntilMs - clock()).coerceAtLeast(0L)

    companion object {
        private const val MAX_TRACKED = 16

        /** Extra margin added to the wait after a rejected reservation. */
        const val SCAN_QUOTA_MARGIN_MS = 250L

        /** One budget for the whole app process. */
        val shared: ScanStartGate = ScanStartGate()

        /** Optional listener for start deferrals (wait in ms). */
        @Volatile
        var deferralListener: ((waitMs: Long) -> Unit)? = null
    }
}
