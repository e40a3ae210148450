package com.example.bluetoothtest

/**
 * Messaging limits and their defaults.
 */
data class MessagingV2Limits(
    // Per-contact session cap (default 128 MiB).
    val contactSessionBytes: Long = 128L * 1024 * 1024,
    // Per-contact daily bytes (default 512 MiB) and daily message count.
    val contactDailyBytes: Long = 512L * 1024 * 1024,
    val contactDailyMessages: Int = 200,
    // Per-contact receipts/day (default 1000).
    val contactDailyReceipts: Int = 1000,
    // TOTAL RELAY VAULT CAP (default 1 GiB).
    val vaultCapBytes: Long = 1024L * 1024 * 1024,
    // Per-contact vault fraction (default 0.25 -> 256 MiB of the 1 GiB total).
    val perContactVaultFraction: Double = 0.25,
    // FREE-SPACE FLOOR (default 200 MB).
    val freeSpaceFloorBytes: Long = 200_000_000L,
    // Non-contact budgets.
    val nonContactDailyBytes: Long = 64_000_000L,
    val nonContactHourlyBytes: Long = 16_000_000L,
    // Contact daily budget (default 1 GiB).
    val contactsDailyBytes: Long = 1024L * 1024 * 1024,
    // In-flight / in-transit bundle cap (default 8).
    val maxInFlightBundles: Int = 8,
    // Seen-IDs max entries (default 20 000).
    val maxSeenEntries: Int = 20_000,
    // Bundle-records max.
    val maxBundleRecords: Int = 2_000,
    // Archive row cap.
    val maxArchiveRows: Int = 2_000,
    // Own outbound queue (default 512 MiB per contact, 1 GiB total).
    val ownQueueBytesPerContact: Long = 512L * 1024 * 1024,
    val ownQueueBytesTotal: Long = 1024L * 1024 * 1024,
    // Per-contact waiting bundles (default 100).
    val waitingPerContact: Int = 100,
    // Control-frame rate limits.
    val controlPerSecond: Int = 20,
    val controlBurst: Int = 256,
    val controlPerTenMinutes: Int = 2_000,
    val cancelPerMinute: Int = 60,
    // WANT requests per bundle per hour.
    val wantPerBundlePerHour: Int = 30,
    // Public-key/asymmetric work per exchange.
    val asymmetricOpsPerExchange: Int = 30,
    // keepalive/timeouts
    val pingIntervalMs: Long = 20_000L,
    val pingMinGapMs: Long = 10_000L,
    val chatDeadMs: Long = 60_000L,
    val chatMaxMs: Long = 30 * 60_000L,
    val cancelGraceMs: Long = 5_000L,
    // SUMMARY window.
    val summaryWindowMs: Long = 30 * 60_000L,
    // Media auto-download guard.
    val autoDownloadMaxBytes: Long = 8_000_000L,
    // Read receipts OFF by default; timer floor 60 minutes.
    val readReceipts: Boolean = false,
    val timerFloorSeconds: Int = 3600,
    // RECEIPT batching: 30 s.
    val receiptBatchDelayMs: Long = 30_000L,
    // Legacy peer window (60 min).
    val legacyPeerMs: Long = 60 * 60_000L,
    // Pending-transfer cap per contact.
    val maxPendingTransfersPerContact: Int = 100,
    // Contact exchange: cooldown, hourly cap and cards per exchange.
    val contactExchangeCooldownMs: Long = 5_000L,
    val contactMaxExchangesPerHour: Int = 60,
    val maxCardsPerExchange: Int = 4,
) {
    /** Per-contact vault quota (default 256 MiB). */
    val perContactVaultBytes: Long get() = (vaultCapBytes * perContactVaultFraction).toLong()
}
