package com.example.bluetoothtest

import kotlin.collections.ArrayDeque

/**
 * Client-side gap detector: tracks chunks missing within the peer's history and sends NACKs for them.
 */
class GattRecoveryReader(private val recovery: GattChunkRecovery) {
    val active: Boolean get() = recovery.peerHello != null

    /**
     * Capped at 1024 and 0 until the peer's hello arrives; every window and horizon check below
     * uses this value.
     */
    private val limit: Int get() = minOf(recovery.peerHello?.historyValues ?: 0, 1024)

    private var highHeard: Int? = null
    private var holes: List<Hole> = emptyList()
    private val nackTimes = ArrayDeque<Long>()

    /** Notes a heard datagram. False means it must be dropped rather than fed to the data channel. */
    fun onHigh(sequence: Int, next: Int): Boolean {
        if (!active) return false
        // Distance of sequence past next: negative is already delivered, 0 is the very next chunk.
        val ahead = seqAfter(sequence, next)
        if (ahead < 0) return false // stale datagram
        if (ahead >= limit) {
            // Datagrams too far ahead are dropped rather than parked
            recovery.note("event=ignored | reason=high_out_of_range | seq=$sequence | next=$next")
            return false
        }
        val heard = highHeard
        // highHeard only moves forward, so a late lower datagram never shrinks the range treated
        // as missing.
        if (heard == null || seqAfter(sequence, heard) > 0) highHeard = sequence
        return true
    }

    /**
     * The earliest sequence of [range] that lies in a known hole, or null when [range] overlaps no hole.
     */
    fun goneHit(range: Gr1.SeqRange): Int? {
        val hole = holes.find { range.overlaps(it.first, it.last) } ?: return null
        // Hole 10..14: range 12..20 gives 12, range 8..11 gives 10.
        return if (seqAfter(range.first, hole.first) > 0) range.first else hole.first
    }

    /**
     * Re-runs gap detection for the newly-parked [pending] sequences. Returns a loss reason once a gap
     * was confirmed dead, otherwise sends NACKs when due and returns null.
     */
    fun update(next: Int, pending: Iterable<Int>, parkedCount: Int, parkedBytes: Int, nowNs: Long): String? {
        val peer = recovery.peerHello ?: return null
        // Assumes pending is in ascending order, as the gap scan below does; -1 when nothing is
        // parked.
        val highestParked = pending.lastOrNull()?.let { seqAfter(it, next) } ?: -1
        // Parked data beyond the peer's history (count, distance or bytes) means next can no
        // longer be resent.
        if (parkedCount > 0 && (highestParked >= limit || parkedCount >= limit || parkedBytes > peer.historyBytes)) {
            return "GATT chunk $next was lost (the peer no longer holds it: $parkedCount later chunks, $parkedBytes bytes)"
        }
        // Drops highHeard once next has passed it, so no gap is built behind next.
        if (highHeard != null && seqAfter(highHeard!!, next) < 0) highHeard = null

        val gaps = mutableListOf<Pair<Int, Int>>()
        var start = next
        for (sequence in pending) {
            // next=5, pending 7,8,11 gives 5..6 and 9..10, leaving start=12; highHeard 14 then
            // adds 12..14.
            if (seqAfter(sequence, start) > 0) gaps += start to (sequence - 1)
            start = sequence + 1
        }
        highHeard?.let { high -> if (seqAfter(high, start) >= 0) gaps += start to high }

        // next=100, limit=64 gives 163.
        val horizon = next + limit - 1 // never request what no longer fits the peer's history
        val previous = holes
        holes = gaps.mapNotNull { (first, last) ->
            if (seqAfter(first, next) >= limit) return@mapNotNull null
            val hole = if (seqAfter(last, horizon) > 0) horizon else last
            // An overlapping earlier hole passes on its first-missing time and request state, so
            // the deadline and retry count survive reshaping.
            val old = previous.find { seqAfter(hole, it.first) >= 0 && seqAfter(it.last, first) >= 0 }
            Hole(first, hole, old?.firstMissingNs ?: nowNs, old?.requests ?: 0, old?.lastRequestNs ?: 0L)
        }
        // Earlier holes that overlap no current hole have been filled and are logged as recovered.
        for (hole in previous) {
            if (holes.none { seqAfter(it.last, hole.first) >= 0 && seqAfter(hole.last, it.first) >= 0 }) {
                recovery.note("event=recovered | seq=${hole.first} | count=${seqAfter(hole.last, hole.first) + 1} | waitedMs=${(nowNs - hole.firstMissingNs) / 1_000_000L} | rounds=${hole.requests}")
            }
        }

        // One second after a hole first went missing it is lost, however many requests were sent.
        holes.firstOrNull { nowNs - it.firstMissingNs >= 1_000_000_000L }?.let {
            return "GATT chunk ${it.first} was lost (${it.requests} requests, ${(nowNs - it.firstMissingNs) / 1_000_000L} ms)"
        }
        requestDue(nowNs)
        return null
    }

    private fun requestDue(nowNs: Long) {
        // Due means never requested, or under 3 requests with 250 ms since the last.
        val due = holes.filter {
            it.requests == 0 || (it.requests < 3 &&
                nowNs - it.lastRequestNs >= 250_000_000L)
        }
        if (due.isEmpty()) return
        // A NACK must fit within this connection's value limit.
        val budget = Gr1.nackRangesFitting(recovery.valueLimit)
        if (budget == 0) return

        // Sliding one-second window: at most 20 NACKs per second.
        while (nackTimes.isNotEmpty() && nowNs - nackTimes.first() >= 1_000_000_000L) nackTimes.removeFirst()
        if (nackTimes.size >= 20) return

        val ranges = mutableListOf<Gr1.SeqRange>()
        val requested = mutableListOf<Hole>()
        for (hole in due) {
            if (ranges.size >= budget) break
            var first = hole.first
            var remaining = seqAfter(hole.last, hole.first) + 1
            while (remaining > 0 && ranges.size < budget) {
                // A range covers at most 255 sequences, so 600 missing become 255, 255 and 90.
                val count = minOf(remaining, 255)
                ranges += Gr1.SeqRange(first, count)
                first += count
                remaining -= count
            }
            // A hole partly covered because the budget ran out still counts as one request round.
            requested += hole
        }
        for (hole in requested) {
            hole.requests += 1
            hole.lastRequestNs = nowNs
        }
        nackTimes.addLast(nowNs)
        recovery.sendNack(ranges)
        recovery.note("event=nack | seq=${ranges.first().first} | ranges=${ranges.size} | round=${requested.maxOf { it.requests }}")
    }

    private class Hole(val first: Int, val last: Int, val firstMissingNs: Long, var requests: Int, var lastRequestNs: Long)
}
