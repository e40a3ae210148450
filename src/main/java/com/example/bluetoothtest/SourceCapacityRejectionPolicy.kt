package com.example.bluetoothtest

/**
 * Temporarily suppresses only the exact viewer identity that the source
 * rejected, for a short cooldown.
 */
class SourceCapacityRejectionPolicy(maxEntries: Int = MAX_ENTRIES) {
    private val refusals = BoundedExpiringMap<Refusal>(maxEntries)

    val size: Int
        @Synchronized get() = refusals.size

    @Synchronized
    fun reject(viewerKey: String, nowNs: Long, reason: String = REASON_CAPACITY) {
        // Sweeping before each insert keeps expired refusals from occupying the bounded map.
        refusals.sweep(nowNs)
        // The cooldown runs 30 s from this rejection.
        refusals.put(viewerKey, Refusal(reason), nowNs + CAPACITY_REJECTION_COOLDOWN_NS, nowNs)
    }

    @Synchronized
    fun reasonFor(viewerKey: String): String? = refusals.peek(viewerKey)?.reason

    /**
     * Available capacity, a stale previous parent or an expired cooldown ends
     * suppression immediately and forgets the refusal.
     */
    @Synchronized
    fun shouldSuppress(
        viewerKey: String,
        nowNs: Long,
        capacityAvailable: Boolean,
        previousParentStale: Boolean,
    ): Boolean {
        // A viewer with no stored refusal is never suppressed.
        val deadline = refusals.deadline(viewerKey) ?: return false
        if (capacityAvailable || previousParentStale || nowNs >= deadline) {
            // Removing here means a later rejection is needed to suppress this viewer again.
            refusals.remove(viewerKey)
            return false
        }
        return true
    }

    @Synchronized
    fun clear() {
        refusals.clear()
    }

    private class Refusal(val reason: String)

    companion object {
        private const val CAPACITY_REJECTION_COOLDOWN_NS = 30_000_000_000L
        const val MAX_ENTRIES = 512
        const val REASON_CAPACITY = "capacity"
        const val REASON_RELAY_FULL = "relay full"
    }
}
