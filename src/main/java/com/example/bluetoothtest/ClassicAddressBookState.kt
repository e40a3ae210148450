/*
 * Keeps a bounded map from lowercase 32-hex node ids to normalized MAC addresses, each stamped
 * with the time it was learned. learn keeps one node per MAC and evicts the earliest-inserted
 * entries once maxEntries is exceeded, while lookup and prune treat an entry as live only while
 * its age lies in [0, ttlMs). encode writes one "node address time" line per entry, and decode
 * replays such lines through learn, so stored text gets the same checks and eviction. Every
 * instance method locks the instance.
 */
package com.example.bluetoothtest

import java.util.Locale

/**
 * Pure, in-memory bounded cache of learned node-id -> MAC-address
 * mappings. Testable without a file or Bluetooth stack; persistence is
 * layered on top by [ClassicAddressBook].
 *
 * A learned mapping expires after [ttlMs] (30 days by default).
 * [maxEntries] bounds memory/storage.
 */
class ClassicAddressBookState(
    private val maxEntries: Int = MAX_ENTRIES,
    private val ttlMs: Long = TTL_MS,
) {
    data class Entry(
        val nodeIdHex: String,
        val address: String,
        val learnedAtMs: Long,
    )

    private val entries = LinkedHashMap<String, Entry>()

    @Synchronized
    fun learn(nodeIdHex: String, address: String, nowMs: Long): Boolean {
        val node = nodeIdHex.lowercase(Locale.US)
        val mac = normalizeAddress(address) ?: return false
        if (!NODE_HEX.matches(node)) return false

        val old = entries[node]
        val addressChanged = old?.address != mac
        // One MAC cannot identify two nodes at the same time; any other
        // node's mapping to this address is dropped.
        entries.values.removeAll { it.address == mac && it.nodeIdHex != node }
        /**
         * Removing before putting moves the key to the end of the LinkedHashMap, so keys.first()
         * below is always the entry learned or refreshed longest ago.
         */
        entries.remove(node)
        entries[node] = Entry(node, mac, nowMs)
        while (entries.size > maxEntries) {
            entries.remove(entries.keys.first())
        }
        /**
         * The result tells the caller whether saving is worthwhile: relearning the same MAC 12
         * hours after learning it gives false, but after 25 hours it gives true because REFRESH_MS
         * is 24 hours.
         */
        return old == null || addressChanged || nowMs - old.learnedAtMs > REFRESH_MS
    }

    @Synchronized
    fun lookup(prefixHex: String, nowMs: Long): String? {
        val prefix = prefixHex.lowercase(Locale.US)
        if (prefix.isEmpty()) return null
        // A short prefix can match several nodes; the most recently learned one wins, and entries
        // whose timestamp lies in the future are skipped.
        return entries.values
            .filter { it.nodeIdHex.startsWith(prefix) && nowMs - it.learnedAtMs in 0 until ttlMs }
            .maxByOrNull { it.learnedAtMs }
            ?.address
    }

    @Synchronized
    fun forget(prefixHex: String, address: String): Boolean {
        val mac = normalizeAddress(address) ?: return false
        val prefix = prefixHex.lowercase(Locale.US)
        return entries.values.removeAll { it.address == mac && it.nodeIdHex.startsWith(prefix) }
    }

    @Synchronized
    fun prune(nowMs: Long) {
        entries.values.removeAll { nowMs - it.learnedAtMs !in 0 until ttlMs }
    }

    @Synchronized
    fun size(): Int = entries.size

    @Synchronized
    fun encode(): String = entries.values.joinToString("\n") { "${it.nodeIdHex} ${it.address} ${it.learnedAtMs}" }

    companion object {
        const val MAX_ENTRIES = 64
        const val TTL_MS = 30L * 24 * 60 * 60 * 1000
        const val REFRESH_MS = 24L * 60 * 60 * 1000

        // full node id (32 hex chars).
        private val NODE_HEX = Regex("[0-9a-f]{32}")
        private val ADDRESS = Regex("[0-9A-F]{2}(:[0-9A-F]{2}){5}")

        fun normalizeAddress(address: String): String? {
            val normalized = address.trim().uppercase(Locale.US)
            if (!ADDRESS.matches(normalized)) return null
            if (normalized == "02:00:00:00:00:00" || normalized == "00:00:00:00:00:00") return null
            return normalized
        }

        fun decode(text: String, maxEntries: Int = MAX_ENTRIES, ttlMs: Long = TTL_MS): ClassicAddressBookState {
            val state = ClassicAddressBookState(maxEntries, ttlMs)
            text.lineSequence()
                .mapNotNull { line ->
                    val parts = line.trim().split(' ')
                    // Blank lines and lines without exactly three fields are dropped here; a bad
                    // node id or address is rejected later by learn.
                    if (parts.size != 3) return@mapNotNull null
                    val learnedAt = parts[2].toLongOrNull() ?: return@mapNotNull null
                    Triple(parts[0], parts[1], learnedAt)
                }
                // Replay oldest first so insertion order follows learn time.
                .sortedBy { it.third }
                .forEach { (node, address, learnedAt) -> state.learn(node, address, learnedAt) }
            return state
        }
    }
}
