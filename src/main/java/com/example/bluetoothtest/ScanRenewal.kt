package com.example.bluetoothtest

/**
 * Proactive restart of long-running BLE scans.
 *
 * Renewal stops every running scanner, waits [ScanRenewalPolicy.STOP_GAP_MS]
 * and restarts them, provided the rolling start budget has room.
 *
 * All collaborators are injected: the timer runs the delayed restart and the
 * clock supplies the current time in millis. The caller invokes [tick]
 * periodically.
 */
class ScanRenewal(
    private val registry: ScanRegistryImpl,
    private val gate: ScanStartGate,
    private val budget: () -> LeScanStartBudget?,
    private val timer: ScanTimer,
    private val clock: () -> Long,
    private val sdk: Int,
    private val enabled: () -> Boolean = { ScanSwitches.renewalAll },
    private val legacy: () -> Boolean = { ScanSwitches.renewalLegacy },
    private val dialInProgress: () -> Boolean = { false },
    private val log: (String) -> Unit = {},
) {
    @Volatile
    var lastRenewalMs: Long = 0L
        private set

    @Volatile
    var pending: Boolean = false
        private set

    @Volatile
    var renewals: Int = 0
        private set

    /** The interval currently in force per [ScanRenewalPolicy]. */
    val interval: Long get() = ScanRenewalPolicy.intervalMs(sdk, legacy())

    /**
     * One periodic check: renews once the scans have been active for [interval]
     * since they started or were last renewed.
     */
    fun tick(): RenewalOutcome {
        if (!enabled()) return RenewalOutcome.DISABLED
        if (pending) return RenewalOutcome.PENDING
        val now = clock()
        // Age runs from the later of scan start and last renewal, so each renewal restarts the
        // count. Example: active since 0, renewed at 480000, now 600000 gives age 120000.
        val age = now - maxOf(registry.activeSinceMs, lastRenewalMs)
        // An activeSinceMs of 0 means nothing is active, so the interval is never due.
        if (registry.activeSinceMs != 0L && age >= interval) {
            return renewNow("interval", force = false)
        }
        return RenewalOutcome.NOT_DUE
    }

    /**
     * Restart every running scanner now, gated by the start budget.
     * Without [force], a live call defers the renewal and one extra start slot
     * must remain free; [force] skips both.
     */
    fun renewNow(reason: String, force: Boolean): RenewalOutcome {
        if (pending) return RenewalOutcome.PENDING
        val running = registry.running(true)
        if (running.isEmpty()) return RenewalOutcome.NOTHING_TO_RENEW
        if (!force && (registry.hasTimedRunning() || dialInProgress())) {
            log("scan_renewal: event=deferred | reason=$reason | why=call_in_progress | scanners=${running.size}")
            return RenewalOutcome.DEFERRED_CALL
        }
        // A non-forced renewal needs one free slot beyond its own restarts.
        val onDemandSlack = if (force) 0 else 1
        val cap = budget()
        if (cap != null) {
            // The cap lets a renewal go ahead when the budget is smaller than the need. Example:
            // maxStarts 5, 5 running, slack 1 gives need 5, not 6.
            val need = minOf(running.size + onDemandSlack, cap.maxStarts)
            val free = cap.maxStarts - gate.used(cap)
            if (free < need) {
                log(
                    "scan_renewal: event=deferred | reason=$reason | why=scan_quota" +
                        " | scanners=${running.size} | freeSlots=$free",
                )
                return RenewalOutcome.DEFERRED_QUOTA
            }
        }
        // Set before pausing and cleared only in the timer callback. During the stop gap, tick and
        // renewNow return PENDING, so the same scanners are not paused twice.
        pending = true
        registry.pause(running)
        log("scan_renewal: event=stopped | reason=$reason | scanners=${running.size} | names=${running.joinToString(",") { it.name }}")
        timer.schedule(ScanRenewalPolicy.STOP_GAP_MS) {
            registry.resume(running)
            // Taken at restart time, so the stop gap does not count toward the next interval.
            lastRenewalMs = clock()
            renewals++
            pending = false
            log("scan_renewal: event=restarted | reason=$reason | scanners=${running.size} | renewals=$renewals")
        }
        return RenewalOutcome.STARTED
    }

    /** Environment changed; restart the running scanners regardless of calls and slack. */
    fun restartAfterEnvironmentChange(): RenewalOutcome = renewNow("environment", force = true)
}
