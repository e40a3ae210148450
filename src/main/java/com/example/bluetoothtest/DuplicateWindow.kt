package com.example.bluetoothtest

/**
 * Bounded duplicate detector for mesh frames.
 *
 * Insertion-order window (no LRU reordering on lookup): eviction drops the
 * oldest keys first.
 */
class DuplicateWindow(private val maxEntries: Int = 4096) {
    init {
        require(maxEntries > 0)
    }

    /**
     * Capacity is maxEntries + 1 because the map briefly holds one extra entry before
     * removeEldestEntry drops it. The false flag keeps insertion order, so lookups never refresh a
     * key.
     */
    private val entries = object : LinkedHashMap<MeshFrameKey, Unit>(maxEntries + 1, 0.75f, false) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<MeshFrameKey, Unit>): Boolean =
            size > maxEntries
    }

    /** @return true if key was unseen and is recorded now. */
    @Synchronized
    fun markIfNew(envelope: MeshEnvelope): Boolean {
        // Frames count as duplicates only when stream, source node and sequence all match.
        val key = MeshFrameKey(envelope.streamId, envelope.sourceNodeId, envelope.sequence)
        if (entries.containsKey(key)) return false
        entries[key] = Unit
        return true
    }

    @Synchronized
    fun clear() = entries.clear()
}
