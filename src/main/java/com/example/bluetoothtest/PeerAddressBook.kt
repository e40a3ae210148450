package com.example.bluetoothtest

import android.os.SystemClock

/**
 * Freshest BLE address per relay node id prefix, plus the last time each address was seen.
 * Bounded by [capacity] prefixes, evicting the least recently seen first. [nowMs] is injected:
 * unit tests drive an explicit clock, the shared instance runs on
 * SystemClock.elapsedRealtime. All access is synchronized.
 */
class PeerAddressBook(
    private val nowMs: () -> Long,
    private val capacity: Int = 64,
) {
    /** One BLE sighting of a relay node. */
    data class Sighting(val address: String, val seenAtMs: Long, val routeCost: Int)

    // key insertion order == recency order (record() moves the key to the tail),
    // so the eldest entry is the least-recently-seen prefix.
    private val freshest = LinkedHashMap<String, Sighting>()

    // Per-address last-seen time across every prefix.
    private val lastSeenByAddress = HashMap<String, Long>()

    @Synchronized
    fun record(prefix: String, address: String, routeCost: Int) {
        val at = nowMs()
        /**
         * Removing first moves the key to the tail; a plain put on an existing key would keep its
         * old position.
         */
        freshest.remove(prefix)
        freshest[prefix] = Sighting(address, at, routeCost)
        lastSeenByAddress[address] = at
        /**
         * Drops from the head, the prefix recorded least recently, until the size is back at
         * capacity.
         */
        while (freshest.size > capacity) freshest.remove(freshest.keys.first())
        // Once it outgrows four times the cap, keep only addresses still held by a prefix.
        if (lastSeenByAddress.size > capacity * 4) {
            val live = freshest.values.map { it.address }.toSet()
            // Addresses of evicted or replaced prefixes are forgotten; with the default capacity
            // this runs past 256 addresses.
            lastSeenByAddress.keys.retainAll(live)
        }
    }

    @Synchronized
    fun freshest(prefix: String): Sighting? = freshest[prefix]

    /**
     * Why a relay at [address] is worth rescanning for [prefix], or null when the freshest
     * sighting of the prefix is at [address] and no older than [staleMs]:
     *
     *  - "replaced": the freshest sighting of the prefix is at a different address.
     *  - "stale": the freshest sighting is at [address] but older than [staleMs]; or, with no
     *    sighting of the prefix, [address] was last seen longer than [staleMs] ago.
     *  - "unseen": no sighting of the prefix, and [address] is unknown or seen recently.
     */
    @Synchronized
    fun rescanReason(prefix: String, address: String, staleMs: Long = STALE_MS): String? {
        val at = nowMs()
        val recent = freshest[prefix]
        return when {
            recent == null -> {
                val seen = lastSeenByAddress[address]
                // With no sighting of the prefix, "stale" needs a known address seen strictly more
                // than staleMs ago.
                if (seen != null && at - seen > staleMs) "stale" else "unseen"
            }
            recent.address != address -> "replaced"
            // A sighting exactly staleMs old still counts as live.
            at - recent.seenAtMs <= staleMs -> null
            else -> "stale"
        }
    }

    companion object {
        /** Default window within which a sighting counts as live. */
        const val STALE_MS = 10_000L

        /** Whether the book is in use, per DebugTunables.peerAddressBook. */
        fun enabled(): Boolean = DebugTunables.peerAddressBook

        /**
         * Each byte becomes two lowercase hex digits, so bytes 0x0a, 0xff give "0aff".
         */
        fun prefixKey(prefix: ByteArray): String = prefix.joinToString("") { "%02x".format(it) }

        /**
         * Built on first access with the default capacity of 64.
         */
        val shared: PeerAddressBook by lazy {
            PeerAddressBook(nowMs = SystemClock::elapsedRealtime)
        }
    }
}
