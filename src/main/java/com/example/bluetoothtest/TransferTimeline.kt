/*
 * Records when chunks arrive and how many bytes they carry, both per direction and per bundle, and
 * turns the totals into `BENCHMARK` log lines. onChunk updates a Direction aggregate through
 * atomics and volatiles, then updates the matching BundleTiming while holding the bundles lock.
 * The wire counters and the hello time are updated on their own paths. sessionLine and bundleLines
 * only read this state, so they can be called at any point to get a snapshot so far.
 */
package com.example.bluetoothtest

import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * Byte/timing timeline: records bundle and chunk flow in both directions and
 * serialises it as `BENCHMARK` log lines.
 *
 * Timestamps come from [nowNs] (by default the monotonic [System.nanoTime])
 * and are reported relative to session start.
 */
class TransferTimeline(private val nowNs: () -> Long = System::nanoTime) {

    /**
     * Taken once at construction, so every reported millisecond value counts from when this
     * timeline was created.
     */
    val startNs: Long = nowNs()

    class Direction {
        val chunks = AtomicInteger()
        val bytes = AtomicLong()
        /** Time and ciphertext bytes accrued between chunks no further apart than [ACTIVE_GAP_NS]. */
        @Volatile
        var activeNs: Long = 0L
            private set
        @Volatile
        var activeBytes: Long = 0L
            private set
        @Volatile
        var firstNs: Long = 0L
        @Volatile
        var lastNs: Long = 0L

        // The first chunk only sets firstNs, and its bytes never enter activeBytes. Each later
        // chunk adds its gap and its bytes only if the gap is at most ACTIVE_GAP_NS. Example:
        // chunks at 0 s, 1 s and 4 s give activeNs of 1 s, because the 3 s gap is dropped, and
        // activeBytes holds only the second chunk's bytes.
        fun record(now: Long, ciphertextBytes: Int) {
            if (chunks.getAndIncrement() == 0) {
                firstNs = now
            } else if (now - lastNs <= ACTIVE_GAP_NS) {
                activeNs += now - lastNs
                activeBytes += ciphertextBytes
            }
            // lastNs is updated after the gap check, so the check compares against the previous
            // chunk's time.
            lastNs = now
            bytes.addAndGet(ciphertextBytes.toLong())
        }
    }

    val outgoing = Direction()
    val incoming = Direction()
    private val wireOut = AtomicLong()
    private val wireIn = AtomicLong()

    /** Wire-level byte counters. */
    fun onWireOut(bytes: Int) { wireOut.addAndGet(bytes.toLong()) }
    fun onWireIn(bytes: Int) { wireIn.addAndGet(bytes.toLong()) }

    /**
     * In the shown code, the mutable fields are changed only inside synchronized(bundles).
     */
    class BundleTiming(
        val idHex: String,
        val priorityClass: Int,
        val chunkCount: Int,
        val incoming: Boolean
    ) {
        var firstNs: Long = 0L
        var lastNs: Long = 0L
        var chunks: Int = 0
        var bytes: Long = 0L
        var complete: Boolean = false
    }

    /** Keyed by "in:"/"out:" plus the bundle id hex. */
    private val bundles = LinkedHashMap<String, BundleTiming>()

    /**
     * Zero means no hello has arrived yet, and sessionLine then reports helloMs=-1.
     */
    @Volatile
    private var helloReceivedNs: Long = 0L

    /** Chunks restored from a resumed transfer. */
    @Volatile
    var resumedChunks: Int = 0

    fun onChunk(
        incomingDirection: Boolean,
        idHex: String,
        priorityClass: Int,
        chunkCount: Int,
        ciphertextBytes: Int
    ) {
        // One timestamp is read and shared, so the direction and the bundle record the same
        // instant.
        val now = nowNs()
        val direction = if (incomingDirection) incoming else outgoing
        direction.record(now, ciphertextBytes)
        synchronized(bundles) {
            // The direction prefix keeps the same id in and out as two separate entries.
            val key = (if (incomingDirection) "in:" else "out:") + idHex
            // The bundle's first chunk fixes priorityClass and chunkCount; values passed with
            // later chunks are ignored.
            val timing = bundles.getOrPut(key) {
                BundleTiming(idHex, priorityClass, chunkCount, incomingDirection)
            }
            if (timing.chunks == 0) timing.firstNs = now
            timing.lastNs = now
            timing.chunks++
            timing.bytes += ciphertextBytes
        }
    }

    /**
     * An id that has no recorded chunk has no entry, so nothing is created or marked.
     */
    fun onBundleComplete(incomingDirection: Boolean, idHex: String) {
        synchronized(bundles) {
            bundles[(if (incomingDirection) "in:" else "out:") + idHex]?.complete = true
        }
    }

    fun onHelloReceived() {
        // Only the first call records a time; later calls leave it unchanged.
        if (helloReceivedNs == 0L) helloReceivedNs = nowNs()
    }

    /**
     * Truncates to whole milliseconds since startNs; for example, startNs + 2_900_000 ns gives 2.
     */
    private fun ms(ns: Long) = (ns - startNs) / 1_000_000L

