/*
 * Holds the presence store's generation, a day-sorted window of 32-byte day keys, and the contact
 * list. The constructor copies each key into its own TreeMap and rejects out-of-range values.
 */
package com.example.bluetoothtest

import java.util.SortedMap
import java.util.TreeMap

/**
 * Everything the presence store carries: our generation, the day-key window, and one entry per
 * contact.
 */
class PresenceState(
    val generation: Long,
    dayKeys: Map<Long, ByteArray>,
    val contacts: List<PresenceContact>,
) {
    /**
     * Because of the copy, later changes to the caller's arrays don't reach this state, and
     * zeroise clears only these copies.
     */
    val dayKeys: SortedMap<Long, ByteArray> = TreeMap<Long, ByteArray>().apply {
        dayKeys.forEach { (day, key) -> put(day, key.copyOf()) }
    }

    init {
        // The upper bound keeps the generation within the four unsigned bytes that the codec
        // writes.
        require(generation in 1..0xFFFF_FFFFL) { "Presence generation" }
        require(this.dayKeys.isNotEmpty() && this.dayKeys.size <= PresenceStateCodec.MAX_KEYS) {
            "Presence key count"
        }
        require(this.dayKeys.all { (day, key) -> day in 0..0xFFFF_FFFFL && key.size == 32 }) { "Presence day key" }
        require(contacts.size <= PresenceStateCodec.MAX_CONTACTS) { "Too many presence contacts" }
    }

    fun zeroise() {
        dayKeys.values.forEach { it.fill(0) }
    }
}
