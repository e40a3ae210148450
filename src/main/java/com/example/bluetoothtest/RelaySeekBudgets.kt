package com.example.bluetoothtest

import kotlin.collections.ArrayDeque

/**
 * Four rolling budgets for relayed seeks: duty time, scan time, dials and
 * handshakes. Each charge counts for [WINDOW_MS] after it was made, and every
 * limit is multiplied by the current scale (clamped to 1..20).
 *
 *   duty      Wall time of searches that ended without becoming ready.
 *   scans     Scan time charged while searching; dropped again when the
 *             search that made it ends ready.
 *   dial      One per dial attempt.
 *   handshake One per connection handshake.
 *
 * The budgets count as exhausted once duty time runs short or no dial or
 * handshake is left; [exhaustedFor] reports how long that has lasted.
 */
class RelaySeekBudgets(
    private val clock: () -> Long,
    private val scale: () -> Int = { RelaySeekFeature.budgetScale },
) {
    companion object {
        const val WINDOW_MS = 600_000L
        const val DUTY_MS = 60_000L
        const val SCAN_MS = 30_000L
        const val DIALS = 12
        const val HANDSHAKES = 12
        /** Minimum pause between the end of one search and the next admission. */
        const val GAP_MS = 10_000L
        const val FLAG_WITHDRAW_AFTER_MS = 60_000L
    }

    private class Charge(val atMs: Long, val amount: Long, val search: Any?)

    private val duty = ArrayDeque<Charge>()
    private val scans = ArrayDeque<Charge>()
    private val dials = ArrayDeque<Charge>()
    private val handshakes = ArrayDeque<Charge>()
    private var lastSearchEndMs: Long? = null
    private var exhaustedSinceMs: Long? = null

    private fun trim(now: Long) {
        for (c in listOf(duty, scans, dials, handshakes)) {
            // Trimming from the front works only while charges arrive in time order. A charge
            // expires exactly WINDOW_MS after it was made.
            while (c.isNotEmpty() && now - c.first().atMs >= WINDOW_MS) c.removeFirst()
        }
    }

    // With a scale of 0 the limits stay at their base. With a scale of 3, duty becomes 180_000 ms.
    private fun limit(base: Long): Long = base * scale().coerceIn(1, 20)

    @Synchronized
    fun dutyLeftMs(now: Long = clock()): Long {
        trim(now)
        return (limit(DUTY_MS) - duty.sumOf { it.amount }).coerceAtLeast(0)
    }

    @Synchronized
    fun scanLeftMs(now: Long = clock()): Long {
        trim(now)
        return (limit(SCAN_MS) - scans.sumOf { it.amount }).coerceAtLeast(0)
    }

    @Synchronized
    fun dialsLeft(now: Long = clock()): Int {
        trim(now)
        return (limit(DIALS.toLong()) - dials.size).toInt().coerceAtLeast(0)
    }

    @Synchronized
    fun handshakesLeft(now: Long = clock()): Int {
        trim(now)
        return (limit(HANDSHAKES.toLong()) - handshakes.size).toInt().coerceAtLeast(0)
    }

    /**
     * Result of [admit]: either an allowance of min(requested, remaining duty),
     * or a refusal with the name of the budget or rule that blocked it.
     */
    sealed class Admission {
        class Accept(val allowanceMs: Long) : Admission()
        class Refuse(val reason: String) : Admission()
    }

    @Synchronized
    fun admit(budget: Int, requestedMs: Long, now: Long = clock()): Admission {
        trim(now)
        // Pacing is checked before any budget, so any search that finished less than GAP_MS ago
        // causes a refusal.
        lastSearchEndMs?.let { if (now - it < GAP_MS) return Admission.Refuse("pacing") }
        if (dialsLeft(now) < 1) return Admission.Refuse("dials")
        if (handshakesLeft(now) < 1) return Admission.Refuse("handshakes")
        val duty = dutyLeftMs(now)
        val allowance = RelaySeek.minAllowanceMs(budget)
        if (duty < allowance) return Admission.Refuse("duty")
        // The grant is capped by the remaining duty, not by the minimum. At scale 1 with 45 s
        // spent, a 30 s request gets 15_000 ms.
        return Admission.Accept(minOf(requestedMs, duty))
    }

    @Synchronized
    fun chargeScan(ms: Long, search: Any?, now: Long = clock()) {
        if (ms > 0) scans.addLast(Charge(now, ms, search))
        noteExhaustion(now)
    }

    @Synchronized
    fun chargeDial(search: Any?, now: Long = clock()) {
        dials.addLast(Charge(now, 1, search))
        noteExhaustion(now)
    }

    @Synchronized
    fun chargeHandshake(search: Any?, now: Long = clock()) {
        handshakes.addLast(Charge(now, 1, search))
        noteExhaustion(now)
    }

    @Synchronized
    fun finish(search: Any, startedMs: Long, ready: Boolean, now: Long = clock()) {
        lastSearchEndMs = now
        if (ready) {
            // Matches by identity, so scan charges are dropped only when the same search object
            // was passed to chargeScan; charges made with null are never dropped.
            scans.removeAll { it.search === search }
        } else {
            // The whole wall time is charged at the end, so it stays counted for WINDOW_MS after
            // the search ends. A clock that moved backwards charges zero.
            duty.addLast(Charge(now, (now - startedMs).coerceAtLeast(0), search))
        }
        noteExhaustion(now)
    }

    /** Exhausted when less than 9 s of duty time or no dial or handshake is left. */
    @Synchronized
    fun exhausted(now: Long = clock()): Boolean =
        dutyLeftMs(now) < 9_000L || dialsLeft(now) < 1 ||
            handshakesLeft(now) < 1

    /**
     * True when the budgets have been exhausted without interruption for at
     * least [ms].
     */
    @Synchronized
    fun exhaustedFor(ms: Long, now: Long = clock()): Boolean {
        // Refreshed first so that a recovery since the last charge clears the start.
        noteExhaustion(now)
        val since = exhaustedSinceMs ?: return false
        return now - since >= ms
    }

    private fun noteExhaustion(now: Long) {
        val spent = dutyLeftMs(now) < 9_000L || dialsLeft(now) < 1 ||
            handshakesLeft(now) < 1
        // Keeps the first moment of an unbroken exhausted stretch; any recovery clears it, so a
        // later exhaustion starts counting again from zero.
        exhaustedSinceMs = if (spent) exhaustedSinceMs ?: now else null
    }

    /** One compact line with the spent part of every budget. */
    @Synchronized
    fun line(now: Long = clock()): String =
        "relayed_seek_budget: duty_ms=${limit(DUTY_MS) - dutyLeftMs(now)} | " +
            "scan_ms=${limit(SCAN_MS) - scanLeftMs(now)} | " +
            "dials=${limit(DIALS.toLong()) - dialsLeft(now)} | " +
            "handshakes=${limit(HANDSHAKES.toLong()) - handshakesLeft(now)} | " +
            "exhausted=${exhausted(now)}"
}
