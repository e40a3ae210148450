package com.example.bluetoothtest

import android.os.Build
import java.util.Locale

/**
 * Remembers a BLE connection-priority request for one established link and makes it stick.
 *
 * `requestConnectionPriority` returning true only means the request was *queued*; that is not
 * the same as the stack applying the interval. Two failure forms are handled here:
 *
 * - explicit non-success `onConnectionUpdated` status: retry on a bounded schedule;
 * - a success status whose reported interval lies above the requested window: re-assert the
 *   request a bounded number of times.
 *
 * Retries are gated by `enabled`, re-assertion by `reassertEnabled`.
 *
 * Makes no `BluetoothGatt` calls itself: requests go only through the caller-supplied
 * `sendRequest`.
 */
class LeConnectionPriorityKeeper(
    private val link: String,
    /** The `requestConnectionPriority` call of the caller; Boolean is "accepted as queued". */
    private val sendRequest: (BleConnectionPriority) -> Boolean,
    /** Schedules an action after a delay, `(delayMs, action)`. */
    private val schedule: (Long, () -> Unit) -> Unit,
    /** Still active (not closed)? The action is dropped otherwise. */
    private val active: () -> Boolean,
    private val log: (String) -> Unit,
    private val enabled: () -> Boolean = { DebugTunables.lePriorityRetry },
    /** When given, requests are submitted through the gate; otherwise they are sent directly.
     *  IMMEDIATE_OK and QUEUED count as accepted. */
    private val gate: LlProcedureGate? = null,
    /**
     * When the reported interval lies above the requested window, re-assert the request —
     * at most [REASSERT_DELAYS_MS].size times per requested priority.
     */
    private val reassertEnabled: () -> Boolean = { PhySwitches.priorityReassert },
    /**
     * True while a relay re-anchor runs: drift is then expected and must not be "re-asserted" away.
     */
    private val reassertSuppressed: () -> Boolean = { RelayReanchor.inProgress },
    /** Android SDK level for the [lePriorityParameters] mapping. */
    private val sdkInt: Int = Build.VERSION.SDK_INT,
    /** Whether the request line is logged (supervision arm only,
     *  [PhyLinkPolicy.prioritySupervisionLogActive]). */
    private val requestLogEnabled: () -> Boolean =
        { PhyLinkPolicy.prioritySupervisionLogActive(DeviceFamilyPolicy.switchedOff) },
    /** Redundancy suppression: skip a request whose target and last reported interval
     *  already match the window ([isRedundant]). */
    private val skipRedundant: () -> Boolean = { DebugTunables.skipRedundantPriority },
    /** PHY-after-priority hold; notified of each request (including skipped ones) and,
     *  after the local handling, of each update status. */
    private val phyHold: PhyAfterPriority? = null,
) {
    // Null until the first request; until then updates only record the interval and trigger no
    // retry or drift handling.
    private var priority: BleConnectionPriority? = null
    // Bumped by each requested(); scheduled retries and re-asserts carry the value they saw and
    // drop themselves once it has changed.
    private var generation = 0
    private var retries = 0

    /** Most recent interval reported by the stack in `onConnectionUpdated` (1.25-ms units);
     *  basis for [isRedundant]. -1 = none yet. */
    private var lastIntervalUnits = -1

    /** Re-assert budget of the current generation (see [onConnectionUpdated]). */
    private var reasserts = 0

    /** Drift lines logged in the current generation. */
    private var driftLogs = 0

    /** Last drifted interval; detects a re-assert that left the reported value unchanged. */
    private var lastDriftUnits = -1

    /** Resets retry state for a new (potentially still unapplied) priority request. */
    @Synchronized
    fun requested(priority: BleConnectionPriority) {
        this.priority = priority
        retries = 0
        reasserts = 0
        driftLogs = 0
        lastDriftUnits = -1
        // Invalidates every retry or re-assert still scheduled for the previous request.
        generation++
    }

    /**
     * Normal call site instead of `requestConnectionPriority` + [requested]: sends the request
     * — or, when `skipRedundant` is on and the link already sits in the target window
     * ([isRedundant]), logs a `prio_request: skipped` line instead — and in both cases treats
     * the target as the new state.
     */
    fun request(priority: BleConnectionPriority): Boolean {
        // Must run before requested() overwrites this.priority, so the target is compared with the
        // previous one; a changed priority is never redundant.
        val redundant = synchronized(this) { isRedundant(priority, this.priority, lastIntervalUnits, sdkInt) }
        if (redundant && skipRedundant()) {
            val params = lePriorityParameters(priority, sdkInt)
            log(
                String.format(
                    Locale.ROOT,
                    "BENCHMARK prio_request: skipped | link=%s | priority=%s | intervalMs=%.2f | window=%.2f-%.2f",
                    link,
                    priority.label,
                    lastIntervalUnits * 1.25,
                    params.minIntervalMs,
                    params.maxIntervalMs,
                ),
            )
            // Even a skipped request resets the budgets and bumps the generation, so pending
            // actions of the old request are dropped.
            requested(priority)
            phyHold?.onPriorityRequested(params)
            return true
        }
        // State is reset before sending, so an update arriving right after the send is handled
        // against the new generation.
        requested(priority)
        val params = lePriorityParameters(priority, sdkInt)
        phyHold?.onPriorityRequested(params)
        // Request line only when enabled (supervision arm).
        if (requestLogEnabled()) {
            log(params.line(link, priority, sdkInt))
        }
        return dispatch(priority)
    }

    /** Sends directly or through the gate; true when accepted or queued. */
    private fun dispatch(priority: BleConnectionPriority): Boolean {
        val gate = gate
        if (gate == null) {
            return sendRequest(priority)
        }
        return when (
            gate.submit(
                LlProcedure.CONNECTION_PARAMS,
                "priority_${priority.label}",
                start = { sendRequest(priority) },
            )
        ) {
            // No else branch, so any new GateAdmission value has to be classified here before this
            // compiles.
            GateAdmission.IMMEDIATE_OK,
            GateAdmission.QUEUED,
            -> true
            GateAdmission.IMMEDIATE_FAILED,
            GateAdmission.DROPPED_STUCK,
            GateAdmission.DROPPED_CLOSED,
            -> false
        }
    }

    /** Forwards a connection update to the gate, the retry/drift handling and the PHY hold. */
    fun onConnectionUpdated(status: Int, intervalUnits: Int = -1) {
        // Order matters: the gate sees the update first, the PHY hold only after the local retry
        // and drift handling.
        gate?.onConnectionUpdated(status, intervalUnits)
        handleUpdate(status, intervalUnits)
        phyHold?.onConnectionUpdated(status, intervalUnits)
    }

    @Synchronized
    private fun handleUpdate(status: Int, intervalUnits: Int) {
        // Only successful reports with a real interval are kept; the default -1 leaves the last
        // value unchanged.
        if (status == 0 && intervalUnits > 0) {
            lastIntervalUnits = intervalUnits
        }
        val priority = priority ?: return
        // Status 0 is success, which is never retried; it only goes to the drift check.
        if (status == 0) {
            // Drift detection plus, if so, the re-assertion experiment.
            // Only `reassert` leads to a request.
            checkDrift(priority, intervalUnits)
            return
        }
        if (!enabled()) {
            // Control arm: only log, decide nothing.
            log("BENCHMARK le_priority_retry: link=$link | priority=${priority.label} | status=$status | action=none (control arm)")
            return
        }
        // Three retries per generation; the fourth failure gives up until the next requested().
        if (retries >= RETRY_DELAYS_MS.size) {
            log("BENCHMARK le_priority_retry: link=$link | priority=${priority.label} | status=$status | action=gave_up | retries=$retries")
            return
        }
        // Index read before the increment: the first failure waits 500 ms and logs attempt=1, the
        // third waits 4000 ms.
        val delayMs = RETRY_DELAYS_MS[retries]
        retries++
        val expectedGeneration = generation
        log(
            "BENCHMARK le_priority_retry: link=$link | priority=${priority.label} | status=$status | " +
                "action=retry | attempt=$retries | delayMs=$delayMs",
        )
        schedule(delayMs) { retryIfCurrent(priority, expectedGeneration) }
    }

    /**
     * Compares the reported interval (1.25-ms units) with [lePriorityParameters] for the
     * requested priority and re-asserts at most [REASSERT_DELAYS_MS].size times per
     * generation — but never while a relay re-anchor runs.
     *
     * Floor: as soon as an attempt no longer changes the reported value, a real stack clamp is
     * assumed — no further attempts.
     */
    private fun checkDrift(priority: BleConnectionPriority, intervalUnits: Int) {
        // No interval supplied; drift cannot be judged.
        if (intervalUnits <= 0) {
            return
        }
        val params = lePriorityParameters(priority, sdkInt)
        // Only an interval above the window counts as drift; one below the minimum is left alone.
        if (intervalUnits <= params.maxIntervalUnits) {
            return // already in the requested window
        }
        // E.g. reported 36 units, re-asserted, reported 36 again: the value did not move, so
        // further attempts stop.
        val floorReached = reasserts > 0 && lastDriftUnits == intervalUnits
        lastDriftUnits = intervalUnits
        // Disabled and suppressed cases come first and consume no budget; they only log their
        // reason.
        val action = when {
            !reassertEnabled() -> "none (experiment off)"
            reassertSuppressed() -> "none (relay re-anchor in progress)"
            floorReached -> "none (floor: unchanged after reassert)"
            reasserts >= REASSERT_DELAYS_MS.size -> "gave_up"
            else -> "reassert"
        }
        // The log cap does not affect the action; a re-assert still happens after logging stops.
        if (driftLogs < MAX_DRIFT_LOGS) {
            driftLogs++
            log(
                String.format(
                    Locale.ROOT,
                    "BENCHMARK le_priority_drift: link=%s | priority=%s | requestedMaxMs=%.2f | " +
                        "reportedMs=%.2f | action=%s | attempt=%d",
                    link,
                    priority.label,
                    params.maxIntervalMs,
                    intervalUnits * 1.25,
                    action,
                    reasserts + 1,
                ),
            )
        }
        if (action != "reassert") {
            return
        }
        // First drift waits 1000 ms, the second 3000 ms; a third drift gives up.
        val delayMs = REASSERT_DELAYS_MS[reasserts]
        reasserts++
        val expectedGeneration = generation
        schedule(delayMs) { reassertIfCurrent(priority, expectedGeneration) }
    }

    private fun retryIfCurrent(priority: BleConnectionPriority, expectedGeneration: Int) {
        // Only the check holds the lock; dispatch runs outside it, so sendRequest is never called
        // while holding this monitor.
        val current = synchronized(this) { generation == expectedGeneration && this.priority == priority }
        if (!current || !active()) {
            return
        }
        val queued = dispatch(priority)
        log("BENCHMARK le_priority_retry: link=$link | priority=${priority.label} | action=requested | queued=$queued")
    }

    private fun reassertIfCurrent(priority: BleConnectionPriority, expectedGeneration: Int) {
        val current = synchronized(this) { generation == expectedGeneration && this.priority == priority }
        // Suppression is checked again at fire time, since a re-anchor may have started during the
        // delay.
        if (!current || !active() || reassertSuppressed()) {
            return
        }
        val queued = dispatch(priority)
        log(
            "BENCHMARK le_priority_drift: link=$link | priority=${priority.label} | " +
                "action=requested | queued=$queued",
        )
    }

    companion object {
        /** Retry delays after non-success status. */
        val RETRY_DELAYS_MS = longArrayOf(500, 1_500, 4_000)

        /** Re-assert delays after detected interval drift. */
        val REASSERT_DELAYS_MS = longArrayOf(1_000, 3_000)

        /** Cap on drift log lines per generation. */
        const val MAX_DRIFT_LOGS = 3

        /**
         * Pure redundancy check used by [request]: true when [currentTarget] already equals
         * [priority] and the last reported interval ([lastIntervalUnits], 1.25-ms units) lies
         * within the priority window from [lePriorityParameters]. `lastIntervalUnits <= 0`
         * (no report yet) is never redundant.
         */
        fun isRedundant(
            priority: BleConnectionPriority,
            currentTarget: BleConnectionPriority?,
            lastIntervalUnits: Int,
            sdkInt: Int,
        ): Boolean {
            if (currentTarget != priority || lastIntervalUnits <= 0) {
                return false
            }
            val params = lePriorityParameters(priority, sdkInt)
            // Both window bounds are inclusive.
            return lastIntervalUnits in params.minIntervalUnits..params.maxIntervalUnits
        }
    }
}