    /**
     * Result is kilobits per second with no decimals. Example: 250_000 bytes over 2 s is 1_000_000
     * bit/s, which prints "1000". An empty or zero-length window gives "0".
     */
    private fun kbps(bytes: Long, firstNs: Long, lastNs: Long): String {
        val seconds = (lastNs - firstNs) / 1e9
        if (bytes <= 0 || seconds <= 0.0) return "0"
        return "%.0f".format(Locale.US, (bytes * 8.0 / seconds) / 1000.0)
    }

    /** Direction-active rate (inter-chunk gaps over [ACTIVE_GAP_NS] excluded). */
    private fun activeKbps(direction: Direction): String {
        // Returns "0" when only one chunk has arrived or every gap exceeded the threshold, because
        // no active time has built up.
        if (direction.activeBytes <= 0 || direction.activeNs <= 0L) return "0"
        val seconds = direction.activeNs / 1e9
        return "%.0f".format(Locale.US, (direction.activeBytes * 8.0 / seconds) / 1000.0)
    }

    /** Final per-session digest line. */
    fun sessionLine(
        fields: String,
        setupMs: Long,
        transport: String,
        appState: String
    ): String {
        val now = nowNs()
        val durationMs = (now - startNs) / 1_000_000L
        val out = outgoing
        val inc = incoming
        // -1 marks a direction with no chunks; the zero firstNs/lastNs would otherwise become a
        // large negative offset.
        val firstOutMs = if (out.chunks.get() > 0) ms(out.firstNs) else -1L
        val lastOutMs = if (out.chunks.get() > 0) ms(out.lastNs) else -1L
        val firstInMs = if (inc.chunks.get() > 0) ms(inc.firstNs) else -1L
        val lastInMs = if (inc.chunks.get() > 0) ms(inc.lastNs) else -1L
        return buildString {
            append("BENCHMARK message_transfer session ").append(fields)
            append(" transport=").append(transport.ifBlank { "unknown" })
            append(" setupMs=").append(setupMs)
            append(" helloMs=").append(if (helloReceivedNs == 0L) -1L else ms(helloReceivedNs))
            append(" durationMs=").append(durationMs)
            append(" chunksOut=").append(out.chunks.get())
            append(" bytesOut=").append(out.bytes.get())
            append(" chunksIn=").append(inc.chunks.get())
            append(" bytesIn=").append(inc.bytes.get())
            append(" wireOut=").append(wireOut.get())
            append(" wireIn=").append(wireIn.get())
            append(" resumedChunks=").append(resumedChunks)
            append(" firstOutMs=").append(firstOutMs)
            append(" lastOutMs=").append(lastOutMs)
            append(" firstInMs=").append(firstInMs)
            append(" lastInMs=").append(lastInMs)
            // Goodput over each direction's first-to-last chunk window.
            append(" goodputOutKbps=").append(kbps(out.bytes.get(), out.firstNs, out.lastNs))
            append(" goodputInKbps=").append(kbps(inc.bytes.get(), inc.firstNs, inc.lastNs))
            // Rate over the whole session so far.
            append(" sessionOutKbps=").append(kbps(out.bytes.get(), startNs, now))
            append(" sessionInKbps=").append(kbps(inc.bytes.get(), startNs, now))
            // Goodput over active periods only (gaps ≤ 2 s).
            append(" activeOutKbps=").append(activeKbps(out))
            append(" activeInKbps=").append(activeKbps(inc))
            // The size is read under the lock because onChunk may be adding entries at the same
            // time.
            append(" bundles=").append(synchronized(bundles) { bundles.size })
            append(" appState=").append(appState.ifBlank { "unknown" })
        }
    }

    /**
     * Per-bundle lines. Once there are more than [limit] bundles, multi-chunk
     * bundles come first and the list is cut to [limit].
     */
    fun bundleLines(transport: String, limit: Int = 32): List<String> =
        synchronized(bundles) {
            // With at most limit bundles, insertion order is kept as is. Above the limit,
            // partition keeps order inside each group, so multi-chunk bundles come first in
            // arrival order, then single-chunk ones, and the list is cut. For example, with 40
            // bundles and limit 32, all multi-chunk bundles appear before any single-chunk one.
            val ordered = bundles.values.toList().let {
                if (it.size <= limit) it
                else {
                    val (normal, dump) = it.partition { timing -> timing.chunks > 1 }
                    (normal + dump).take(limit)
                }
            }
            ordered.map { timing ->
            buildString {
                append("BENCHMARK message_transfer bundle")
                append(" dir=").append(if (timing.incoming) "in" else "out")
                // Only the first 16 characters of the id are printed.
                append(" id=").append(timing.idHex.take(16))
                append(" class=").append(timing.priorityClass)
                append(" chunks=").append(timing.chunks).append('/').append(timing.chunkCount)
                append(" chunkBytes=").append(timing.bytes)
                append(" firstMs=").append(ms(timing.firstNs))
                append(" lastMs=").append(ms(timing.lastNs))
                append(" complete=").append(timing.complete)
                append(" transport=").append(transport.ifBlank { "unknown" })
                // A single-chunk bundle has firstNs equal to lastNs, so its goodput prints "0".
                append(" goodputKbps=").append(kbps(timing.bytes, timing.firstNs, timing.lastNs))
            }
            }
        }

    /**
     * Two seconds, inclusive: a gap of exactly ACTIVE_GAP_NS still counts as active time.
     */
    companion object {
        /** Inter-chunk gap above which the direction is considered paused. */
        const val ACTIVE_GAP_NS = 2_000_000_000L
    }
}
