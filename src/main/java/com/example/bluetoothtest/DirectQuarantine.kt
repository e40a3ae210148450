package com.example.bluetoothtest

/**
 * Containment for a Direct group whose removal could not be confirmed.
 *
 * While [active], the ledger marks Direct as quarantined and captured discovery pause leases are
 * held until the group is confirmed gone. Retries every [RETRY_MS]; after [MAX_RETRIES] failures
 * it reports stuck through [notice] and from then on only checks every [SLOW_CHECK_MS].
 */
class DirectQuarantine(
    private val openPort: () -> P2pPort,
    private val record: DirectGroupRecord,
    private val ledger: WifiLedger,
    private val scheduler: DirectGroup.Scheduler,
    private val notice: (Boolean) -> Unit,
    private val log: (String) -> Unit,
) {
    /**
     * With these values a failing group is retried every 10 s. The sixth failure (about a minute
     * after entry) marks it stuck and switches to 60 s checks. Each round is capped at 5 s.
     */
    companion object {
        const val RETRY_MS = 10_000L
        const val RETRY_TIMEOUT_MS = 5_000L
        const val MAX_RETRIES = 6
        const val SLOW_CHECK_MS = 60_000L
    }

    /**
     * Only this flag is volatile, so [active] can be read from any thread; the other fields are
     * plain.
     */
    @Volatile private var activeFlag = false
    val active: Boolean get() = activeFlag

    private var name: String? = null
    private var owned = false
    private var claimOwner: String? = null
    private var retries = 0
    private var stuck = false
    private var scheduled: DirectGroup.Cancelable? = null
    private val leases = ArrayList<DiscoveryPauseLease>()
    private val roundTimers = ArrayList<DirectGroup.Cancelable>()
    private var roundPort: P2pPort? = null
    private var roundTimer: DirectGroup.Cancelable? = null
    private var roundLive = false
    private var round = 0

    /** Enter containment; does nothing if already active. */
    fun enter(name: String?, claimOwner: String, clear: Boolean = true) {
        if (activeFlag) return   // already contained; first entry's timers govern
        activeFlag = true
        this.name = name
        // Ownership needs a name, so an unnamed entry never removes an unreadable group.
        this.owned = clear && name != null
        this.claimOwner = claimOwner
        retries = 0
        stuck = false
        ledger.directQuarantined = true
        log(WifiLog.upgrade("quarantine", "reason" to "entered"))
        schedule(RETRY_MS)
    }

    /** Hold a discovery lease until containment clears; resumes it at once when not active. */
    fun holdLease(lease: DiscoveryPauseLease) {
        // A lease offered while inactive is resumed here so it is never parked with nothing to
        // release it.
        if (!activeFlag) { lease.resume(); return }
        leases.add(lease)
    }

    private fun schedule(delay: Long) {
        // Cancelling first keeps at most one pending retry.
        scheduled?.cancel()
        scheduled = scheduler.post(delay) { retry() }
    }

    private fun retry() {
        if (!activeFlag) return
        // Each round gets a new id; callbacks from an older round compare against it and are
        // ignored.
        round += 1
        val roundId = round
        roundLive = true
        val port = try {
            openPort()
        } catch (e: RuntimeException) {
            // A port that cannot be obtained counts as a failed round.
            roundLive = false
            failed()
            return
        }
        roundPort = port
        // Whichever comes first (this timeout, the open callback or the removal result) ends the
        // round; endRound lets only the first one count.
        roundTimer = scheduler.post(RETRY_TIMEOUT_MS) {
            if (endRound(roundId)) failed()
        }
        val opened = try {
            port.open { if (endRound(roundId)) failed() }
        } catch (e: RuntimeException) {
            false
        }
        if (!opened) { if (endRound(roundId)) failed(); return }
        // Every async callback of this round checks this, so late results after timeout or
        // confirmation do nothing.
        val liveRound = { roundId == round && roundLive && activeFlag }
        // Once stuck, only read the group state on the slow cadence; removal is not retried.
        if (stuck) {
            port.readGroup { read ->
                if (!liveRound()) return@readGroup
                val gone = when (read) {
                    GroupRead.Absent -> true
                    // An unnamed group or one that is not ours means ours is gone.
                    is GroupRead.Present ->
                        read.group.networkName.let { it == null || isOurs(it) == false }
                    else -> false
                }
                if (!endRound(roundId)) return@readGroup
                // A slow-check miss does not add to retries; stuck stays set until confirmed.
                if (gone) confirm(true, null) else slowFailed()
            }
            return
        }

        // Read, then remove our group if present. Inconclusive outcomes keep retrying.
        val removal = DirectRemoval(
            port, scheduler, alive = liveRound,
            track = { roundTimers.add(it) },
        )
        val expected = name
        removal.run(
            isOurs = this::isOurs,
            // Remove an unreadable group only when we own the contained name and the record
            // does not deny it.
            removeUnreadable = owned &&
                expected != null &&
                record.containsOrNull(expected) != false,
            done = { outcome ->
                if (!endRound(roundId)) return@run
                when (outcome) {
                    DirectRemoval.Outcome.Absent,
                    is DirectRemoval.Outcome.Other -> confirm(true, null)
                    is DirectRemoval.Outcome.Removed -> confirm(false, outcome.name ?: expected)
                    is DirectRemoval.Outcome.Unconfirmed,
                    DirectRemoval.Outcome.Unknown -> failed()
                }
            },
        )
    }

    /**
     * Returns true exactly once per live round. It cancels the timeout and confirmation timers and
     * closes the channel, ignoring close errors.
     */
    private fun endRound(roundId: Int): Boolean {
        if (roundId != round || !roundLive) return false
        roundLive = false
        roundTimer?.cancel()
        roundTimer = null
        roundTimers.forEach { runCatching { it.cancel() } }
        roundTimers.clear()
        val port = roundPort
        roundPort = null
        runCatching { port?.closeChannel() }
        return true
    }

    // Our stored name matches directly; otherwise the ownership record decides (null = unknown).
    internal fun isOurs(networkName: String): Boolean? {
        val expected = name
        if (expected != null && networkName == expected) return true
        return record.containsOrNull(networkName)
    }

    private fun failed() {
        retries += 1
        // Retries are not reset once stuck, so every later failure takes the slow path and the
        // stuck notice fires once.
        if (retries >= MAX_RETRIES) {
            if (!stuck) {
                stuck = true
                notice(true)
                log(WifiLog.upgrade("quarantine", "reason" to "stuck"))
            }
            schedule(SLOW_CHECK_MS)
        } else {
            schedule(RETRY_MS)
        }
    }

    private fun slowFailed() {
        if (!stuck) {
            stuck = true
            notice(true)
            log(WifiLog.upgrade("quarantine", "reason" to "stuck"))
        }
        schedule(SLOW_CHECK_MS)
    }

    private fun confirm(clear: Boolean, removedName: String?) {
        // Clear the whole record on proved absence; after a removal, drop only the removed name.
        if (clear) record.tryClear() else if (removedName != null) record.tryRemove(removedName)
        // Flags are cleared and active set false before leases resume, so a holdLease made during
        // a resume releases its lease at once.
        ledger.directQuarantined = false
        claimOwner?.let { ledger.releaseDirect(it) }
        claimOwner = null
        activeFlag = false
        notice(false)
        log(WifiLog.upgrade("quarantine", "reason" to "confirmed"))
        // Copy then clear, so a resume that reaches back into this object cannot disturb the
        // iteration. runCatching keeps one failing lease from blocking the rest.
        val parked = leases.toList()
        leases.clear()
        for (lease in parked) runCatching { lease.resume() }
    }
}
