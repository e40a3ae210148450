package com.example.bluetoothtest

import java.io.File

/**
 * The encrypted, per-neighbor ledger. One record per key holds the exchange cooldown and hourly count,
 * the day's spend, the last sync time and the peer digest, all stored as sealed properties and pruned
 * together.
 *
 * Idle records are pruned by activity recency, which reads nothing but the sealed fields: a record
 * inactive for longer than [IDLE_MS] forgets its cooldown and digest along with the numbers.
 */
class NeighborLedger(
    private val file: File,
    private val clock: () -> Long,
    private val cipher: AtRestCipher,
    private val maxRecords: Int = 512
) {
    /** One reading of a neighbor's spend. */
    data class Usage(val bytesIn: Long, val bundlesIn: Int, val bytesOut: Long)

    private val properties = readSealedProperties(file, cipher)

    /**
     * Pruning runs as soon as the file is loaded, so an oversized or stale file is trimmed before
     * first use.
     */
    init { prune() }

    /**
     * Atomic exchange admission: the cooldown read and stamp run in one synchronized section. Returns true
     * and records the exchange iff neither the per-key cooldown nor the hourly cap is exhausted; the previous
     * exchange stamp is kept so an exchange can be rolled back with `refundCooldown`.
     */
    @Synchronized fun admitExchange(key: String, cooldownMs: Long, maxPerHour: Int): Boolean {
        val now = clock()
        val last = properties.getProperty("$key.lastExchangeMs")?.toLongOrNull()
        // A stamp ahead of the clock gives a negative gap and does not block. With cooldownMs
        // 60000, last 1000 and now 30000, the gap is 29000, so the exchange is refused.
        if (last != null && (now - last) in 0 until cooldownMs) return false // in cooldown

        // Hourly cap keyed by the wall-clock hour; the count restarts at zero when the stored hour differs.
        val hour = StoreForwardFormat.hourOf(now)
        val storedHour = properties.getProperty("$key.exchangeHour")?.toIntOrNull()
        val count = if (storedHour == hour) {
            properties.getProperty("$key.exchangeCount")?.toIntOrNull() ?: 0
        } else 0
        if (count >= maxPerHour) return false // hourly cap exhausted

        // Admit: remember the prior cooldown stamp for one-exchange rollback, then stamp the new one and count.
        properties.setProperty("$key.prevExchangeMs", last?.toString().orEmpty())
        // The prior stamp is saved above as an empty string when there was none, so a refund can
        // tell "no earlier stamp" apart from "nothing to refund".
        properties.setProperty("$key.lastExchangeMs", now.toString())
        properties.setProperty("$key.exchangeHour", hour.toString())
        properties.setProperty("$key.exchangeCount", (count + 1).toString())
        writeSealedProperties(file, cipher, properties)
        return true
    }

    /**
     * Roll back the cooldown stamped by the LAST [admitExchange] for [key], restoring the previous stamp.
     */
    fun refundCooldown(key: String) = synchronized(this) {
        val prev = properties.getProperty("$key.prevExchangeMs") ?: return@synchronized
        // An empty prior stamp means the refunded exchange was the first, so the cooldown is
        // cleared entirely. The hourly count is not decremented.
        if (prev.isEmpty()) properties.remove("$key.lastExchangeMs") else properties.setProperty("$key.lastExchangeMs", prev)
        // Dropping the saved stamp makes a second refund a no-op. Only one exchange can be rolled
        // back.
        properties.remove("$key.prevExchangeMs")
        writeSealedProperties(file, cipher, properties)
    }

    @Synchronized fun today(key: String): Usage {
        val today = currentDay()
        val day = properties.getProperty("$key.day")?.toIntOrNull()
        // A record from another day reads as zeros.
        if (day != today) return Usage(0, 0, 0)
        return Usage(
            bytesIn = properties.getProperty("$key.bytesIn")?.toLong() ?: 0,
            bundlesIn = properties.getProperty("$key.bundlesIn")?.toInt() ?: 0,
            bytesOut = properties.getProperty("$key.bytesOut")?.toLong() ?: 0
        )
    }

    fun add(key: String, bytesIn: Long = 0, bundlesIn: Int = 0, bytesOut: Long = 0) = synchronized(this) {
        // The read goes through today(), so totals from an earlier day restart from zero before
        // the deltas are added.
        val current = today(key)
        properties.setProperty("$key.day", currentDay().toString())
        properties.setProperty("$key.bytesIn", (current.bytesIn + bytesIn).toString())
        // Negative deltas are accepted. The bundle count floors at zero, but the byte totals are
        // not clamped.
        properties.setProperty("$key.bundlesIn", (current.bundlesIn + bundlesIn).coerceAtLeast(0).toString())
        properties.setProperty("$key.bytesOut", (current.bytesOut + bytesOut).toString())
        writeSealedProperties(file, cipher, properties)
    }

    @Synchronized fun recordSync(neighbor: String, peerDigest: ByteArray) {
        properties.setProperty("$neighbor.lastSyncMs", clock().toString())
        properties.setProperty("$neighbor.peerDigest", sfHex(peerDigest))
        writeSealedProperties(file, cipher, properties)
    }

    @Synchronized fun lastSyncMs(neighbor: String): Long? =
        properties.getProperty("$neighbor.lastSyncMs")?.toLong()

    /**
     * Keep memory bounded by activity recency. Entries are grouped into records by the name before the
     * last '.'; records whose day is neither today nor yesterday and that are idle past [IDLE_MS] go, then
     * the least recently active records beyond [maxRecords].
     */
    @Synchronized fun prune() {
        val today = currentDay()
        val now = clock()
        val records = properties.stringPropertyNames()
            .groupBy { it.substringBeforeLast('.') }
        // A record goes only if its day is older than yesterday (or absent) and it has been idle
        // for over 30 days.
        val stale = records.keys.filterTo(mutableSetOf()) { key ->
            val day = properties.getProperty("$key.day")?.toIntOrNull()
            ((day == null || day < today - 1) && now - activity(key) > IDLE_MS)
        }
        // With 600 surviving records and maxRecords 512, the 88 least active are dropped.
        stale += (records.keys - stale)
            .sortedByDescending { activity(it) }.drop(maxRecords)
        if (stale.isEmpty()) return
        stale.forEach { key -> records[key].orEmpty().forEach(properties::remove) }
        writeSealedProperties(file, cipher, properties)
    }

    /**
     * Day and hour numbers are scaled to milliseconds to compare with the stamps. The latest one
     * wins, and a record with none reads as 0, so it sorts least active.
     */
    private fun activity(record: String): Long = listOfNotNull(
        properties.getProperty("$record.day")?.toLongOrNull()?.times(86_400_000L),
        properties.getProperty("$record.lastSyncMs")?.toLongOrNull(),
        properties.getProperty("$record.lastExchangeMs")?.toLongOrNull(),
        properties.getProperty("$record.exchangeHour")?.toLongOrNull()?.times(3_600_000L)
    ).maxOrNull() ?: 0

    /** Number of distinct records. */
    @Synchronized fun recordCount(): Int =
        properties.stringPropertyNames().map { it.substringBeforeLast('.') }.toSet().size

    private fun currentDay(): Int = StoreForwardFormat.dayOfHour(StoreForwardFormat.hourOf(clock()))

    companion object {
        private const val IDLE_MS = 30L * 86_400_000L

        /** Record keys for a neighbor and for a sender. */
        fun neighborKey(node: NodeId) = "neighbor.$node"
        fun senderKey(node: String) = "sender.$node"
    }
}
