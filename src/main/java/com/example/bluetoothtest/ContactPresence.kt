/*
 * Keeps a contact's presence leases by day with their generation and the sender's clock skew.
 * receive merges an incoming lease into the stored record, and pruned drops days that are old
 * relative to the local epoch.
 */
package com.example.bluetoothtest

class ContactPresence(
    val nodeId: ByteArray,
    val generation: Long,
    leasesByDay: Map<Long, ByteArray>,
    val skewEpochs: Long,
    val receivedAtMs: Long
) {
    /**
     * Each array is copied, so later changes to the caller's arrays do not reach this record.
     */
    val leasesByDay: Map<Long, ByteArray> = leasesByDay.mapValues { it.value.copyOf() }

    init {
        require(nodeId.size == 16)
    }

    fun pruned(myEpoch: Long): ContactPresence? {
        // The sender's epoch is estimated as skew plus myEpoch, and the day before it is kept too.
        // For example, sender day 10 keeps days 9 and up.
        val keepFrom = PresenceLeases.dayOf(skewEpochs + myEpoch) - 1
        val kept = leasesByDay.filterKeys { it >= keepFrom }
        // When nothing is dropped it returns the same instance. It returns null once every day has
        // expired.
        if (kept.size == leasesByDay.size) return this
        if (kept.isEmpty()) return null
        return ContactPresence(nodeId, generation, kept, skewEpochs, receivedAtMs)
    }

    companion object {
        const val MAX_DAYS_KEPT = 32
        val MAX_SKEW_EPOCHS: Long
            get() = RotatingDiscoveryIds.epochsPerDay * 30L

        /** Merges a received lease into [stored]; an older generation keeps [stored]. */
        fun receive(
            stored: ContactPresence?,
            nodeId: ByteArray,
            lease: DiscoveryExchange.PresenceLease,
            myEpoch: Long,
            nowMs: Long
        ): ContactPresence {
            if (stored != null && lease.generation < stored.generation) return stored
            val delivered = lease.leases.mapIndexed { i, l -> (lease.firstDay + i) to l }.toMap()
            // Equal generations count as one key unless a shared day holds different bytes. A new
            // key replaces the stored days outright.
            val sameKey = stored != null &&
                stored.generation == lease.generation &&
                delivered.all { (day, bytes) -> stored.leasesByDay[day]?.contentEquals(bytes) ?: true }
            val merged = if (stored == null || !sameKey) {
                delivered
            } else {
                (stored.leasesByDay.filterKeys { it >= lease.firstDay } + delivered)
                    .toSortedMap()
                    .entries
                    .toList()
                    .takeLast(MAX_DAYS_KEPT)
                    .associate { it.key to it.value }
            }
            // Skew is clamped to 30 days of epochs either way.
            val skew = (lease.senderEpoch - myEpoch).coerceIn(-MAX_SKEW_EPOCHS, MAX_SKEW_EPOCHS)
            return ContactPresence(nodeId, lease.generation, merged, skew, nowMs)
        }
    }
}
