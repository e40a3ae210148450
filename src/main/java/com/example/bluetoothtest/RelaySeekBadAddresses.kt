package com.example.bluetoothtest

/** Caller-local memory of addresses recorded as bad for a given epoch, bounded by capacity. */
class RelaySeekBadAddresses(private val capacity: Int = 64) {
    private val byAddress = LinkedHashMap<String, Long>()

    @Synchronized
    fun record(address: String, epoch: Long) {
        // Removing first moves a re-recorded address to newest, so eviction drops the oldest.
        byAddress.remove(address)
        byAddress[address] = epoch
        while (byAddress.size > capacity) byAddress.remove(byAddress.keys.first())
    }

    @Synchronized
    fun bad(address: String, epoch: Long): Boolean = byAddress[address] == epoch
}
