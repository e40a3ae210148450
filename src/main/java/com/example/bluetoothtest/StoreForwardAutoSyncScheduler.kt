/*
 * Decides, per peer key, whether an automatic sync should start now, wait until a given time or be
 * skipped, and allows only one sync in flight across all peers. Callers ask decide, call begin
 * when they start a sync, then report through onResult, onConnectFailed or cancel. finish stores
 * the end time, the failure count and a fresh jitter factor, and the next decide reads all three.
 * Every public method that touches the peer map or the in-flight slot is synchronized on the
 * instance.
 */
package com.example.bluetoothtest

import kotlin.math.pow
import kotlin.ranges.coerceIn
import kotlin.text.take

class StoreForwardAutoSyncScheduler(
    private val policy: AutoSyncPolicy,
    private val localKey: String,
    private val random: () -> Double = { Math.random() },
) {
    // firstSeenMs only matters until the first finish sets lastEndMs.
    private class Peer(val firstSeenMs: Long) {
        var failures = 0
        var lastEndMs: Long? = null
        var jitterFactor = 1.0
    }

    private val peers = HashMap<String, Peer>()
    // One slot shared by all peers; inFlightSinceMs lets decide expire it after the policy
    // timeout.
    private var inFlightKey: String? = null
    private var inFlightSinceMs = 0L

    fun intervalMs(reason: AutoSyncReason, failures: Int): Long {
        val base = if (reason == AutoSyncReason.PULL) policy.pullMinMs else policy.outboxMinMs
        val cap = if (reason == AutoSyncReason.PULL) policy.pullMaxMs else policy.outboxMaxMs
        // The exponent is clamped to 0..32. For example, with a minimum of 1000 ms, a base of 2
        // and 3 failures, this gives 8000 ms, unless the cap is lower.
        return minOf(base * policy.base.pow(failures.coerceIn(0, 32)), cap.toDouble()).toLong()
    }

    @Synchronized
    fun failures(key: String): Int = peers[key]?.failures ?: 0

    @Synchronized
    fun inFlight(): String? = inFlightKey

    @Synchronized
    fun decide(
        key: String,
        nowMs: Long,
        reason: AutoSyncReason?,
        blockedBy: String?,
    ): AutoSyncDecision {
        // Runs first so a stale slot is freed before the in_flight check; a timeout counts as a
        // failure.
        expireInFlight(nowMs)
        // Registered even on a skip, so firstSeenMs is the first time the peer was asked about.
        val peer = peers.getOrPut(key) { Peer(nowMs) }
        if (blockedBy != null) return AutoSyncDecision.Skip(blockedBy)
        if (reason == null) return AutoSyncDecision.Skip("nothing_to_sync")
        if (inFlightKey != null) return AutoSyncDecision.Skip("in_flight")
        // The side with the greater key waits an extra delay.
        val tieBreak = if (localKey > key) policy.tieBreakDelayMs else 0L
        val interval = (intervalMs(reason, peer.failures) * peer.jitterFactor).toLong()
        // With no finished sync yet, only the tie-break delay from first sighting applies: seen at
        // 5000 with a 2000 delay gives next = 7000.
        val next = peer.lastEndMs?.let { it + interval + tieBreak } ?: (peer.firstSeenMs + tieBreak)
        return if (nowMs >= next) AutoSyncDecision.Start(reason) else AutoSyncDecision.Wait(next, reason)
    }

    @Synchronized
    fun begin(key: String, nowMs: Long) {
        // Replaces any current in-flight key without finishing it, so only decide's check keeps
        // syncs to one at a time.
        peers.getOrPut(key) { Peer(nowMs) }
        inFlightKey = key
        inFlightSinceMs = nowMs
    }

    @Synchronized
    fun cancel(key: String) {
        // Leaves failures and lastEndMs untouched, so the next decide times the peer as before.
        if (inFlightKey == key) inFlightKey = null
    }

    @Synchronized
    fun onConnectFailed(key: String, nowMs: Long) {
        // Ignored unless this key is in flight, so a report after a timeout is not counted twice.
        if (inFlightKey == key) finish(key, nowMs, failed = true, keepFailures = false)
    }

    @Synchronized
    fun onResult(key: String, nowMs: Long, outcome: StoreForwardSyncOutcome, progressed: Boolean) {
        val suspended = outcome == StoreForwardSyncOutcome.SUSPENDED_LOCAL ||
            outcome == StoreForwardSyncOutcome.SUSPENDED_BY_PEER
        // Progress is tested first and wins over suspension; suspension records an end time but
        // keeps the failure count.
        when {
            progressed -> finish(key, nowMs, failed = false, keepFailures = false)
            suspended -> finish(key, nowMs, failed = false, keepFailures = true)
            outcome == StoreForwardSyncOutcome.COMPLETE ->
                finish(key, nowMs, failed = true, keepFailures = false)
            else -> finish(key, nowMs, failed = true, keepFailures = false)
        }
    }

    // Jitter example: with jitter 0.2 and random() = 0.25, the factor is 0.9.
    private fun finish(key: String, nowMs: Long, failed: Boolean, keepFailures: Boolean) {
        val peer = peers.getOrPut(key) { Peer(nowMs) }
        if (inFlightKey == key) inFlightKey = null
        // Success resets the count to 0 and failure adds one.
        if (!keepFailures) peer.failures = if (failed) peer.failures + 1 else 0
        peer.lastEndMs = nowMs
        // Random factor in [1 - jitter, 1 + jitter] applied to the next interval.
        peer.jitterFactor = 1.0 + policy.jitter * (2.0 * random() - 1.0)
    }

    private fun expireInFlight(nowMs: Long) {
        val key = inFlightKey ?: return
        if (nowMs - inFlightSinceMs >= policy.inFlightTimeoutMs) {
            finish(key, nowMs, failed = true, keepFailures = false)
        }
    }

    companion object {
        /**
         * Peer keys are the first 12 characters of the node's string form.
         */
        fun keyOf(node: NodeId): String = node.toString().take(12)

        /**
         * Any chunk moved in either direction, or any completion, counts as progress.
         */
        fun progressed(result: StoreForwardSyncResult): Boolean =
            result.chunksSent > 0 ||
                result.chunksReceived > 0 ||
                result.completed.isNotEmpty()
    }
}
