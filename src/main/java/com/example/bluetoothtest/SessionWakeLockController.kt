package com.example.bluetoothtest

/**
 * Lifecycle holder for the renewable session wake lock. The policy
 * ([SessionWakeLockPolicy]) is pure; this is the imperative shell — the
 * acquire/renew/release state machine.
 *
 * Call [tick] every [RENEW_MS] while a hop session is live (the tick is the
 * renew cadence): it re-asserts the timeout-bounded [WakeLockHandle.acquire]
 * or releases, per the policy, so a dropped renewal self-heals within one tick
 * and the [LOCK_TIMEOUT_MS] self-release bounds the worst case. Emits
 * `session_wake_lock:` lines on every acquire/release, plus the budget's
 * day-held total at release — all through the injected [log].
 * Call [stop] when the caller goes away.
 */
class SessionWakeLockController(
    private val lock: WakeLockHandle,
    private val budget: WakeLockBudget,
    private val enabled: () -> Boolean,
    private val screenInteractive: () -> Boolean,
    private val hopLive: () -> Boolean,
    private val clock: () -> Long,
    private val log: (String) -> Unit = {},
) {
    private var heldSinceMs: Long = 0L

    /**
     * Point up to which the currently held stint has been charged to [budget].
     * tick() and stop() charge the elapsed slice since then.
     */
    private var accountedUntilMs: Long = 0L

    /** The policy's verdict from the most recent [tick] (diagnostics / tests). */
    var lastDecision: WakeLockDecision? = null
        private set

    // The budget is charged before the policy runs, so the remaining budget counts the slice held
    // since the last tick. Otherwise the day limit would be seen one tick late.
    fun tick(): WakeLockDecision {
        val now = clock()
        account(now)
        val decision = SessionWakeLockPolicy.decide(
            enabled = enabled(),
            screenInteractive = screenInteractive(),
            hopLive = hopLive(),
            budgetLeftMs = budget.remainingMs(now),
        )
        when {
            decision == WakeLockDecision.HOLD -> {
                if (!lock.isHeld) {
                    // A fresh stint starts its charge point now, so the time spent released before
                    // this tick is never billed to the budget.
                    heldSinceMs = now
                    accountedUntilMs = now
                    log("session_wake_lock: state=acquired | budget_left_min=${budgetLeftMinutes(now)}")
                }
                // Re-assert every tick: refreshes the timeout on an already-held lock
                // (the renewal) and heals a one-off missed acquire.
                lock.acquire(LOCK_TIMEOUT_MS)
            }
            // Release happens only while held, so repeated release verdicts log once. The reason
            // is the verdict in lower case, e.g. "release_screen_on".
            lock.isHeld -> release(now, decision.name.lowercase())
        }
        lastDecision = decision
        return decision
    }

    /** End any session: the caller is going away. */
    fun stop(reason: String = "service_stopped") {
        val now = clock()
        // The final held slice is charged before the release, so the day total in the log includes
        // it.
        account(now)
        if (lock.isHeld) release(now, reason)
        lastDecision = null
    }

    private fun release(now: Long, reason: String) {
        lock.release()
        log(
            "session_wake_lock: state=released | reason=$reason | " +
                "held_ms=${now - heldSinceMs} | day_held_min=${budget.heldMs(now) / 60_000L}",
        )
    }

    /**
     * Charge the held slice [accountedUntilMs, now) to the day budget and advance
     * [accountedUntilMs]. No-op while released.
     */
    private fun account(now: Long) {
        if (!lock.isHeld) return
        // Example: if the charge point is 60_000 and now is 120_000, then 60_000 ms are added and
        // the charge point moves to 120_000.
        budget.add(now, now - accountedUntilMs)
        accountedUntilMs = now
    }

    private fun budgetLeftMinutes(now: Long): Long {
        val left = budget.remainingMs(now)
        // Long.MAX_VALUE means the budget has no limit, and it is logged as -1 rather than as a
        // huge minute count.
        return if (left == Long.MAX_VALUE) -1L else left / 60_000L
    }

    // LOCK_TIMEOUT_MS is 30 s longer than RENEW_MS, so a tick that runs late still renews before
    // the lock releases itself.
    companion object {
        /** The renew cadence at which [tick] is meant to be driven. */
        const val RENEW_MS = 60_000L

        /** The timeout passed to every [WakeLockHandle.acquire]. */
        const val LOCK_TIMEOUT_MS = 90_000L
    }
}
