package com.example.bluetoothtest

import android.content.Context
import android.util.Log
import java.util.Random

/**
 * Applies the user's call-blocking choices: the gate that runs before an incoming call rings,
 * and the filtering of discovered streams by blocked and reported people.
 */
object CallBlocking {

    /** Keep calls only from verified contacts. Off by default. */
    const val PREF_BLOCK_UNKNOWN = "block_unknown_callers"

    /** Source of the decline jitter, see [CallBlockingPolicy.declineDelayMs]. */
    private val random = Random()

    /**
     * The setting is read on every gate call rather than cached, so a change applies to the next
     * incoming call; a missing key means off.
     */
    fun blockUnknown(context: Context): Boolean =
        context.applicationContext
            .getSharedPreferences("bluetooth_video_settings", Context.MODE_PRIVATE)
            .getBoolean(PREF_BLOCK_UNKNOWN, false)

    /** A fresh (jittered) timer per call, never a cached one. */
    fun declineDelayMs(): Long = CallBlockingPolicy.declineDelayMs(random)

    /**
     * Maps [PeerIdentityGate]'s trust state onto the policy. A state that cannot be read
     * (`null`) maps to [ContactStanding.UNKNOWN].
     */
    internal fun standingOf(state: VerificationState?): ContactStanding = when (state) {
        VerificationState.VERIFIED -> ContactStanding.VERIFIED
        VerificationState.UNVERIFIED -> ContactStanding.NOT_VERIFIED
        else -> ContactStanding.UNKNOWN
    }

    /**
     * Builds the [CallGate] that decides, before any ring, whether an incoming caller rings.
     *
     * It evaluates [CallBlockingPolicy.decide] and nothing else. The "block unknown callers"
     * setting is ignored while [NameWindowGate.allowAnyone] is on, and the standing is read
     * through [PeerIdentityGate]'s store.
     *
     * Fails open: if anything in the decision throws, the call rings.
     */
    fun gate(context: Context): CallGate = CallGate { caller ->
        // The whole decision runs inside the guard, so any fault rings rather than refusing.
        runCatching {
            // This is installed before PersonPolicy.blocked is consulted below, and a failure here
            // rings like any other fault.
            PersonPolicy.ensureInstalled(context)
            // A null fingerprint skips the block lookup, so such a caller can only be declined as
            // unknown, never as a blocked person.
            val blocked = caller.fingerprint
            CallBlockingPolicy.decide(
                blockUnknown = blockUnknown(context) && !NameWindowGate.allowAnyone,
                pseudonymous = caller.pseudonymous,
                blocked = !caller.pseudonymous && blocked != null && PersonPolicy.blocked(blocked),
                standing = if (caller.pseudonymous || blocked == null) {
                    // Pseudonymous callers and callers without a fingerprint are never looked up;
                    // NOT_VERIFIED makes them decline once unknown callers are blocked.
                    ContactStanding.NOT_VERIFIED
                } else {
                    // A missing store or an unreadable state gives null, which maps to UNKNOWN and
                    // rings.
                    standingOf(PeerIdentityGate.store?.state(blocked.nodeId, blocked))
                },
            )
        }.getOrElse { error ->
            // ring, never not-ring: an unreadable store must not silently refuse callers.
            Log.w("BluetoothVideo", "call_blocking: gate failed (${error.javaClass.simpleName}); ringing")
            CallGateDecision.RING
        }
    }

    /**
     * Filters [peers] by what the user has chosen to keep, preserving their order.
     *
     * Peers whose announcement [hiddenRoute] rejects are dropped first; then, if
     * [blockedPrefixes] is not empty, direct peers attributed to a blocked prefix are dropped.
     */
    fun <T> hideBlockedStreams(
        peers: List<T>,
        announcement: (T) -> DiscoveryAnnouncement,
        blockedPrefixes: Set<String>,
        recognised: (DiscoveryAnnouncement) -> String?,
        hiddenRoute: (DiscoveryAnnouncement) -> Boolean = { false },
    ): List<T> {
        // An empty list is returned as is, without calling announcement.
        if (peers.isEmpty()) return peers
        // hiddenRoute is applied to every peer even when no prefix is blocked; its default keeps
        // everyone.
        val authenticatedHidden = peers.filter { !hiddenRoute(announcement(it)) }
        // With no blocked prefixes, attribution is skipped and recognised is never called.
        if (blockedPrefixes.isEmpty()) return authenticatedHidden
        return hideByPrefix(authenticatedHidden, announcement, blockedPrefixes, recognised)
    }

    // Only direct routes (route cost 0) are attributed to a person and hidden by prefix.
    private fun <T> hideByPrefix(
        peers: List<T>,
        announcement: (T) -> DiscoveryAnnouncement,
        blockedPrefixes: Set<String>,
        recognised: (DiscoveryAnnouncement) -> String?,
    ): List<T> = peers.filterNot { peer ->
        val route = announcement(peer)
        // Relayed routes are kept regardless of prefix, and so is a peer with no attributed
        // prefix. For a stable announcement, each node id prefix byte becomes two lowercase hex
        // digits, so 0x0a, 0x1b gives "0a1b", which is matched against blockedPrefixes exactly.
        route.routeCost == 0 && attributedPrefix(route, recognised).let { it != null && it in blockedPrefixes }
    }

    // Rotating announcements are attributed through [recognised]; stable ones by their hex node id prefix.
    private fun attributedPrefix(
        route: DiscoveryAnnouncement,
        recognised: (DiscoveryAnnouncement) -> String?,
    ): String? =
        if (route.rotating) recognised(route)
        else route.nodeIdPrefix.joinToString("") { "%02x".format(it) }

    /**
     * Filters discovered [peers] by blocked people, reported streams and streams
     * [PersonPolicy.streamHidden] hides.
     */
    fun hideBlockedStreams(context: Context, peers: List<BleL2capPeer>): List<BleL2capPeer> =
        hideBlockedStreams(
            peers = peers,
            announcement = BleL2capPeer::announcement,
            blockedPrefixes = BlockedPeople.cachedPrefixes(context) + LocalReporting.prefixes(context),
            // Streams no one recognises have no name to match.
            recognised = { RotatingDiscovery.recognize(it).singleOrNull()?.contact?.toString()?.take(12) },
            hiddenRoute = PersonPolicy::streamHidden,
        )
}
