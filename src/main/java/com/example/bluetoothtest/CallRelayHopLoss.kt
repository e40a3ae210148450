package com.example.bluetoothtest

/**
 * Hop-transport verdict for an adaptive-PHY move: whether forwarding stalled
 * early enough after it started to count as an early loss.
 */
object CallRelayHopLoss {
    fun isEarly(
        forwardingStartNs: Long,
        stalledAtNs: Long,
        phySummary: String,
        requestedTwoM: Boolean,
        sendLinks: Int,
    ): Boolean {
        // A start of zero or below never counts as an early loss.
        if (forwardingStartNs <= 0L) return false
        // Clamped so elapsed time is never negative, e.g. start 5 ms, stall 3 ms gives stalledMs
        // 5.
        val stalledMs = maxOf(stalledAtNs / 1_000_000L, forwardingStartNs / 1_000_000L)
        return AdaptivePhyMemory.isEarlyLoss(
            forwardingStartNs / 1_000_000L,
            stalledMs,
            linkWasTwoM(phySummary, requestedTwoM),
            sendLinks,
        )
    }
}
