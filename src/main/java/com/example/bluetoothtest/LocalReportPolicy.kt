package com.example.bluetoothtest

import java.util.Locale

/**
 * The pure decisions behind "Report stream": no Android types, so they can be exercised directly.
 */
object LocalReportPolicy {

    /**
     * Runs [block], and calls [hide] only when the peer ended up blocked (newly or already).
     * Any other outcome reports nothing.
     */
    fun report(block: () -> BlockResult, hide: () -> Boolean): Boolean =
        when (block()) {
            // An already blocked peer is still hidden, so the report list also covers peers
            // blocked before the report.
            BlockResult.BLOCKED, BlockResult.ALREADY_BLOCKED -> hide()
            else -> false
        }

    /**
     * Whether [identity] is a reported prefix of one of [fingerprints].
     *
     * An empty identity is never hidden, since it would be a prefix of everything.
     */
    fun hidden(identity: String, fingerprints: Set<String>): Boolean {
        // Only the identity is lowercased, so stored fingerprints must be lowercase for a 12-, 32-
        // or 64-character identity to match.
        if (identity.isEmpty()) return false
        // Only identities of the generated prefix lengths count, so an arbitrary short prefix cannot match.
        return identity.length in setOf(12, 32, 64) &&
            fingerprints.any { it.startsWith(identity.lowercase(Locale.ROOT)) }
    }

    /** The stable route of an offer: its logical stream token plus the hex of its node-id prefix. */
    fun routeKey(offer: DiscoveryAnnouncement): String =
        "${offer.logicalStreamToken()}:" + offer.nodeIdPrefix.joinToString("") { "%02x".format(it) }

    /** The route worth persisting, or null when the hop is unauthenticated or the offer rotates. */
    fun keptRoute(offer: DiscoveryAnnouncement, hopAuthenticated: Boolean): String? =
        if (hopAuthenticated && !offer.rotating) routeKey(offer) else null

    /** A rotating hello carries no stable offer route; an address is only a discovery aid. */
    fun streamHidden(
        offer: DiscoveryAnnouncement,
        address: String?,
        keptRoutes: Set<String>,
        addressHidden: (String) -> Boolean,
    ): Boolean =
        routeKey(offer) in keptRoutes || (address != null && addressHidden(address))
}
