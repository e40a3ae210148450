package com.example.bluetoothtest

/**
 * A small string-keyed map of arbitrary values with bounded size and
 * per-entry expiry deadlines.
 *
 * Deadlines are plain monotonic timestamps supplied by the caller; the map
 * never reads the clock itself.
 *
 * A full map first drops expired entries ([sweep]); if still full, the
 * soonest-expiring entry is evicted.
 *
 * Not thread-safe.
 */
class BoundedExpiringMap<V>(private val maxEntries: Int) {
    private class Entry<V>(val deadlineNs: Long, val value: V)

    private val entries = LinkedHashMap<String, Entry<V>>()

    /** Number of stored (possibly expired-but-not-yet-swept) entries. */
    val size: Int get() = entries.size

    /** Inserts or replaces [key] with a new deadline. A put when full
     *  first sweeps expired entries; if still full the soonest-expiring entry
     *  is evicted to make room. */
    fun put(key: String, value: V, deadlineNs: Long, nowNs: Long) {
        // Removing first keeps a replaced key out of the full check. It also moves the key to the
        // end of insertion order.
        entries.remove(key)
        if (entries.size >= maxEntries) {
            sweep(nowNs)
            // Sweeping may free nothing. In that case the soonest deadlines are evicted until one
            // slot is free.
            while (entries.size >= maxEntries) {
                // On tied deadlines, minByOrNull picks the first in iteration order, which is the
                // earliest inserted.
                val victim = entries.minByOrNull { it.value.deadlineNs } ?: break
                entries.remove(victim.key)
            }
        }
        entries[key] = Entry(deadlineNs, value)
    }

    /** Value for [key] when present AND not expired at [nowNs]; an expired hit
     *  is removed and reported as a miss (lazy expiry). */
    fun get(key: String, nowNs: Long): V? {
        val entry = entries[key] ?: return null
        // The deadline itself counts as expired, matching sweep.
        if (nowNs >= entry.deadlineNs) {
            entries.remove(key)
            return null
        }
        return entry.value
    }

    /** Stored deadline for [key], without the liveness check (null = absent). */
    fun deadline(key: String): Long? = entries[key]?.deadlineNs

    /** Value for [key] without the liveness check. */
    fun peek(key: String): V? = entries[key]?.value

    /** Removes [key] if present. */
    fun remove(key: String) {
        entries.remove(key)
    }

    /** Drops every entry whose deadline has passed at [nowNs]. */
    fun sweep(nowNs: Long) {
        entries.entries.removeAll { nowNs >= it.value.deadlineNs }
    }

    /** Drops everything. */
    fun clear() = entries.clear()
}
