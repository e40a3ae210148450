package com.example.bluetoothtest

import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * On-demand **diff tap** (BENCHMARK-only): given one record suspected to have been corrupted
 * at this hop, locate the recently accepted chunks that carried it, request exactly those
 * sequences again with one missing-range NACK, and report chunk by chunk how each re-sent
 * value differs from the accepted one, followed by one summary line. It never delivers or
 * changes recovery state; the re-sent bytes are only compared and then discarded.
 *
 * [onAccepted] feeds the ring of recent accepted chunks, [onDuplicate] collects the re-sent
 * values for the sequences being examined, [onGone] counts hard-gone replies for them so the
 * examination can finish before its timeout, and [close] releases a waiting examination.
 */
class ResendDiffTap(
    private val link: String,
    private val recoveryActive: () -> Boolean,
    private val sendNack: (List<Gr1.SeqRange>) -> Unit,
    private val nowMs: () -> Long = { System.nanoTime() / 1_000_000L },
) {
    private val lock = ReentrantLock()
    private val changed = lock.newCondition()
    // Oldest chunk first; trimmed to RING_CHUNKS on every accept, so a record can only be found
    // while all its chunks are among the last 64 accepted.
    private val ring = ArrayDeque<Held>()
    // Non-null only between the start of an examination and its reporting; onDuplicate and onGone
    // ignore everything while it is null.
    private var awaiting: Map<Int, ByteArray>? = null
    private val resent = HashMap<Int, ByteArray>()
    private val gone = HashSet<Int>()
    private var closed = false

    /** A link-accepted value with its accepted bytes, copied at the accept site. */
    fun onAccepted(sequence: Int, value: ByteArray) {
        lock.withLock {
            if (closed) return
            ring.addLast(Held(sequence, value.copyOf()))
            while (ring.size > RING_CHUNKS) ring.removeFirst()
        }
    }

    /**
     * A DUPLICATE value from the upstream. When its sequence is one the current examination
     * is waiting for, the first copy is kept as that chunk's re-sent value. Copied
     * (`value.copyOf()`) because the caller's buffer may be reused.
     */
    fun onDuplicate(sequence: Int, value: ByteArray) {
        lock.withLock {
            // Only the first re-sent copy counts, so a later duplicate cannot replace the value
            // being compared.
            if (awaiting?.containsKey(sequence) == true && resent.containsKey(sequence)) return
            if (awaiting?.containsKey(sequence) == true) {
                resent[sequence] = value.copyOf()
                changed.signalAll()
            }
        }
    }

    /**
     * A hard-gone reply: requested sequences inside [range] count as answered, so the
     * examination can complete without waiting out the full timeout. Firing with nothing
     * awaiting is ignored rather than accumulated against a later examination.
     */
    fun onGone(range: Gr1.SeqRange) {
        lock.withLock {
            val pending = awaiting ?: return
            // A range with run 0 marks nothing, but waiters are still woken and recheck their
            // condition.
            for (offset in 0 until range.run) {
                val sequence = range.first + offset
                if (sequence in pending) {
                    gone.add(sequence)
                }
            }
            changed.signalAll()
        }
    }

    /** Link shutting down: drop the ring and release a waiting examination. */
    fun close() = lock.withLock {
        closed = true
        ring.clear()
        changed.signalAll()
    }

    /** Does the recent ring contain [record] as an exact contiguous subsequence? */
    fun holds(record: ByteArray): Boolean = lock.withLock { locate(record) != null }

    /**
     * Locate [record]'s chunk run in the ring by EXACT subsequence match over the ring's
     * concatenated chunk payloads (each chunk minus its 5-byte header). Returns the ordered
     * chunks the match overlaps, or null when the record isn't wholly present in the ring.
     * Only the LATEST matching position is reported.
     * MUST be called while holding [lock].
     */
    private fun locate(record: ByteArray): List<Held>? {
        // An empty record is never located and is reported as not_in_recent_chunks.
        if (record.isEmpty() || ring.isEmpty()) return null
        // Build the concatenated payload stream with each chunk's global start offset.
        var total = 0
        val starts = IntArray(ring.size)
        ring.forEachIndexed { i, h ->
            starts[i] = total
            // Chunks of 5 bytes or fewer contribute no payload, so offsets stay non-negative.
            total += (h.value.size - 5).coerceAtLeast(0)
        }
        if (total < record.size) return null
        val stream = ByteArray(total)
        ring.forEachIndexed { i, h ->
            val payloadLen = h.value.size - 5
            if (payloadLen > 0) h.value.copyInto(stream, starts[i], 5, h.value.size)
        }
        // Scan from the end so the latest full match wins; report every chunk it overlaps.
        for (match in (0..total - record.size).reversed()) {
            if (!matchesAt(stream, match, record)) continue
            val spanEnd = match + record.size
            // Chunk i covers stream bytes [starts[i], starts[i] + payload); it is kept when that
            // span overlaps [match, spanEnd).
            return ring.filterIndexed { i, h ->
                starts[i] + (h.value.size - 5) > match && starts[i] < spanEnd
            }
        }
        return null
    }

    private fun matchesAt(stream: ByteArray, at: Int, record: ByteArray): Boolean {
        for (k in record.indices) if (stream[at + k] != record[k]) return false
        return true
    }

    /**
     * Run one tap cycle for [record]: check gates, locate its chunks, send ONE exact
     * missing-range NACK for their sequences, wait up to [waitMs] for the upstream (or a
     * hard-gone / link close) to answer, and return the printable `hop_integrity_diff`
     * lines: one per chunk that was re-sent, then one summary. Blocking; call on a worker.
     */
    @Throws(InterruptedException::class)
    fun examine(record: ByteArray, waitMs: Long): List<String> {
        val startedMs = nowMs()
        val chunks = lock.withLock {
            if (closed) return listOf(summary(located = false, reason = "link_closed"))
            if (!recoveryActive()) {
                // This reports located=true without searching the ring.
                return listOf(summary(located = true, reason = "gr1_inactive"))
            }
            val located = locate(record)
                ?: return listOf(summary(located = false, reason = "not_in_recent_chunks"))
            // Leftovers from an earlier cycle are cleared, and awaiting is set before the NACK
            // goes out, so a reply that arrives right after sending is still collected.
            resent.clear()
            gone.clear()
            awaiting = located.associate { it.sequence to it.value }
            located
        }
        // Stimulus: ONE missing-range NACK for exactly the located sequences, sent outside the lock.
        sendNack(
            listOf(
                Gr1.SeqRange(first = chunks.first().sequence, run = chunks.size),
            ),
        )
        val lines = ArrayList<String>()
        lock.withLock {
            // The deadline counts from startedMs, so time spent locating and sending uses up part
            // of waitMs; a waitMs of zero or less reports without waiting.
            val deadline = startedMs + waitMs
            // The condition is checked again after every wakeup, so spurious or unrelated signals
            // only cause another wait.
            while (!closed && resent.size + gone.size < chunks.size) {
                val remaining = deadline - nowMs()
                if (remaining <= 0) break
                changed.await(remaining, TimeUnit.MILLISECONDS)
            }
            var differing = 0
            for (held in chunks) {
                // Chunks that were answered only as gone, or not answered at all, get no per-chunk
                // line.
                val replay = resent[held.sequence] ?: continue
                val diff = HopIntegrityResendDiff.classify(held.value, replay)
                if (diff.pattern != "none") differing++
                lines.add(
                    "BENCHMARK hop_integrity_diff: chunk=${held.sequence} | " +
                        "firstOffset=${diff.firstOffset} | bytes=${diff.bytes} | pattern=${diff.pattern}",
                )
            }
            // A link close that happens before every chunk is answered is also reported as
            // timeout.
            val reason = if (resent.size + gone.size < chunks.size) "timeout" else "complete"
            lines.add(
                summary(
                    located = true,
                    chunks = chunks.size,
                    resent = resent.size,
                    gone = gone.size,
                    differing = differing,
                    waitedMs = nowMs() - startedMs,
                    reason = reason,
                ),
            )
            // Once awaiting is cleared, replies that arrive after the report are ignored instead
            // of being counted in the next cycle.
            awaiting = null
            resent.clear()
            gone.clear()
        }
        return lines
    }

    private fun summary(
        located: Boolean,
        chunks: Int = 0,
        resent: Int = 0,
        gone: Int = 0,
        differing: Int = 0,
        waitedMs: Long = 0,
        reason: String,
    ): String = "BENCHMARK hop_integrity_diff_summary: located=$located | link=$link | " +
        "chunks=$chunks | resent=$resent | gone=$gone | differing=$differing | " +
        "waitedMs=$waitedMs | reason=$reason"

    private class Held(val sequence: Int, val value: ByteArray)

    companion object {
        /** Number of recent accepted chunks kept in the ring. */
        const val RING_CHUNKS = 64
    }
}
