package com.example.bluetoothtest

import android.util.Log
import java.io.IOException
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/**
 * Recovery state for one GATT value link.
 *
 * Keeps a history of sent values and answers the peer's NACKs with resends,
 * or with GONE ranges for values no longer held. Control values are queued
 * ahead of pending resends. Hello is repeated once after 1 s; HIGH is sent
 * once per last sequence after 200 ms without data, at most twice a second.
 *
 * Resends are capped at 25% of the data sent in the last second, with a
 * 1024-byte floor. After more than eight NACK ranges that reach past the
 * last sent sequence, further NACKs are ignored.
 */
class GattChunkRecovery(
    val link: String,
    private val nanoTime: () -> Long = System::nanoTime,
    private val log: (String) -> Unit = {
        Log.i("BluetoothVideo", "BENCHMARK gatt_recovery: $it")
    },
    /** False means the caller runs [drain] and [tick] itself. */
    private val startThread: Boolean = true,
) {

    /** The peer's latest hello; null until one arrives. */
    @Volatile
    var peerHello: Gr1.Message.Hello? = null
        private set

    /** Value size limit of the bound output; zero until [start]. */
    @Volatile
    var valueLimit: Int = 0
        private set

    @Volatile
    private var reader: GattBytePipe? = null

    @Volatile
    private var output: ChunkedGattOutputStream? = null
    private var writer: Thread? = null
    private val lock = Any()
    private val outbound = LinkedBlockingDeque<Outbound>()
    private val closed = AtomicBoolean(false)

    private val history = ResendHistory()
    private val sentData = RollingBytes()

    private val resent = RollingBytes()
    private var helloSends = 0
    private var helloFirstNs = 0L
    private var lastDataSentNs = 0L
    private val highTimes = ArrayDeque<Long>()
    // This is the last sequence a HIGH went out for; another HIGH waits until lastSent changes.
    private var highSentFor: Int? = null
    // This counts across all NACKs on this link, not per NACK.
    private var outOfRangeRanges = 0
    private var nacksIgnored = false

    /** (values, bytes) currently held. */
    fun historyState(): Pair<Int, Int> = synchronized(lock) { history.heldValues to history.heldBytes }

    /** Logs [line] with this link appended. */
    fun note(line: String) = log("$line | link=$link")

    fun attachReader(pipe: GattBytePipe) {
        reader = pipe
    }

    /** Binds the output, queues our hello, and starts the writer thread if asked. */
    fun start(out: ChunkedGattOutputStream) {
        // A start after close binds nothing and queues no hello.
        if (closed.get()) return
        output = out
        valueLimit = out.valueLimitBytes
        enqueueHello()
        if (startThread) {
            writer = thread(
                name = "gatt-recovery-$link", isDaemon = true,
            ) { runWriter() }
        }
    }

    /** A value arrived on the control pipe. */
    fun onControl(value: ByteArray) {
        if (closed.get()) return
        val msg = Gr1.decode(value)
        if (msg == null) {
            // Only values that look like GR1 but fail to decode are reported.
            if (Gr1.isGr1(value)) note("event=ignored | reason=malformed | bytes=${value.size}")
            return
        }
        when (msg) {
            is Gr1.Message.Hello -> {
                val first = peerHello == null
                peerHello = msg
                if (first) note(
                    "event=hello | historyValues=${msg.historyValues} | historyBytes=${msg.historyBytes} | historyMs=${msg.historyMs}",
                )
            }
            is Gr1.Message.Nack -> onNack(msg.ranges)
            is Gr1.Message.Gone ->
                reader?.onRecoveryGone(msg.range)
            is Gr1.Message.High ->
                reader?.onRecoveryHigh(msg.sequence)
        }
    }

    fun sendNack(ranges: List<Gr1.SeqRange>) {
        if (closed.get()) return
        // Ahead of everything already queued.
        outbound.addFirst(
            Outbound(Gr1.nack(ranges), "nack", ranges.first().first, nanoTime()),
        )
    }

    /** Records a stream chunk that was sent, so it can be resent later. */
    fun onDataSent(sequence: Int, value: ByteArray) {
        val now = nanoTime()
        synchronized(lock) {
            history.record(sequence, value, now)
            sentData.add(now, value.size.toLong())
            lastDataSentNs = now
        }
    }

    /** Sends queued values through [send], in queue order, until the queue is
     *  empty or this recovery is closed. */
    fun drain(send: (ByteArray) -> Unit) {
        while (!closed.get()) {
            // This poll does not block, so drain returns as soon as the queue is empty.
            val item = outbound.pollFirst() ?: break
            val start = nanoTime()
            send(item.value)
            when (item.kind) {
                "gone", "high" -> note("event=${item.kind}_sent | seq=${item.sequence}")
                "resend" -> {
                    note(
                        "event=resend | seq=${item.sequence} | bytes=${item.value.size}" +
                            " | queuedAheadMs=${(start - item.enqueuedNs) / 1_000_000}",
                    )
                }
                else -> run { }
            }
        }
    }

    /** Repeats the hello once, queues HIGH after idle periods, and ticks the reader. */
    fun tick() {
        if (closed.get()) return
        val now = nanoTime()
        var writeHello = false
        var highTo: Int? = null
        synchronized(lock) {
            // The hello repeats only while exactly one has been sent, so at most two go out.
            if (helloSends == 1 && now - helloFirstNs >= HELLO_RTO_NS) writeHello = true
            val last = history.lastSent
            // HIGH needs the peer's hello, a last sequence not yet announced, and 200 ms without
            // data.
            if (last != null && peerHello != null && highSentFor != last &&
                now - lastDataSentNs >= HIGH_IDLE_NS
            ) {
                // Send times older than one second leave the window, which allows at most two
                // HIGHs a second.
                while (highTimes.isNotEmpty() && now - highTimes.first() >= SECOND_NS) {
                    highTimes.removeFirst()
                }
                if (highTimes.size < HIGH_MAX_PER_SECOND) {
                    highTimes.addLast(now)
                    highSentFor = last
                    highTo = last
                }
            }
        }
        if (writeHello) enqueueHello()
        highTo?.let {
            outbound.addLast(Outbound(Gr1.high(it), "high", it, now))
        }
        reader?.recoveryTick()
    }

    /** Idempotent: sets the closed flag and drops queued values. */
    fun close() {
        // Only the first close clears the queue.
        if (!closed.compareAndSet(false, true)) return
        outbound.clear()
    }

    private fun enqueueHello() {
        val sends = synchronized(lock) {
            helloSends++
            if (helloSends == 1) helloFirstNs = nanoTime()
            helloSends
        }
        outbound.addFirst(
            Outbound(Gr1.hello(), "hello", -1, nanoTime()),
        )
        note("event=hello_sent | n=$sends")
    }

    private fun onNack(ranges: List<Gr1.SeqRange>) {
        val now = nanoTime()
        val toQueue = ArrayList<Outbound>()
        val gone = ArrayList<Int>()
        var exhausted = 0
        var capped = 0
        var budget = 0L
        synchronized(lock) {
            // Once set, nothing here clears this flag, so every later NACK returns here without
            // logging.
            if (nacksIgnored) return
            // One budget for the whole NACK: a share of the last second's sent bytes, with a floor.
            budget = maxOf(sentData.sum(now) * RESEND_BUDGET_PERCENT / 100, RESEND_BUDGET_FLOOR_BYTES)
            for (range in ranges) {
                var outOfRange = false
                for (i in 0 until range.run) {
                    val sequence = range.first + i
                    val last = history.lastSent
                    // Sequences beyond the last sent one, by wrapping distance, were never sent
                    // and cannot be resent.
                    if (last == null || sequence.seqAfter(last) > 0) {
                        outOfRange = true
                        continue
                    }
                    val hit = history.find(sequence, now)
                    when {
                        // A sequence that is no longer held is answered with GONE.
                        hit == null -> gone += sequence
                        hit.resends >= MAX_RESENDS -> exhausted++
                        resent.sum(now) + hit.size > budget -> capped++
                        else -> {
                            hit.resends++
                            resent.add(now, hit.size.toLong())
                            toQueue += Outbound(hit.copy(), "resend", sequence, now)
                        }
                    }
                }
                if (outOfRange) {
                    // A range counts once however many of its sequences lie past the last sent.
                    outOfRangeRanges++
                    if (outOfRangeRanges > MAX_OUT_OF_RANGE_RANGES) {
                        nacksIgnored = true
                        // The remaining ranges of this NACK are skipped.
                        break
                    }
                }
            }
        }
        // Resends queue behind existing items.
        for (item in toQueue) outbound.addLast(item)
        for (range in coalesce(gone)) {
            // GONE goes to the front, ahead of resends. Each addFirst lands before the previous
            // one, so GONE ranges go out in reverse order.
            outbound.addFirst(Outbound(Gr1.gone(range), "gone", range.first, now))
        }
        note(
            "event=nack_received | seq=${ranges.first().first} | ranges=${ranges.size}" +
                " | queued=${toQueue.size} | gone=${gone.size} | exhausted=$exhausted",
        )
        if (capped > 0) note("event=capped | values=$capped | budgetBytesPerSecond=$budget")
        if (synchronized(lock) { nacksIgnored }) note("event=nacks_ignored | reason=out_of_range | ranges=$outOfRangeRanges")
    }

    private fun coalesce(sequences: List<Int>): List<Gr1.SeqRange> {
        val ranges = ArrayList<Gr1.SeqRange>()
        for (sequence in sequences) {
            val last = ranges.lastOrNull()
            // Only wrapping-consecutive sequences merge, and a run holds at most 255; for example
            // 5,6,7,9 becomes (5,3) and (9,1).
            if (last != null && sequence.seqAfter(last.last) == 1 && last.run < 255) {
                ranges[ranges.lastIndex] = last.copy(run = last.run + 1)
            } else {
                ranges += Gr1.SeqRange(sequence, 1)
            }
        }
        return ranges
    }

    private fun runWriter() {
        try {
            while (!closed.get()) {
                // Wait briefly for work, then put it back for the drain.
                val waiting = outbound.pollFirst(50, TimeUnit.MILLISECONDS)
                if (waiting != null) outbound.addFirst(waiting)
                tick()
                // The output is asked to send only when something is queued.
                if (outbound.isNotEmpty()) output?.sendPriority()
            }
        } catch (e: InterruptedException) {
            // The interrupt flag is restored and the writer stops.
            Thread.currentThread().interrupt()
        } catch (e: IOException) {
            note("event=writer_stopped | reason=${e.message}")
        }
    }

    /** A control or resend value waiting to be sent. */
    private class Outbound(
        val value: ByteArray,
        val kind: String,
        val sequence: Int,
        val enqueuedNs: Long,
    )

    companion object {
        private const val MAX_OUT_OF_RANGE_RANGES = 8
        private const val MAX_RESENDS = 3
        private const val HELLO_RTO_NS = 1_000_000_000L
        private const val SECOND_NS = 1_000_000_000L
        private const val HIGH_IDLE_NS = 200_000_000L

        /** Resend budget as a percentage of the bytes sent in the last second. */
        private const val RESEND_BUDGET_PERCENT = 25L
        private const val RESEND_BUDGET_FLOOR_BYTES = 1024L

        private const val HIGH_MAX_PER_SECOND = 2

        /** Returns a recovery for [link] when the debug tunable enables it, else null. */
        fun forLink(link: String): GattChunkRecovery? =
            if (DebugTunables.gattChunkRecovery) GattChunkRecovery(link) else null
    }
}

/** Signed distance from [other] to this sequence; wraps with Int overflow. */
fun Int.seqAfter(other: Int): Int = this - other
