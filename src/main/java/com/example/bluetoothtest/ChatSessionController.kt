package com.example.bluetoothtest

import kotlin.math.pow

/**
 * The client half of [ChatSessionPolicy]: decides when to dial a chat
 * session to a peer (at most one running session per peer) and when to
 * end running ones, with backoff bookkeeping for every attempt.
 *
 * The caller asks [dialDecision] per dial attempt, reports back via
 * [onConnectFailed] / [onDialStarted], feeds [onExchangeResult] after every
 * exchange, and calls [tick] each cycle to end sessions whose peer left
 * the chat.
 */
class ChatSessionController(
    private val node: StoreForwardNode,
    val presence: ChatPresence,
    private val policy: ChatSessionPolicy = ChatSessionPolicy(),
    private val nowMs: () -> Long,
    private val random: () -> Double = { Math.random() },
    private val enabled: () -> Boolean = {
        MessagingV2Feature.enabled && MessagingV2ChatFeature.enabled
    },
    /** Sink for BENCHMARK log lines. */
    private val log: (String) -> Unit = {},
) {
    private class PeerState {
        var nextAllowedMs: Long = 0L   // earliest next dial attempt
        var lastEndMs: Long = 0L       // last session end (gates reopen)
        var dialStartedMs: Long = 0L
        var dialing: Boolean = false
        var failures: Int = 0          // consecutive, drives backoff
        var chatSessions: Int = 0      // how many reached a chat
    }

    private val peers = HashMap<String, PeerState>()
    private fun state(peer: NodeId) = peers.getOrPut(peer.toString()) { PeerState() }

    // ── Capability gates ────────────────────────────────────────

    /** May a session with this peer enter the chat state? Requires the
        feature, v2, a trusted peer without changed keys, and chat interest
        (for a dialer: an open or lingering thread). */
    fun chatCapable(peer: NodeId, dialer: Boolean = false): Boolean {
        if (!enabled() || node.v2 == null) return false
        if (!node.isTrustedPeer(peer)) return false
        node.contacts[peer]?.let { if (it.keysChanged) return false }
        val level = presence.interest(peer)
        // A dialer ignores FOREGROUND-only interest. A responder accepts any level except NONE.
        return if (dialer) (level == ChatInterest.OPEN || level == ChatInterest.LINGER)
        else level != ChatInterest.NONE
    }

    /** Ends chat sessions whose peer's interest lapsed past
        [ChatSessionPolicy.leftGraceMs], or every session when disabled.
        Returns the peers whose sessions were ended. */
    fun tick(): List<NodeId> {
        val now = nowMs()
        val ended = ArrayList<NodeId>()
        for (session in node.chatSessions()) {
            val peer = session.peerId
            // Foreground interest only counts on the responder side.
            val stale = !enabled() ||
                now - presence.lastInterestMs(peer, foregroundCounts = !session.isInitiator) >
                policy.leftGraceMs
            if (stale) {
                session.endChat()
                ended += peer
                log(
                    "BENCHMARK message_v2 chat end peer=${shortLabel(peer)} why=" +
                        if (enabled()) "thread_left" else "disabled",
                )
            }
        }
        return ended
    }

    /** Gate verdict for one dial attempt to this peer. */
    @Synchronized
    fun dialDecision(peer: NodeId, gate: ChatGate): ChatDial {
        if (!enabled() || node.v2 == null) return ChatDial.Skip("disabled")
        val contact = node.contacts[peer]
        if (contact == null || contact.state != ContactState.ACCEPTED) {
            return ChatDial.Skip("not_contact")
        }
        if (contact.keysChanged) return ChatDial.Skip("keys_changed")

        // Dial only while the chat thread is open.
        if (presence.interest(peer) != ChatInterest.OPEN) {
            return ChatDial.Skip("thread_closed")
        }

        gate.blockedBy()?.let { return ChatDial.Skip(it) }

        // A session already running for this peer (e.g. a live responder) -
        // never dial a second one.
        if (node.chatSessionActive(peer)) return ChatDial.Skip("session_running")

        val now = nowMs()
        val s = state(peer)

        // A dial that has been in flight for over [policy.dialTimeoutMs] with
        // no outcome is treated as a failure and the peer is backed off, so
        // the loop cannot wedge on it. A fresh in-flight dial stops here
        // until its outcome lands.
        if (s.dialing) {
            // With the default 60_000 timeout, a dial started at 0 counts as a failure from 60_000
            // on, and its backoff is measured from then.
            if (now - s.dialStartedMs >= policy.dialTimeoutMs) {
                s.dialing = false
                s.failures += 1
                s.nextAllowedMs = now + retryDelayMs(s.failures)
            } else {
                return ChatDial.Skip("dial_in_flight")
            }
        }

        // Tie-breaker: the higher NodeId waits an extra
        // [ChatSessionPolicy.higherIdWaitMs], so a symmetric race between
        // two peers usually leaves a single dialer.
        val higher = node.nodeId.toString() > peer.toString()
        val extraWait = if (higher) policy.higherIdWaitMs else 0L
        // The wait base is the later of the thread opening and the last session end. For example,
        // opened at 10_000 and last end at 3_000 means the higher side may dial no earlier than
        // 14_000.
        val lastEndMs = maxOf(presence.openedAtMs(peer) ?: 0L, s.lastEndMs)
        val allowedAt = maxOf(s.nextAllowedMs, lastEndMs + extraWait)
        if (now < allowedAt) {
            // Wait carries an absolute time, not a remaining duration.
            return ChatDial.Wait(
                allowedAt,
                if (higher) "tie_break_or_backoff" else "backoff",
            )
        }
        return ChatDial.Start
    }

    @Synchronized
    fun onDialStarted(peer: NodeId) {
        state(peer).apply {
            dialing = true
            dialStartedMs = nowMs()
        }
    }

    @Synchronized
    fun onConnectFailed(peer: NodeId) {
        state(peer).apply {
            dialing = false
            failures += 1
            // The failure count grows with each failed connect, so each retry waits longer, up to
            // retryMaxMs.
            nextAllowedMs = nowMs() + retryDelayMs(failures)
        }
    }

    @Synchronized
    fun onExchangeResult(result: StoreForwardSyncResult) {
        val s = state(result.peer)
        val now = nowMs()
        // Read before clearing, so we can tell our own dial from an exchange we only answered.
        val wasDialing = s.dialing
        s.dialing = false
        s.lastEndMs = now
        when (result.outcome) {
            StoreForwardSyncOutcome.COMPLETE -> {
                s.failures = 0
                // Chat exchanges reopen fast; a dialed exchange without chat
                // backs off, measured from now.
                val gap = if (result.chat) policy.reopenDelayMs
                    else if (wasDialing) policy.noChatBackoffMs else 0L
                s.nextAllowedMs = now + gap
            }
            StoreForwardSyncOutcome.SUSPENDED_LOCAL,
            StoreForwardSyncOutcome.SUSPENDED_BY_PEER -> {
                // Not a failure: reopen after the reopen delay.
                s.nextAllowedMs = now + policy.reopenDelayMs
            }
            StoreForwardSyncOutcome.RATE_LIMITED -> {
                // Back off on the session cadence, not the retry cadence.
                s.failures += 1
                s.nextAllowedMs = now + policy.noChatBackoffMs
            }
            StoreForwardSyncOutcome.TIMEOUT,
            StoreForwardSyncOutcome.INTERRUPTED,
            StoreForwardSyncOutcome.FAILED -> {
                s.failures += 1
                s.nextAllowedMs = now + retryDelayMs(s.failures)
            }
        }
        // Counted for every outcome, including failures, whenever the exchange reached chat.
        if (result.chat) s.chatSessions += 1
    }

    private fun retryDelayMs(failures: Int): Long {
        // With the defaults, 1 failure gives 8_250, 2 give 12_375, and 6 give about 62_648, which
        // is capped to 60_000. Capping the exponent at 32 keeps the power bounded.
        val exp = policy.retryBaseMs.toDouble() * 1.5.pow(failures.coerceIn(0, 32).toDouble())
        val capped = exp.coerceAtMost(policy.retryMaxMs.toDouble())
        // random() is in [0, 1), so with jitter 0.15 the factor is in [0.85, 1.15). A capped
        // 60_000 becomes 51_000 up to just under 69_000.
        val jitter = 1.0 + policy.jitter * (2.0 * random() - 1.0)
        return (capped * jitter).toLong()
    }

    @Synchronized
    fun failures(peer: NodeId): Int = peers[peer.toString()]?.failures ?: 0
}
