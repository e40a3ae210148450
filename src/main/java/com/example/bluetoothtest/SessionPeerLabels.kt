package com.example.bluetoothtest

import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

object SessionPeerLabels {
    data class Entry(val selfName: String? = null, val streamTitle: String? = null)

    private val entries = ConcurrentHashMap<String, Entry>()

    /**
     * Every method lowercases keys with Locale.ROOT, so hex case never splits one prefix into two
     * entries.
     */
    fun forPrefix(prefixHex: String): Entry? =
        entries[prefixHex.lowercase(Locale.ROOT)]

    /** Applies [transform] to the current entry for the prefix, or to an empty entry if none exists. */
    fun update(prefixHex: String, transform: (Entry) -> Entry) {
        // compute applies the transform atomically per key.
        entries.compute(prefixHex.lowercase(Locale.ROOT)) { _, old -> transform(old ?: Entry()) }
    }

    fun clear(prefixHex: String) {
        entries.remove(prefixHex.lowercase(Locale.ROOT))
    }

    /** Moves the entry to the new prefix; fields already set under the new prefix take precedence. */
    fun move(fromPrefixHex: String, toPrefixHex: String) {
        val from = fromPrefixHex.lowercase(Locale.ROOT)
        val to = toPrefixHex.lowercase(Locale.ROOT)
        if (from == to) return
        // Nothing happens when the source has no entry, and the target stays as it was.
        val moved = entries.remove(from) ?: return
        entries.compute(to) { _, old ->
            if (old == null) moved else Entry(old.selfName ?: moved.selfName, old.streamTitle ?: moved.streamTitle)
        }
    }

    fun clearAll() {
        entries.clear()
    }
}
