package com.example.bluetoothtest

/**
 * Paces one link's sends to [seedKbps] with a token bucket: each send spends credit, credit
 * refills at the seed rate up to [burstMs] worth, and [waitNs] tells how long a sender must wait
 * until its debt is paid. On-time reports from the far end may raise the seed ([holdSeed]).
 */
class LinkPacer(
    seedKbps: Int,
    private val burstMs: Long = BURST_MS,
    private val clockNs: () -> Long = System::nanoTime,
) {
    /** Current pacing rate. */
    @Volatile
    var seedKbps: Int = seedKbps.coerceIn(MIN_KBPS, MAX_KBPS)
        private set

    /** Why the drain guard held back the last raise, or null when it did not. */
    @Volatile
    var lastDrainGuardBlock: DrainGuardBlock? = null
        private set

    private var creditBits = 0.0
    private var refilledAtNs = clockNs()
    private var windowStartNs = refilledAtNs
    private var heldNs = 0L
    private var writeBlockedNs = 0L
    private var previousBacklogMs = -1L
    private var lastDroppedMedia = -1L

    /** Sets the pacing rate, e.g. when the link's carrier changes. */
    @Synchronized
    fun seed(kbps: Int) {
        refill(clockNs())
        seedKbps = kbps.coerceIn(MIN_KBPS, MAX_KBPS)
    }

    /** Spends credit for [bytes] just written. */
    @Synchronized
    fun onSent(bytes: Int) {
        refill(clockNs())
        creditBits -= bytes * 8.0
    }

    /** Nanoseconds until the credit is back to zero; 0 when a send may go now. */
    @Synchronized
    fun waitNs(): Long {
        refill(clockNs())
        if (creditBits >= 0.0) return 0L
        return (-creditBits / (seedKbps * 1000.0) * 1_000_000_000.0).toLong().coerceAtLeast(1L)
    }

    /** Time the sender spent held by this pacer. */
    @Synchronized
    fun noteHeld(ns: Long) {
        if (ns > 0) heldNs += ns
    }

    /** Time the sender spent blocked in the link's own write. */
    @Synchronized
    fun noteWriteBlocked(ns: Long) {
        if (ns > 0) writeBlockedNs += ns
    }

    /**
     * One on-time report: the far end gets media on time, so a sender backlog of at least
     * [SEED_RAISE_BACKLOG_MS] means this pacer, not the link, holds the stream back, and the
     * seed rises by [RAISE_FACTOR]. [backlogMs] is -1 when not measured (no raise). With
     * [drainGuard] the raise is refused when media was shed since the last report
     * ([droppedMedia], -1 when not probed) or the writer spent more time blocked in the link
     * than held here; the refusal is kept in [lastDrainGuardBlock]. True when the seed rose.
     */
    @Synchronized
    fun holdSeed(backlogMs: Long, drainGuard: Boolean, droppedMedia: Long): Boolean {
        val now = clockNs()
        val windowNs = (now - windowStartNs).coerceAtLeast(1L)
        val writeBlockedPercent = writeBlockedNs * 100 / windowNs
        val heldPercent = heldNs * 100 / windowNs
        val shed = droppedMedia >= 0 && lastDroppedMedia >= 0 && droppedMedia > lastDroppedMedia
        val previous = previousBacklogMs
        // Each report starts a fresh window for the next one.
        windowStartNs = now
        heldNs = 0L
        writeBlockedNs = 0L
        previousBacklogMs = backlogMs
        if (droppedMedia >= 0) lastDroppedMedia = droppedMedia
        lastDrainGuardBlock = null
        if (backlogMs < SEED_RAISE_BACKLOG_MS) return false
        if (drainGuard && (shed || writeBlockedPercent > heldPercent)) {
            lastDrainGuardBlock = DrainGuardBlock(previous, backlogMs, writeBlockedPercent, heldPercent, shed)
            return false
        }
        val raised = (seedKbps * RAISE_FACTOR).toInt().coerceIn(MIN_KBPS, MAX_KBPS)
        if (raised <= seedKbps) return false
        refill(now)
        seedKbps = raised
        return true
    }

    private fun refill(now: Long) {
        val elapsedNs = (now - refilledAtNs).coerceAtLeast(0L)
        refilledAtNs = now
        val capBits = seedKbps * burstMs.toDouble()
        creditBits = minOf(capBits, creditBits + seedKbps * 1000.0 * elapsedNs / 1_000_000_000.0)
    }

    companion object {
        const val MIN_KBPS = 50
        const val MAX_KBPS = 20_000
        /** Credit a quiet link may save up. */
        const val BURST_MS = 40L
        /** Backlog from which an on-time report raises the seed (as PacerQueueConfig logs). */
        const val SEED_RAISE_BACKLOG_MS = 500L
        const val RAISE_FACTOR = 1.25
    }
}
