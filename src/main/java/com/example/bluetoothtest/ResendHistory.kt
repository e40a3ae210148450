package com.example.bluetoothtest

/**
 * Bounded record of recently sent values, keyed by sequence, so that a value can be re-sent
 * with its identical bytes when it is requested again.
 *
 * Bounds: at most [maxValues] values and [maxBytes] bytes are retained, and anything older
 * than [maxAgeNs] (measured from its sent time) is pruned. Defaults: 1024 values / 256 KiB / 2 s.
 *
 * NOT thread-safe. Time is injected by the caller.
 */
internal class ResendHistory(
    private val maxValues: Int = 1024,
    private val maxBytes: Int = 256 * 1024,
    private val maxAgeNs: Long = 2_000_000_000L,
) {
    /**
     * Stored bytes are PRIVATE: the entry keeps its own copy, and every consumer gets a copy.
     */
    class Entry(val sequence: Int, value: ByteArray, val sentNs: Long) {
        /**
         * The copy is taken at construction, so the caller may reuse its buffer immediately.
         */
        private val stored = value.copyOf()
        val size: Int get() = stored.size
        fun copy(): ByteArray = stored.copyOf()

        /** Resend count for this value, maintained by the caller. */
        var resends: Int = 0
    }

    private val entries = ArrayDeque<Entry>()
    var heldBytes: Int = 0
        private set
    val heldValues: Int get() = entries.size

    /** Most recently recorded sequence, or null if nothing has been sent yet. */
    var lastSent: Int? = null
        private set

    /** Record a just-sent value, then evict by count/byte/age bounds. */
    fun record(sequence: Int, value: ByteArray, nowNs: Long) {
        entries.addLast(Entry(sequence, value, nowNs))
        heldBytes += value.size
        // lastSent advances even when the bounds below evict this value at once.
        lastSent = sequence
        // Count and byte limits are applied before the age limit. A single value larger than
        // maxBytes evicts everything, itself included, which leaves heldBytes at 0.
        while (entries.size > maxValues || heldBytes > maxBytes) dropOldest()
        prune(nowNs)
    }

    /** The entry for [sequence] if still held (after age-pruning), else null. */
    fun find(sequence: Int, nowNs: Long): Entry? {
        prune(nowNs)
        // Entries are normally sequence-ascending: index from the oldest held sequence, then verify.
        val oldest = entries.firstOrNull()?.sequence ?: return null
        // An offset outside 0 until size is a miss right away, with no linear scan.
        val idx = sequence.seqAfter(oldest).takeIf { it >= 0 && it < entries.size } ?: return null
        val hit = entries[idx]
        // Fall back to a linear scan if the entry at that index holds another sequence.
        return if (hit.sequence == sequence) hit else entries.firstOrNull { it.sequence == sequence }
    }

    private fun prune(nowNs: Long) {
        // Only entries older than maxAgeNs are pruned. With the 2 s default, an entry sent at 0 is
        // still held at exactly 2_000_000_000 and is dropped one nanosecond later.
        while (entries.isNotEmpty() && nowNs - entries.first().sentNs > maxAgeNs) {
            dropOldest()
        }
    }

    private fun dropOldest() {
        // Every removal goes through here, so heldBytes always matches the bytes still held.
        heldBytes -= entries.removeFirst().size
    }
}
