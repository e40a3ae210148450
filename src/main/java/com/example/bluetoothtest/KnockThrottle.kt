package com.example.bluetoothtest

class KnockThrottle(private val minIntervalMs: Long = 10_000L) {
    private val lastStart = HashMap<String, Long>()

    @Synchronized
    fun tryStart(peerKey: String, nowMs: Long): Boolean {
        val previous = lastStart[peerKey]
        // A refused start is not recorded, so the window runs from the last accepted start.
        if (previous != null && nowMs - previous < minIntervalMs) return false
        lastStart[peerKey] = nowMs
        // Forget peers whose last start is at least an interval old, so the map stays bounded.
        if (lastStart.size > 64) lastStart.entries.removeAll { nowMs - it.value >= minIntervalMs }
        return true
    }

    @Synchronized
    fun forget(peerKey: String) {
        lastStart.remove(peerKey)
    }
}
