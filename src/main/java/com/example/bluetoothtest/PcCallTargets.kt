package com.example.bluetoothtest

import java.util.LinkedHashMap

/**
 * Remembers which announcement prefixes were recently seen from a PC.
 * Entries count for [TTL_MS]; beyond [CAPACITY] entries the least recently
 * recorded one is evicted.
 */
object PcCallTargets {
    const val BMH3_OFF_MESSAGE =
        "This PC takes calls only with \"Hide my ID from strangers\" on (Settings > Privacy > Advanced privacy)."

    private const val TTL_MS = 30L * 60L * 1000L
    private const val CAPACITY = 64

    private val seen = LinkedHashMap<String, Long>()

    /**
     * Lowercase hex, two digits per byte even for negative bytes, e.g. {0x0A, 0xFF} → "0aff".
     */
    private fun key(prefix: ByteArray) =
        prefix.joinToString("") { "%02x".format(it) }

    @Synchronized
    fun record(prefix: ByteArray, nowMs: Long) {
        val k = key(prefix)
        seen.remove(k) // re-insert at the tail: the map is the LRU order
        seen[k] = nowMs
        // Drops from the head, the entry recorded longest ago, until at most 64 remain.
        while (seen.size > CAPACITY) seen.remove(seen.keys.first())
    }

    @Synchronized
    fun isPc(prefix: ByteArray, nowMs: Long): Boolean {
        val t = seen[key(prefix)] ?: return false
        // The 30-minute window (1,800,000 ms) includes its end; expired entries are ignored, not
        // removed, and a time later than nowMs counts as unseen.
        return nowMs - t in 0..TTL_MS
    }

    @Synchronized
    fun clear() = seen.clear()

    /**
     * True when [bmh3] is off and the offer, rotating its address, comes
     * from a known PC: such a dial is refused.
     */
    fun refusesBmh2Dial(
        bmh3: Boolean,
        offer: DiscoveryAnnouncement?,
        isPc: Boolean,
    ): Boolean = !bmh3 && offer != null && offer.rotating && isPc
}
