/*
 * Maps lowercased fingerprint hex to a stranger name under one lock, keeping at most 50 entries;
 * take reads once and forgets.
 */
package com.example.bluetoothtest

object StrangerRecentLinks {
    private val byFingerprint = LinkedHashMap<String, String>()

    @Synchronized
    fun remember(fingerprintHex: String, strangerName: String) {
        if (strangerName.isEmpty()) return
        // Removing first moves a re-remembered key to the end of insertion order, so the eviction
        // below drops it last.
        byFingerprint.remove(fingerprintHex.lowercase())
        byFingerprint[fingerprintHex.lowercase()] = strangerName
        while (byFingerprint.size > 50) byFingerprint.remove(byFingerprint.keys.first())
    }

    /** Returns the name remembered for the fingerprint and forgets it. */
    @Synchronized
    fun take(fingerprintHex: String): String? =
        byFingerprint.remove(fingerprintHex.lowercase())

    @Synchronized
    fun clear() {
        byFingerprint.clear()
    }
}
