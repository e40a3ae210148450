package com.example.bluetoothtest

import android.bluetooth.BluetoothGatt
import java.util.ArrayDeque
import java.util.EnumMap

/**
 * Node-local serializer for the disruptive LE-link control procedures in [LlProcedure] (MTU
 * request, PHY request/read, connection-parameter update and service discovery).
 *
 * At most one procedure is in flight per link. The next one starts only after completion evidence
 * (or a bounded timeout) for the previous one plus a settle delay. A PHY update rejected with
 * 35/42 is retried once, on the fallback request when one is given. On the peripheral role a
 * queued PHY request is additionally held back until the peer has updated connection parameters
 * and discovered services, or the hard max-wait ([LlGateTiming.peripheralPhyMaxWaitMs]) expires.
 *
 * A timed-out MTU or PHY procedure parks its kind: new submissions of that kind are dropped and
 * queued ones of that kind are dropped too, until the late callback arrives or the TTL expires.
 * Link loss cancels everything in flight and queued and hands the recorded disruptive-change
 * history to [onLinkLost].
 *
 * With [enabled] returning false the gate is a passthrough: submissions run immediately and the
 * fallback parameter is ignored.
 */
class LlProcedureGate(
    /** Link name stamped on every log line. */
    private val link: String,
    /** This node's role on the link — see [LeLinkRole]. */
    private val role: LeLinkRole,
    /** Clock in milliseconds. */
    private val nowMs: () -> Long,
    /** Bounded one-shot driver: run the action once, [delayMs] from now. */
    private val schedule: (delayMs: Long, action: () -> Unit) -> Unit,
    /** Diagnostic sink. */
    private val log: (String) -> Unit,
    /** Gate switch — defaults to [PhySwitches.llGate]; when false, submissions run immediately. */
    private val enabled: () -> Boolean = { PhySwitches.llGate },
    private val timing: LlGateTiming = LlGateTiming(),
    /** Peer identity passed to [onLinkLost]. */
    private val peerKey: () -> String? = { null },
    /** Classifier input: ms since the peer's last traffic. */
    private val silentForMs: () -> Long? = { null },
    /** Classifier input: supervision timeout. */
    private val supervisionMs: () -> Int? = { null },
    /**
     * Invoked once from [onLinkClosed] with the gate's recorded disruptive-change history — by
     * default runs [LinkChangeRollbacks.onLinkLost].
     */
    private val onLinkLost: (
        peerKey: String?,
        recentChanges: List<RecordedChange>,
        linkLostAtMs: Long,
        lossStatus: Int,
    ) -> Unit = { peer, changes, lostAt, status ->
        LinkChangeRollbacks.onLinkLost(peer, changes, lostAt, status, System.currentTimeMillis())
    },
) {
    /** One queued or in-flight procedure. Fields other than [kind]/[label] are mutated under [lock] only. */
    private class Step(
        val kind: LlProcedure,
        val label: String,
        /** Tx PHY that must read back for [LlProcedure.PHY] completion via [onPhyRead]. */
        var expectedTx: Int?,
        /** Request used for the single 35/42 retry; null = the retry reissues [start]. */
        val fallback: (() -> Boolean)?,
        val timeoutMs: Long?,
        val onDone: ((GateOutcome) -> Unit)?,
        val start: () -> Boolean,
    ) {
        var queuedAtMs = 0L
        /** When set, dispatch issues [fallback] instead of [start]. */
        var useFallback = false
        var retried = false
        /** Dispatch generation — lets a timeout or callback identify "its" admission. */
        var token = 0L
    }

    private val lock = Any()
    private val queue = ArrayDeque<Step>()

    /** The in-flight procedure. Non-null from dispatch until its completion/park decision runs. */
    private var current: Step? = null
    private var tokenCounter = 0L
    private var startedAtMs = 0L

    /** Earliest time the next dispatch may start (settle after completion, or refusal backoff). */
    private var freeAtMs = 0L

    /**
     * Kind → absolute expiry: while set, that kind is dropped at submit time (park = block new
     * admissions of that kind until the orphaned callback arrives). Cleared by that callback or
     * the TTL.
     */
    private val stuckUntilMs = EnumMap<LlProcedure, Long>(LlProcedure::class.java)

    private val changes = ArrayList<RecordedChange>()
    private var closed = false
    // Reference point for peripheralPhyMaxWaitMs and for the link age reported at loss.
    private val createdAtMs = nowMs()

    private var wakeAtMs = 0L
    // A value of -1 means no successful peer connection update has been seen yet.
    private var peerUpdateAtMs = -1L
    private var peerIntervalMs = 0.0
    private var peerDiscoveryDone = false
    // The peripheral PHY wait is logged at most once per gate.
    private var peripheralWaitLogged = false

    /** Kinds that are parked after a timeout. */
    private val stuckKinds = setOf(LlProcedure.MTU, LlProcedure.PHY)

    /**
     * Admit one disruptive operation. [start] issues the request and returns whether it was
     * accepted; [fallback] is the retry request for a 35/42 rejection of a PHY update. With the
     * gate disabled the operation runs immediately.
     */
    fun submit(
        kind: LlProcedure,
        label: String,
        expectedTx: Int? = null,
        fallback: (() -> Boolean)? = null,
        timeoutMs: Long? = null,
        onDone: ((GateOutcome) -> Unit)? = null,
        start: () -> Boolean,
    ): GateAdmission {
        // Passthrough still records the change history, but it ignores timeoutMs and onDone and
        // never queues.
        if (!enabled()) {
            record(kind)
            val accepted = try {
                start.invoke()
            } catch (_: Throwable) {
                false
            }
            return if (accepted) GateAdmission.IMMEDIATE_OK else GateAdmission.IMMEDIATE_FAILED
        }
        // Take the superseded steps out of the queue under the lock, finish them outside it —
        // onDone callbacks never run inside synchronized(lock).
        val droppedDuplicates = ArrayList<Step>()
        var admission = GateAdmission.QUEUED
        synchronized(lock) {
            val now = nowMs()
            if (closed) {
                admission = GateAdmission.DROPPED_CLOSED
            } else if (isStuck(kind, now)) {
                admission = GateAdmission.DROPPED_STUCK
            } else {
                // Supersede, don't stack: any not-yet-started connection-parameter update is
                // replaced by the latest submission.
                if (kind == LlProcedure.CONNECTION_PARAMS) {
                    // Superseded steps never started, so they finish as SUPERSEDED rather than
                    // being dispatched.
                    val it = queue.iterator()
                    while (it.hasNext()) {
                        val queued = it.next()
                        if (queued.kind == kind) {
                            it.remove()
                            droppedDuplicates.add(queued)
                        }
                    }
                }
                queue.addLast(Step(kind, label, expectedTx, fallback, timeoutMs, onDone, start).also { step -> step.queuedAtMs = now })
            }
        }
        when (admission) {
            GateAdmission.QUEUED -> emit("queued", kind, label, "depth=${depth()}")
            else -> emit("refused", kind, label, "reason=${admission.name.lowercase()}")
        }
        // onDone callbacks run only after the lock is released, so they may call back into the
        // gate.
        droppedDuplicates.forEach { finishNotStarted(it, GateOutcome.SUPERSEDED) }
        if (admission == GateAdmission.QUEUED) pump()
        return admission
    }

    // ─── GATT-side completions and callback reports ───────────────────────────────────────────

    /** The GATT `onMtuChanged` callback status. */
    fun onMtuChanged(status: Int) = onCallback(LlProcedure.MTU, status)

    /** The GATT `onServicesDiscovered` callback status. */
    fun onServicesDiscovered(status: Int) = onCallback(LlProcedure.SERVICE_DISCOVERY, status)

    /** The GATT `onPhyUpdate` callback. */
    fun onPhyUpdate(tx: Int, status: Int) = onCallback(LlProcedure.PHY, status, tx)

    /**
     * The GATT `onPhyRead` callback. Completes the in-flight PHY step only when [tx] matches its
     * expected tx; otherwise it clears any stuck latch for the kind.
     */
    fun onPhyRead(tx: Int, status: Int) {
        if (status != BluetoothGatt.GATT_SUCCESS) return
        // A read-back completes the step only when it matches the in-flight PHY step's expected
        // tx. Otherwise it can only release a parked PHY kind.
        val ownedByGate = synchronized(lock) {
            val step = current
            step != null && step.kind == LlProcedure.PHY && step.expectedTx == tx
        }
        when {
            ownedByGate -> onCallback(LlProcedure.PHY, BluetoothGatt.GATT_SUCCESS, tx)
            else -> clearStuck(LlProcedure.PHY)
        }
    }

    /** The GATT `onConnectionUpdated` callback (intervals in 1.25 ms units). */
    fun onConnectionUpdated(status: Int, intervalUnits: Int) {
        if (status == BluetoothGatt.GATT_SUCCESS && intervalUnits > 0) {
            synchronized(lock) {
                // Only the first successful update is kept. Example: intervalUnits 24 gives
                // peerIntervalMs 30.0.
                if (peerUpdateAtMs < 0) {
                    peerUpdateAtMs = nowMs()
                    peerIntervalMs = intervalUnits * 1.25
                }
            }
        }
        onCallback(LlProcedure.CONNECTION_PARAMS, status)
        // A peer update may end the peripheral PHY hold, so the queue is re-checked even when no
        // CONNECTION_PARAMS step was in flight.
        if (role == LeLinkRole.PERIPHERAL) pump()
    }

    /** Peer-side signal (peripheral mode): the peer has run its service discovery. */
    fun onPeerServicesDiscovered() {
        synchronized(lock) { peerDiscoveryDone = true }
        pump()
    }

    /** Link disconnect report. Idempotent. */
    fun onLinkClosed(status: Int) {
        val droppedSteps = ArrayList<Step>()
        val lostAt = nowMs()
        val history = synchronized(lock) {
            // This return leaves onLinkClosed itself, so only the first close cancels steps and
            // calls onLinkLost.
            if (closed) return
            closed = true
            current?.let { droppedSteps.add(it) }
            current = null
            droppedSteps.addAll(queue)
            queue.clear()
            changes.toList()
        }
        // Age of the gate at loss, used as the link hold time for classification.
        val holdMs = lostAt - createdAtMs
        val silence = runCatching { silentForMs() }.getOrNull()
        val supervision = runCatching { supervisionMs() }.getOrNull()
        val cause = classifyLinkDrop(status, holdMs, history, lostAt, silence, supervision)
        emit(
            "link_lost", null, "",
            "status=$status | class=${cause.label} | ageMs=$holdMs | recentChanges=${recentSummary(history, lostAt)}",
        )
        droppedSteps.forEach { finishNotStarted(it, GateOutcome.CLOSED) }
        // A failing onLinkLost handler is swallowed so it cannot affect the caller of
        // onLinkClosed.
        runCatching { onLinkLost(peerKey(), history, lostAt, status) }
    }

    /** True when nothing is in flight and the queue is empty. */
    fun isIdle(): Boolean = synchronized(lock) { current == null && queue.isEmpty() }

    /** Work in flight plus queued entries. */
    fun queueDepth(): Int = depth()

    /** Snapshot of the recorded disruptive-change history. */
    fun recentChanges(): List<RecordedChange> = synchronized(lock) { changes.toList() }

    // ─── Internals ────────────────────────────────────────────────────────────────────────────

    private fun depth(): Int = synchronized(lock) { queue.size + (if (current != null) 1 else 0) }

    // A kind with no entry counts as open. An expired entry stays in the map but no longer blocks.
    private fun isStuck(kind: LlProcedure, now: Long): Boolean = (stuckUntilMs[kind] ?: 0L) > now

    private fun clearStuck(kind: LlProcedure) {
        val cleared = synchronized(lock) { stuckUntilMs.remove(kind) != null }
        if (cleared) emit("late_callback", kind, "", "stuck=cleared")
    }

    private fun record(kind: LlProcedure) {
        val changeKind = kind.changeKind ?: return
        synchronized(lock) {
            changes.add(RecordedChange(changeKind, nowMs()))
            // The history keeps the 16 most recent changes, dropping the oldest first.
            if (changes.size > 16) changes.removeAt(0)
        }
    }

    private fun settleFor(kind: LlProcedure, outcome: GateOutcome): Long = when {
        outcome == GateOutcome.NOT_QUEUED -> timing.settleAfterRefusalMs
        kind == LlProcedure.MTU -> timing.settleAfterMtuMs
        kind == LlProcedure.PHY -> timing.settleAfterPhyMs
        kind == LlProcedure.CONNECTION_PARAMS -> timing.settleAfterConnMs
        else -> timing.settleAfterDiscoveryMs
    }

    private fun timeoutFor(step: Step): Long = step.timeoutMs ?: when (step.kind) {
        LlProcedure.MTU -> timing.mtuTimeoutMs
        LlProcedure.PHY -> timing.phyTimeoutMs
        LlProcedure.CONNECTION_PARAMS -> timing.connTimeoutMs
        LlProcedure.SERVICE_DISCOVERY -> timing.discoveryTimeoutMs
    }

    /** How long the head step must still wait: settle/refusal freeze, plus the peripheral-PHY gate. */
    private fun waitFor(step: Step, now: Long): Long {
        var wait = (freeAtMs - now).coerceAtLeast(0)
        if (role == LeLinkRole.PERIPHERAL && step.kind == LlProcedure.PHY) {
            wait = maxOf(wait, peripheralPhyWait(now))
        }
        return wait
    }

    private fun peripheralPhyWait(now: Long): Long {
        // The hard cap counts from gate creation, not from when the step was queued. Once it has
        // passed, the peripheral hold adds no wait.
        val hardRemain = createdAtMs + timing.peripheralPhyMaxWaitMs - now
        if (hardRemain <= 0) return 0L
        // Both the peer's parameter update and its discovery must have been seen before the
        // interval-based holdoff replaces the hard remainder.
        val remain = if (peerUpdateAtMs >= 0 && peerDiscoveryDone) {
            // Hold off the configured number of peer intervals after its update (at least the
            // minimum holdoff); the hard cap still applies.
            val holdoff = maxOf(
                timing.peripheralMinHoldoffMs,
                (peerIntervalMs * timing.peripheralIntervalsAfterUpdate).toLong(),
            )
            (peerUpdateAtMs + holdoff - now).coerceAtLeast(0)
        } else {
            hardRemain
        }
        return minOf(remain, hardRemain)
    }

    /** Start the head step if one may start now; otherwise arm the single wake timer. */
    private fun pump() {
        var starting: Step? = null
        var waitLogMsg: String? = null
        synchronized(lock) {
            // While a step is in flight, its completion or retry pumps again. After close nothing
            // ever starts.
            if (closed || current != null) return // the running step will pump again on completion
            val step = queue.peekFirst() ?: return // empty: nothing to start, no timer to arm
            val now = nowMs()
            val wait = waitFor(step, now)
            if (wait > 0) {
                armWake(now, wait)
                if (role == LeLinkRole.PERIPHERAL && step.kind == LlProcedure.PHY && !peripheralWaitLogged) {
                    peripheralWaitLogged = true
                    waitLogMsg = "peerUpdated=${peerUpdateAtMs >= 0} | peerDiscovered=$peerDiscoveryDone | waitMs=$wait"
                }
            } else {
                queue.removeFirst()
                // Each dispatch gets a fresh token, including a retried step, so the earlier
                // admission's timeout cannot complete the retry.
                tokenCounter++
                step.token = tokenCounter
                current = step
                startedAtMs = now
                starting = step
            }
        }
        waitLogMsg?.let { emit("peripheral_wait", LlProcedure.PHY, "", it) }
        starting?.let { dispatch(it, it.token) }
    }

    private fun armWake(now: Long, waitMs: Long) {
        val wakeTarget = now + waitMs
        // Skip arming when a wake is already set after now and no later than the target. A stale
        // mark at or before now does not count, so a new timer is armed. Example: armed for 500,
        // now 100 and wait 400 (target 500) skips; wait 200 (target 300) arms an earlier wake, and
        // the later one still fires and simply pumps again.
        if (wakeAtMs in (now + 1)..wakeTarget) return // an earlier-or-equal wake is already armed
        wakeAtMs = wakeTarget
        schedule(waitMs) {
            // Only a wake that has actually come due clears the mark, so an earlier timer firing
            // leaves a later armed wake recorded.
            synchronized(lock) { if (wakeAtMs <= nowMs()) wakeAtMs = 0 }
            pump()
        }
    }

    private fun dispatch(step: Step, token: Long) {
        record(step.kind)
        // A step with useFallback set but no fallback reissues start.
        val action = if (step.useFallback) step.fallback ?: step.start else step.start
        val accepted = try {
            action.invoke()
        } catch (_: Throwable) {
            false
        }
        emit(
            "start", step.kind, step.label,
            "queued=$accepted | waitedMs=${nowMs() - step.queuedAtMs}" +
                if (step.useFallback) " | retry=1M" else "",
        )
        // A refused or throwing start completes at once. No timeout is armed for it.
        if (!accepted) {
            complete(token, GateOutcome.NOT_QUEUED)
        } else {
            // Completion and timeout race; the token makes the loser's processing a no-op.
            schedule(timeoutFor(step)) { onTimeout(token) }
        }
    }

    private fun onTimeout(token: Long) {
        // Only the admission this timer was armed for may time out. A step completed, retried or
        // replaced since then has a different or no current token, so this is a no-op.
        val head = synchronized(lock) { current?.takeIf { it.token == token } } ?: return
        emit("timeout", head.kind, head.label, "boundMs=${timeoutFor(head)}")
        complete(token, GateOutcome.TIMED_OUT)
    }

    private fun onCallback(kind: LlProcedure, status: Int, tx: Int? = null) {
        var clearedDangling = false
        val step = synchronized(lock) {
            // Only a callback whose kind matches the in-flight step completes it. Any other
            // callback just clears that kind's parked latch, if set.
            when (current?.kind) {
                kind -> current
                else -> {
                    // A callback with no in-flight step of its own kind settles the latch;
                    // an owned callback never touches it.
                    clearedDangling = stuckUntilMs.remove(kind) != null
                    null
                }
            }
        }
        if (step == null) {
            if (clearedDangling) emit("late_callback", kind, "", "stuck=cleared")
            return
        }
        // A PHY rejection with 35 or 42 is retried once per step. A second rejection, or any other
        // failure, falls through to FAILED_STATUS.
        if (kind == LlProcedure.PHY && status != BluetoothGatt.GATT_SUCCESS &&
            (status == 35 || status == 42) && !step.retried
        ) {
            retry(step, status)
            return
        }
        emit(
            "callback", kind, step.label,
            "status=$status${if (tx != null) " | tx=${lePhyLabel(tx)}" else ""} | " +
                "inFlightMs=${nowMs() - startedAtMs}",
        )
        // Any status other than success, including 35 or 42 on a step already retried, is
        // FAILED_STATUS.
        complete(step.token, if (status == BluetoothGatt.GATT_SUCCESS) GateOutcome.COMPLETED else GateOutcome.FAILED_STATUS)
    }

    private fun retry(step: Step, status: Int) {
        synchronized(lock) {
            // Identity check: if the step already completed or timed out before the retry lock was
            // taken, the retry is abandoned.
            if (current !== step) return
            step.retried = true
            if (step.fallback != null) {
                step.useFallback = true
                // After switching to the fallback, completion by onPhyRead requires a read-back tx
                // of 1 instead of the original expectation.
                step.expectedTx = 1
            }
            current = null
            // The retried step goes back to the head. freeAtMs holds every dispatch, not just this
            // one, for retryDelayMs.
            queue.addFirst(step) // ahead of everything queued behind it
            freeAtMs = nowMs() + timing.retryDelayMs
        }
        emit(
            "retry", step.kind, step.label,
            "status=$status | delayMs=${timing.retryDelayMs} | on1M=${step.fallback != null}",
        )
        pump()
    }

    private fun complete(token: Long, outcome: GateOutcome) {
        val droppedStuckSteps = ArrayList<Step>()
        val finished = synchronized(lock) {
            // Returns from complete entirely. Whichever of callback, timeout or refusal arrives
            // second finds current cleared or a newer token and does nothing.
            val head = current ?: return // lost the race to a callback/timeout
            if (head.token != token) return
            current = null
            val now = nowMs()
            // A refused start (NOT_QUEUED) uses the refusal backoff whatever its kind. Every other
            // outcome uses the settle delay of the finished kind.
            freeAtMs = now + settleFor(head.kind, outcome)
            // Only MTU and PHY are parked. A timed-out connection update or discovery just
            // settles, and the queue continues.
            if (outcome == GateOutcome.TIMED_OUT && head.kind in stuckKinds) {
                // The timed-out procedure may still complete late: park the kind and drop its
                // not-yet-started steps; the kind re-opens when the late callback arrives or
                // the TTL expires.
                stuckUntilMs[head.kind] = now + timing.stuckTtlMs
                val it = queue.iterator()
                while (it.hasNext()) {
                    val queued = it.next()
                    if (queued.kind == head.kind) {
                        it.remove()
                        droppedStuckSteps.add(queued)
                    }
                }
            }
            head
        }
        emit("done", finished.kind, finished.label, "outcome=${outcome.name.lowercase()}")
        // An exception from onDone is swallowed, so the queue still advances.
        runCatching { finished.onDone?.invoke(outcome) }
        droppedStuckSteps.forEach { finishNotStarted(it, GateOutcome.DROPPED_STUCK) }
        pump()
    }

    private fun finishNotStarted(step: Step, outcome: GateOutcome) {
        emit("dropped", step.kind, step.label, "outcome=${outcome.name.lowercase()}")
        runCatching { step.onDone?.invoke(outcome) }
    }

    // Shows up to the last four changes as milliseconds before the loss, or "none" when the
    // history is empty.
    private fun recentSummary(snapshot: List<RecordedChange>, lostAt: Long): String =
        snapshot.takeLast(4).joinToString(",") { "${it.kind.key}@-${lostAt - it.atMs}ms" }.ifEmpty { "none" }

    private fun emit(event: String, kind: LlProcedure?, label: String, extra: String) {
        log(
            "BENCHMARK ll_gate: link=$link | role=${role.label} | event=$event" +
                (if (kind != null) " | proc=${kind.label}" else "") +
                (if (label.isNotEmpty()) " | label=$label" else "") +
                (if (extra.isNotEmpty()) " | $extra" else ""),
        )
    }
}
