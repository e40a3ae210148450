package com.example.bluetoothtest

/**
 * Tunable store-and-forward policy numbers, kept in one place.
 */
data class StoreForwardLimits(
    /** Master switch for carrying bundles for others; off by default. */
    val carrierEnabled: Boolean = false,
    /** Kind-1 (foreign/forwarded) quota. */
    val foreignQuotaBytes: Long = 64L * 1024 * 1024,
    val foreignPerNeighborFraction: Double = 0.25,
    val foreignPerTagFraction: Double = 0.10,
    /** Kind-0 (own home mailbox) quota. */
    val ownQuotaBytes: Long = 32L * 1024 * 1024,
    /** Kind-2 (addressed-to-me inbox ledger) quota. */
    val inboxQuotaBytes: Long = 64L * 1024 * 1024,
    /** Per-neighbor daily carrier-accept cap. */
    val neighborDailyBytes: Long = 20_000_000L,
    val neighborDailyBundles: Int = 200,
    /** Per-session forwarded-bundle byte budget. */
    val sessionBytes: Long = 8_000_000L,
    /** Per-sender daily bundle cap. */
    val senderDailyBundles: Int = 50,
    /** Clock-skew allowance in hours. */
    val skewHours: Int = 2,
    /** Upper bound on a bundle's store lifetime, in hours. */
    val maxStoreHours: Int = 14 * 24,
    /** Age after which an unfinished partial transfer counts as stalled. */
    val stalledPartialMs: Long = 24L * 60 * 60 * 1000,
    /** Per-chunk inbound watchdog. */
    val progressTimeoutMs: Long = 10_000,
    /** Whole-transfer idle timeout. */
    val sessionTimeoutMs: Long = 120_000,
    /** Absolute per-transfer ceiling. */
    val sessionHardCapMs: Long = 15L * 60 * 1000,
    /** Per-peer in-flight content parts. */
    val flowingChunks: Int = 4,
    /** Unverifiable chunks tolerated before a disconnect. */
    val maxPoisonedChunks: Int = 4,
    /** Open pending cards per session. */
    val maxPendingCards: Int = 20,
    /** Per-neighbor outbound relay byte budget. */
    val neighborDailyBytesOut: Long = 20_000_000L,
    /** Per-session outbound relay byte budget. */
    val sessionBytesOut: Long = 8_000_000L,
    /** Summary size cap: at most this many entries per inbox summary. */
    val maxSummaryEntries: Int = 1024,
    /** On-disk archive quota. */
    val archiveQuotaBytes: Long = 96L * 1024 * 1024,
    /** Grace period after a mailbox is suspended. */
    val suspendGraceMs: Long = 1_000L,
    val exchangeCooldownMs: Long = 60_000,
    val maxExchangesPerHour: Int = 10,
    // Pending cards.
    val pendingCardMaxAgeMs: Long = 14L * 24 * 60 * 60 * 1000,
    /** Per-neighbor record bound. */
    val maxNeighborRecords: Int = 512,
) {
    /** Hour until which a tombstone is retained: expiry plus the skew allowance plus one. */
    fun tombstoneUntilHour(expiryHour: Int): Int = expiryHour + skewHours + 1
}
