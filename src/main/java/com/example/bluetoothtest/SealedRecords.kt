package com.example.bluetoothtest

import android.util.Log

/**
 * A tiny line-oriented store for short strings keyed by short strings, kept
 * sealed at rest through [SealedTextFile].
 *
 *  * **Mutation is decoupled from persistence.** [put]/[keys]/[get] operate on
 *    memory. A dirty cache is persisted by a single background pass on
 *    [SealedRecordsWorker], retried with backoff when the write fails, and
 *    rapid mutations coalesce into one sealed rewrite.
 *  * **An unreadable file is not an empty one.** While [SealedTextFile.read]
 *    reports [SealedTextUnavailable], the store stays unloaded, mutations are
 *    queued in memory and replayed once the file can be read back, and no
 *    write happens in the meantime.
 *  * **Retention is caller-chosen** (by entry count and/or age): expired
 *    records are swept, and eviction drops the oldest records first.
 */
class SealedRecords(
    private val file: SealedTextFile,
    private val maxEntries: Int?,
    private val maxAgeMs: Long? = null,
    /**
     * Plaintext records this store imports once, after its own sealed store
     * loads, then cleans. A legacy record is skipped when a removal or a
     * retain made before the import names it.
     */
    private val legacy: LegacyPlain? = null,
    /** Injectable for tests; timestamps default to wall-clock milliseconds. */
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val retryBaseMs: Long = 1_000L,
    private val log: (String) -> Unit = { line -> runCatching { Log.w("BluetoothVideo", line) } },
    private val label: String = "records",
) {
    data class Record(val value: String, val atMs: Long)

    private sealed class Op {
        class Put(val key: String, val record: Record) : Op()
        class Remove(val keys: Collection<String>) : Op()
        class Retain(val keep: (String) -> Boolean) : Op()
    }

    private val records = LinkedHashMap<String, Record>()
    private var loaded = false
    private var closed = false
    private var dirty = false
    private var writeScheduled = false
    private var generation = 0L
    private var loadFailures = 0
    private var writeFailures = 0
    private var migrationFailures = 0
    /** True once the legacy store's records were merged into this one. */
    private var legacyImported = false
    /** True once the store has loaded, has nothing unwritten and finished any legacy migration. */
    fun isDurable(): Boolean = synchronized(this) { loaded && !dirty && migrationDone }
    // Mutations made before the load, replayed in order over what the load reads.
    private val pending = ArrayList<Op>()

    /** True once the legacy store has been imported and cleaned, or when there is none. */
    private var migrationDone: Boolean = legacy == null
    // Keys removed in this session. A later put of the same key lifts the block on importing it.
    private val tombstones = HashSet<String>()
    // Retain predicates seen before the import. Every one must accept a legacy key for it to be
    // imported.
    private val importFilters = ArrayList<(String) -> Boolean>()
    private val onLoaded = ArrayList<() -> Unit>()
    // Long.MAX_VALUE means no sweep is scheduled.
    private var sweepAtMs = Long.MAX_VALUE

    /** Push the one-time load+migration chain off the caller's thread. */
    fun start() {
        SealedRecordsWorker.execute { loadTask() }
    }

    @Synchronized
    fun isLoaded(): Boolean = loaded

    /**
     * Run [action] once the store has loaded from disk (immediately if it
     * already has). Callbacks never run under this lock.
     */
    fun whenLoaded(action: () -> Unit) {
        val now = synchronized(this) {
            // This return leaves whenLoaded, so on a closed store the action is dropped and never
            // runs.
            if (closed) return
            if (!loaded) {
                onLoaded += action
                false
            } else {
                true
            }
        }
        if (now) action()
    }

    /** TEST-ONLY: queues a load, a migration and a write pass on the worker. */
    internal fun kickForTest() {
        SealedRecordsWorker.execute { loadTask() }
        SealedRecordsWorker.execute { migrateTask() }
        SealedRecordsWorker.execute { writeTask() }
    }

    @Synchronized
    fun get(key: String): Record? {
        val record = records[key] ?: return null
        // An expired record is removed as it is read, which marks the store dirty once loaded.
        if (fresh(record, clock())) return record
        apply(Op.Remove(listOf(key)))
        return null
    }

    @Synchronized
    fun keys(): Set<String> {
        val now = clock()
        return records.filterValues { fresh(it, now) }.keys.toSet()
    }

    @Synchronized
    fun all(): Map<String, Record> {
        val now = clock()
        return records.filterValues { fresh(it, now) }
    }

    /** Returns false (and stores nothing) while a wipe is active or once the store has closed. */
    @Synchronized
    fun put(key: String, value: String, atMs: Long = clock()): Boolean {
        if (WipeGuard.active || closed) return false
        // A key or value holding a separator would break the line format, so put throws
        // IllegalArgumentException.
        require(valid(key) && valid(value)) { "A record cannot hold a tab or a line break" }
        apply(Op.Put(key, Record(value, atMs)))
        return true
    }

    @Synchronized
    fun remove(keys: Collection<String>): Boolean {
        if (WipeGuard.active || closed) return false
        // An empty removal succeeds without queueing or writing anything.
        if (keys.isEmpty()) return true
        apply(Op.Remove(keys.toList()))
        return true
    }

    @Synchronized
    fun retain(keep: (String) -> Boolean): Boolean {
        if (WipeGuard.active || closed) return false
        apply(Op.Retain(keep))
        return true
    }

    @Synchronized
    fun close() {
        closed = true
        records.clear()
        pending.clear()
        tombstones.clear()
        importFilters.clear()
        onLoaded.clear()
        // Clearing dirty together with closed stops any further write pass.
        dirty = false
    }

    /**
     * The committed cache, sealed at rest. One "#sealed-records 1" header,
     * a "#legacy" line once the legacy store has been imported, then
     * "<atMs>\t<key>\t<value>" lines.
     */
    internal fun encode(): String = synchronized(this) {
        buildString {
            append(HEADER)
            if (legacyImported) append('\n').append(LEGACY_MARK)
            for ((key, record) in records) {
                append('\n').append(record.atMs).append('\t').append(key).append('\t').append(record.value)
            }
        }
    }

    private fun apply(op: Op) {
        // An unloaded store also queues the mutation so loadTask can replay
        // it on top of what it reads from disk.
        if (!loaded) queue(op)
        // A Retain's removals are recorded against the map before it changes;
        // while the legacy import is still ahead, its predicate is kept for
        // the import to apply as well.
        when (op) {
            is Op.Retain -> {
                // Taken before applyTo, because afterwards the map no longer holds the keys the
                // predicate dropped.
                tombstones += records.keys.filterNot(op.keep)
                if (!migrationDone && !legacyImported) importFilters += op.keep
            }
            else -> Unit
        }
        applyTo(records, op)
        when (op) {
            is Op.Put -> tombstones.remove(op.key)
            is Op.Remove -> tombstones += op.keys
            is Op.Retain -> Unit
        }
        if (loaded) {
            prune(clock())
            markDirty()
        }
    }

    private fun queue(op: Op) {
        // An op on a single key replaces a queued op on that same key right
        // before it. Retain never replaces anything and is always appended.
        val key = when (op) {
            is Op.Put -> op.key
            is Op.Remove -> op.keys.singleOrNull()
            is Op.Retain -> null
        }
        // Only the immediately preceding op is replaced. Put a, Put a leaves one op, but Put a,
        // Put b, Put a leaves three.
        if (key != null) {
            val last = pending.lastOrNull()
            val covered = when (last) {
                is Op.Put -> last.key == key
                is Op.Remove -> last.keys.singleOrNull() == key
                else -> false
            }
            if (covered) pending.removeAt(pending.size - 1)
        }
        pending += op
    }

    private fun applyTo(target: MutableMap<String, Record>, op: Op) {
        when (op) {
            is Op.Put -> {
                // Re-putting an existing key moves it to the end of the
                // insertion order.
                target.remove(op.key)
                target[op.key] = op.record
            }
            is Op.Remove -> op.keys.forEach { target.remove(it) }
            is Op.Retain -> target.keys.retainAll(op.keep)
        }
    }

    private fun markDirty() {
        generation += 1
        dirty = true
        scheduleWrite(0L)
    }

    /** One in-flight write pass at a time; rapid mutations coalesce. */
    private fun scheduleWrite(delayMs: Long) {
        if (writeScheduled || closed || !loaded) return
        writeScheduled = true
        SealedRecordsWorker.schedule(delayMs) { writeTask() }
    }

    // Doubles from retryBaseMs per consecutive failure, with the shift capped at 6 and the result
    // capped at MAX_RETRY_MS. With the 1 000 ms base, failures 1, 2 and 3 wait 1 000, 2 000 and 4
    // 000 ms, and failure 7 or later gives 64 000, cut to 60 000.
    private fun backoff(failures: Int): Long =
        (retryBaseMs shl (failures - 1).coerceIn(0, 6)).coerceAtMost(MAX_RETRY_MS)

    internal fun loadTask() {
        // Makes a repeated or late-scheduled load a no-op.
        if (synchronized(this) { closed || loaded }) return
        val text = try {
            file.read()
        } catch (unavailable: SealedTextUnavailable) {
            // An unreadable file parks the store: it stays unloaded and the
            // load is retried with backoff.
            val attempt = synchronized(this) { loadFailures += 1; loadFailures }
            if (attempt == 1) log("sealed_memory: event=load_unavailable | store=$label")
            SealedRecordsWorker.schedule(backoff(attempt)) { loadTask() }
            return
        } catch (e: Exception) {
            // Any failure other than SealedTextUnavailable leaves text null, and the store then
            // loads as empty.
            null
        }
        // Null = absent = empty and safe to write. A line that does not fit
        // the three-part shape is skipped rather than fatal.
        val records = LinkedHashMap<String, Record>()
        // Content without the current header, or with a "#legacy" line,
        // already holds the legacy records.
        var legacyMarked = text != null && text.isNotEmpty() && !text.startsWith(HEADER)
        if (text != null) text.lineSequence().forEach { raw ->
            if (raw == LEGACY_MARK) legacyMarked = true
            if (raw.startsWith("#")) return@forEach
            val firstTab = raw.indexOf('\t')
            val secondTab = if (firstTab < 0) -1 else raw.indexOf('\t', firstTab + 1)
            // Skips a line with an empty timestamp (firstTab 0) or an empty key (adjacent tabs).
            // An empty value is accepted, and any tab after the second one stays inside the value.
            if (firstTab <= 0 || secondTab <= firstTab + 1) return@forEach
            val atMs = raw.substring(0, firstTab).toLongOrNull() ?: return@forEach
            records[raw.substring(firstTab + 1, secondTab)] = Record(raw.substring(secondTab + 1), atMs)
        }
        synchronized(this) {
            if (closed) return
            // Replay the mutations made before the load on top of the stored
            // records; markDirty below persists the result.
            val replayed = pending.toList()
            pending.clear()
            for (op in replayed) applyTo(records, op)
            this.records.clear()
            this.records.putAll(records)
            legacyImported = legacyImported || legacyMarked
            loaded = true
            val pruned = prune(clock())
            if (replayed.isNotEmpty() || pruned) markDirty()
            scheduleSweep()
        }
        // Migration runs on the same worker thread right after the load commits.
        if (legacy != null) migrateTask()
        val waiting = synchronized(this) { val snapshot = onLoaded.toList(); onLoaded.clear(); snapshot }
        // Callbacks run outside the lock, and one that throws does not stop the rest.
        waiting.forEach { runCatching { it() } }
    }

    private fun retryMigration() {
        val attempt = synchronized(this) { migrationFailures += 1; migrationFailures }
        if (attempt == 1) log("sealed_memory: event=migration_retry | store=$label")
        SealedRecordsWorker.schedule(backoff(attempt)) { migrateTask() }
    }

    /**
     * One-time import of the legacy plaintext store, then its cleanup. Runs
     * only after this store's own load completed — sealed entries always win,
     * and import never overwrites a record a later edit already put or
     * removed. The read happens outside the store monitor, so foreground
     * calls proceed meanwhile.
     */
    internal fun migrateTask() {
        val source = legacy ?: return
        if (synchronized(this) { closed || migrationDone || !loaded }) return
        if (!synchronized(this) { legacyImported }) {
            // A failed read of the legacy store is retried with backoff.
            val plain = runCatching { source.read() }.getOrElse {
                retryMigration()
                return
            }
            synchronized(this) {
                if (closed) return
                for ((key, record) in plain) {
                    // Sealed entries win, and keys removed or dropped by a retain in this session
                    // are not brought back.
                    if (valid(key) && valid(record.value) && key !in records && key !in tombstones &&
                        importFilters.all { it(key) }) records[key] = record
                }
                importFilters.clear()
                legacyImported = true
                prune(clock())
                // The write that follows also persists the "#legacy" marker, so a later load does
                // not import again.
                if (plain.isNotEmpty()) markDirty()
                scheduleSweep()
            }
        }
        val flushed = writeNow()
        // A cache source is cleaned even when the write failed. A durable one waits until the
        // imported state is on disk.
        if (!flushed && !source.cache) {
            // A durable source is only cleaned once the imported state has
            // been written; until then migration is retried.
            retryMigration()
            return
        }
        val cleaned = runCatching { source.clean() }.getOrDefault(false)
        if (!cleaned) {
            retryMigration()
            return
        }
        // A clean failure leaves legacyImported true, so a retry only repeats the write and the
        // clean.
        synchronized(this) { migrationDone = true }
    }

    internal fun writeTask() {
        synchronized(this) {
            writeScheduled = false
        }
        val ok = writeNow()
        synchronized(this) {
            if (!ok && dirty) {
                // Logged only on the first consecutive failure. A successful write resets the
                // count.
                if (writeFailures == 1) {
                    log("sealed_memory: event=write_failed | store=$label | retry=true")
                }
                scheduleWrite(backoff(writeFailures))
            } else if (dirty) {
                scheduleWrite(0L)
            }
            scheduleSweep()
        }
    }

    /** Persists the latest state; clears [dirty] unless saves queued meanwhile. */
    private fun writeNow(): Boolean {
        // The generation is captured with the text. A mutation that lands during the unlocked
        // write bumps it, so dirty stays set and writeTask schedules another pass.
        val (text, written) = synchronized(this) {
            // Returns false while closed, unloaded or wiping, and then nothing is written.
            if (closed || !loaded || WipeGuard.active) return false
            if (!dirty) return true
            prune(clock())
            encode() to generation
        }
        val ok = runCatching { file.write(text) }.isSuccess
        synchronized(this) {
            if (ok) {
                writeFailures = 0
                // With generation 5 captured and a put during the write raising it to 6, dirty is
                // kept.
                if (generation == written) dirty = false
            } else {
                writeFailures += 1
            }
        }
        return ok
    }

    private fun scheduleSweep() {
        val maxAge = maxAgeMs ?: return
        if (closed || records.isEmpty()) return
        // The next sweep is due when the oldest record expires.
        val at = records.values.minOf { it.atMs } + maxAge
        // A sweep is only re-armed for an earlier expiry. sweepTask resets sweepAtMs so the next
        // call can arm again.
        if (at >= sweepAtMs) return
        sweepAtMs = at
        // The wait is clamped to 0..MAX_SWEEP_DELAY_MS, so a past expiry runs at once.
        SealedRecordsWorker.schedule((at - clock()).coerceIn(0L, MAX_SWEEP_DELAY_MS)) { sweepTask() }
    }

    internal fun sweepTask() {
        synchronized(this) {
            sweepAtMs = Long.MAX_VALUE
            if (closed || !loaded) return
            if (prune(clock())) markDirty()
            scheduleSweep()
        }
    }

    private fun fresh(record: Record, nowMs: Long): Boolean {
        val maxAge = maxAgeMs ?: return true
        val age = nowMs - record.atMs
        // A future timestamp counts as expired, not as fresh.
        return age in 0 until maxAge
    }

    /** Drop expired records, then evict oldest-first down to [maxEntries]. */
    private fun prune(nowMs: Long): Boolean {
        var changed = false
        val maxAge = maxAgeMs
        if (maxAge != null && records.entries.removeAll { !fresh(it.value, nowMs) }) changed = true
        val cap = maxEntries
        if (cap != null && records.size > cap) {
            // Oldest atMs first. Because sortedBy is stable, records with equal timestamps leave
            // in insertion order. With cap 3 and 5 records, the 2 oldest are removed.
            records.entries.sortedBy { it.value.atMs }.take(records.size - cap)
                .forEach { records.remove(it.key) }
            changed = true
        }
        return changed
    }

    private fun valid(text: String): Boolean =
        !text.contains('\t') && !text.contains('\n') && !text.contains('\r')

    companion object {
        private const val HEADER = "#sealed-records 1"
        /** Marks a file whose records already include the imported legacy store. */
        private const val LEGACY_MARK = "#legacy"
        /** Retry backoff cap: a persistently-failing store settles here. */
        internal const val MAX_RETRY_MS = 60_000L
        /** Bound on a single sweep wait; far-later expiries simply re-arm. */
        internal const val MAX_SWEEP_DELAY_MS = 60L * 60L * 1_000L

        /** Supplies the at-rest cipher; replaceable in tests. */
        @Volatile
        internal var cipher: () -> AtRestCipher = { IdentityVerification.atRestCipher() }

    }
}
