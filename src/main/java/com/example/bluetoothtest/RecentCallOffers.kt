package com.example.bluetoothtest

/** Recently seen offers keyed by address. Entries older than [keepMs] are dropped and
 * at most [capacity] are kept. A repeat sighting with the same RDI keeps its first-seen
 * time and raises its count; otherwise the entry starts over. */
class RecentCallOffers(
    private val clock: () -> Long,
    private val keepMs: Long = 30_000L,
    private val capacity: Int = 128
) {
    private val byAddress = LinkedHashMap<String, SeenOffer<BleL2capPeer>>()

    @Synchronized
    fun record(peer: BleL2capPeer, address: String, rssi: Int) {
        val now = clock()
        // Removing before reinserting moves the address to the end of the map's order, so trim
        // evicts the least recently seen address first.
        val previous = byAddress.remove(address)
        // No previous entry, or a different RDI, resets the first-seen time to now and the count
        // to 1.
        val sameIdentity = previous?.rdi?.contentEquals(peer.announcement.nodeIdPrefix) == true
        byAddress[address] = SeenOffer(
            peer, address, peer.announcement, rssi,
            if (sameIdentity) previous!!.firstSeenMs else now,
            now,
            if (sameIdentity) previous!!.count + 1 else 1,
        )
        trim(now)
    }

    @Synchronized
    fun since(sinceMs: Long): List<SeenOffer<BleL2capPeer>> {
        trim(clock())
        return byAddress.values.filter { it.lastSeenMs >= sinceMs }
    }

    private fun trim(now: Long) {
        byAddress.entries.removeAll { now - it.value.lastSeenMs > keepMs }
        // Drop the oldest insertions until the map fits the capacity.
        while (byAddress.size > capacity) byAddress.remove(byAddress.keys.first())
    }

    @Synchronized
    fun clear() = byAddress.clear()
}
