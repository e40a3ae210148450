package com.example.bluetoothtest

/**
 * Cache of recent seek failures on the RECEIVING side, bounded by [capacity] entries and expiring
 * after [ttlMs].
 */
class RelaySeekFailCache(
    private val clock: () -> Long,
    private val capacity: Int = 64,
    private val ttlMs: Long = 60_000,
) {

    /** LinkedHashMap — FIFO order for eviction. */
    private val entries = LinkedHashMap<String, Pair<Long, RelaySetupFailure>>()

    /**
     * Skip hops are joined in list order, so the same hops in a different order give a different
     * key.
     */
    private fun key(seek: RelaySetupMessage.Seek): String =
        // Differs when nonce / token / budget / skip are different.
        "${prefixHex(seek.nonce)}/${prefixHex(seek.token)}/" +
            "${seek.budget}/${seek.skip.joinToString(",") { prefixHex(it) }}"

    @Synchronized
    fun lookup(seek: RelaySetupMessage.Seek): RelaySetupFailure? {
        val now = clock()
        // Expiry happens only on lookup. store evicts by capacity alone, so stale entries can
        // count toward capacity.
        entries.entries.removeAll { now - it.value.first >= ttlMs }
        return entries[key(seek)]?.second
    }

    @Synchronized
    fun store(seek: RelaySetupMessage.Seek, reason: RelaySetupFailure) {
        val now = clock()
        // remove + put — so that the entry goes to the end (an updated entry is not evicted ahead of time).
        entries.remove(key(seek))
        entries[key(seek)] = now to reason
        while (entries.size > capacity) {
            // The first key is the oldest write, because store re-inserts updated keys at the end.
            entries.remove(entries.keys.first())
        }
    }

    val size: Int
        @Synchronized get() = entries.size
}
