package com.example.bluetoothtest

/**
 * Bounded first-use record for fresh initiator ephemerals. Once full,
 * the oldest entry is dropped.
 */
class Bmh3ReplayCache(private val capacity: Int = 4096) {
    /**
     * Insertion order, not access order: seeing an ephemeral again does not refresh it, and
     * eviction drops the earliest insert.
     */
    private val seen = object : LinkedHashMap<String, Boolean>(64, 0.75f, false) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Boolean>?): Boolean = size > capacity
    }

    @Synchronized
    fun firstUse(ephemeral: ByteArray): Boolean {
        val key = Bmh3Crypto.sha256(ephemeral).joinToString("") { "%02x".format(it) }
        // put returns the previous value, so null means unseen or already evicted; at 4096, the
        // 4097th insert evicts the first.
        return seen.put(key, true) == null
    }
}
