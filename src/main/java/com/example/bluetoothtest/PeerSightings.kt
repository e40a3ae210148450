package com.example.bluetoothtest

/**
 * Pure tracker for peers that are visible over BLE, Wi-Fi, or both.
 *
 * A key only contains sides that were actually observed, and a side only
 * exists while it is fresh.
 *
 * BLE freshness is decided by the injected [bleFresh] predicate; Wi-Fi
 * freshness is tracked here against [wifiWindowMs].
 *
 * Nothing in the merge or the expiry decides routing; it reports transitions.
 */
class PeerSightings<B, W>(
    private val bleFresh: (key: String, bleSeenMs: Long, nowMs: Long) -> Boolean,
    private val wifiWindowMs: Long = 120_000L
) {
    enum class Leg { BLE, WIFI }

    /** Both sides of one key, each carrying when that side was last seen. */
    data class Entry<B, W>(
        val ble: B?,
        val bleSeenMs: Long,
        val wifi: W?,
        val wifiSeenMs: Long
    ) {
        /** Time of the most recent side still present. */
        val seenMs: Long get() = maxOf(
            if (ble != null) bleSeenMs else Long.MIN_VALUE,
            if (wifi != null) wifiSeenMs else Long.MIN_VALUE
        )

        val legs: Set<Leg>
            get() = buildSet {
                if (ble != null) add(Leg.BLE)
                if (wifi != null) add(Leg.WIFI)
            }
    }

    /** A key whose side set shrank because [lost] went away. */
    data class Change(
        val key: String,
        val lost: Set<Leg>,
        val remaining: Set<Leg>
    )

    /**
     * Insertion order makes expire report keys in the order they were first added. Re-observing a
     * key keeps its place; a key that was removed and added again goes last.
     */
    private val entries = LinkedHashMap<String, Entry<B, W>>()

    /** Records a BLE sighting, preserving any Wi-Fi side already held. */
    @Synchronized
    fun observeBle(key: String, peer: B, nowMs: Long): Entry<B, W> {
        val prior = entries[key]
        /**
         * With no prior Wi-Fi side, wifiSeenMs is 0. seenMs and legs ignore it because wifi is
         * null.
         */
        val merged = Entry(peer, nowMs, prior?.wifi, prior?.wifiSeenMs ?: 0L)
        entries[key] = merged
        return merged
    }

    /** Records a Wi-Fi sighting, preserving any BLE side already held. */
    @Synchronized
    fun observeWifi(key: String, sighting: W, nowMs: Long): Entry<B, W> {
        val prior = entries[key]
        val merged = Entry(prior?.ble, prior?.bleSeenMs ?: 0L, sighting, nowMs)
        entries[key] = merged
        return merged
    }

    /**
     * Explicit teardown of the Wi-Fi side of one key. Returns null when there
     * was no Wi-Fi side to drop; the key is removed once no side remains.
     */
    @Synchronized
    fun dropWifi(key: String): Change? {
        val prior = entries[key] ?: return null
        if (prior.wifi == null) return null
        // Clearing wifi makes seenMs and legs ignore the Wi-Fi time, so resetting it only keeps a
        // dropped side from carrying a stale time.
        val next = Entry<B, W>(prior.ble, prior.bleSeenMs, null, 0L)
        // Removing an emptied key means a held key always has at least one side.
        if (next.ble == null) entries.remove(key) else entries[key] = next
        return Change(key, setOf(Leg.WIFI), next.legs)
    }

    /** Drops the Wi-Fi side of every key, reporting each one that had it. */
    @Synchronized
    fun dropAllWifi(): List<Change> =
        entries.keys.toList().mapNotNull { dropWifi(it) }

    @Synchronized
    fun entry(key: String): Entry<B, W>? = entries[key]

    /** Drops every side that is no longer fresh, reporting what vanished. */
    @Synchronized
    fun expire(nowMs: Long): List<Change> {
        val changes = mutableListOf<Change>()
        // Iterating over a copy of the keys lets the loop remove keys without a
        // ConcurrentModificationException.
        for (key in entries.keys.toList()) {
            val prior = entries[key] ?: continue
            val lost = buildSet {
                if (prior.ble != null && !bleFresh(key, prior.bleSeenMs, nowMs)) add(Leg.BLE)
                // Staleness is strict: seen at 1,000 with a 120,000 window, the side survives at
                // 121,000 and is lost at 121,001.
                if (prior.wifi != null && nowMs - prior.wifiSeenMs > wifiWindowMs) add(Leg.WIFI)
            }
            // Keys that lose nothing produce no Change.
            if (lost.isEmpty()) continue
            // Seen times of lost sides are kept but ignored, since their values are null.
            val next = Entry(
                if (Leg.BLE in lost) null else prior.ble,
                prior.bleSeenMs,
                if (Leg.WIFI in lost) null else prior.wifi,
                prior.wifiSeenMs
            )
            if (next.legs.isEmpty()) entries.remove(key) else entries[key] = next
            changes.add(Change(key, lost, next.legs))
        }
        return changes
    }

    @Synchronized
    fun forget(key: String) {
        entries.remove(key)
    }

    @Synchronized
    fun clear() {
        entries.clear()
    }

    @Synchronized
    fun keys(): Set<String> = entries.keys.toSet()
}
