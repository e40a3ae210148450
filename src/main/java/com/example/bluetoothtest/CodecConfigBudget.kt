package com.example.bluetoothtest

/** Bounded retention for codec config payloads. */
object CodecConfigBudget {
    const val MAX_BYTES = 128 * 1024
    const val MAX_ENTRIES = 16

    fun add(list: MutableList<ByteArray>, entry: ByteArray) {
        // An entry over the byte limit is dropped without touching the list.
        if (entry.size > MAX_BYTES) return
        // The copy keeps later writes to the caller's array out of the retained list.
        list.add(entry.copyOf())
        // Drop the oldest entries until both the count and byte limits hold.
        while (list.size > MAX_ENTRIES || list.sumOf { it.size } > MAX_BYTES) {
            list.removeAt(0)
        }
    }
}
