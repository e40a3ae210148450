package com.example.bluetoothtest

import android.util.Log
import java.io.IOException
import java.io.InputStream
import java.util.TreeMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * An InputStream fed by GATT packets. current and offset are unguarded, so reads must stay on a
 * single thread.
 */
class GattBytePipe(
    private val capacity: Int = PIPE_CHUNKS,
    private val maxQueuedBytes: Int = MAX_QUEUED_BYTES,
    private val gapFastFail: () -> Boolean = { DebugTunables.gattGapFastFail },
    private val nanoTime: () -> Long = { System.nanoTime() },
    val recovery: GattChunkRecovery? = null,
    // Diagnostic: drops every Nth received packet once; 0 or less disables it.
    private val dropEvery: Int = DebugTunables.gattDropReceivedEvery,
    // Enables the resend diff probe; only takes effect with recovery configured.
    resendDiff: Boolean = DebugTunables.hopIntegrityResendDiff,
    private val debugLog: (String) -> Unit = { Log.i("BluetoothVideo", it) },
    private val onFailure: (String) -> Unit,
) : InputStream() {
    private val chunks = LinkedBlockingQueue<Chunk>(capacity)
    private val queuedBytes = AtomicInteger()
    private val closed = AtomicBoolean(false)
    private var current = CLOSED_CHUNK
    private var offset = 0

    // Packet numbers let packets arriving out of order be parked and emitted
    // in order. A packet too far ahead, or too many parked packets, fails the
    // transfer.
    private var nextPacketSequence = 0
    private val recentPacketSequences = LinkedHashSet<Int>()
    private val pendingPackets = TreeMap<Int, ByteArray>()
    private var parkedBytes = 0
    private var gapOpenedNs = 0L
    @Volatile
    private var lastInboundNs = 0L
    @Volatile
    private var lostChunkReason: String? = null
    // Active loss recovery; null when no recovery is configured.
    private val recoveryReader = recovery?.let {
        it.attachReader(this)
        GattRecoveryReader(it)
    }
    private val droppedOnce = LinkedHashSet<Int>()

    // Resend diff probe: sees whether the primary reader is active and
    // requests resends through the recovery.
    private val diffTap: ResendDiffTap? = if (resendDiff && recovery != null) {
        ResendDiffTap(
            link = recovery.link,
            recoveryActive = { recoveryReader?.active == true },
            sendNack = recovery::sendNack,
        ).also(HopIntegrityResendDiff::register)
    } else null

    fun heardAny(): Boolean = lastInboundNs != 0L
    fun heardWithin(windowMs: Long): Boolean {
        val last = lastInboundNs
        // The window is converted to nanoseconds, so 250 ms becomes 250_000_000 ns. Zero means
        // nothing has been heard.
        return last != 0L && System.nanoTime() - last <= windowMs * 1_000_000L
    }
    fun quietMs(): Long {
        val last = lastInboundNs
        // The result is -1 when nothing has been heard yet.
        return if (last == 0L) -1L else (System.nanoTime() - last) / 1_000_000L
    }

    fun offer(bytes: ByteArray): Boolean = offer(bytes, 0, bytes.size)

    fun offer(bytes: ByteArray, start: Int, length: Int): Boolean {
        require(start >= 0 && length >= 0 && start + length <= bytes.size)
        if (closed.get()) return false
        if (length == 0) return false
        lastInboundNs = System.nanoTime()
        // The payload is copied, so later changes to the caller's array cannot alter queued data.
        val ownedBytes = bytes.copyOfRange(start, start + length)
        val newQueuedByteCount = queuedBytes.addAndGet(ownedBytes.size)
        // Bytes are reserved before the enqueue, so concurrent offers see each other's share of
        // the cap. The reservation is rolled back if either the byte cap or the chunk capacity
        // rejects it.
        if (newQueuedByteCount > maxQueuedBytes || !chunks.offer(Chunk(ownedBytes, 0, ownedBytes.size))) {
            queuedBytes.addAndGet(-ownedBytes.size)
            onFailure("input queue overflowed")
            close()
            return false
        }
        return true
    }

    fun offerPacket(packet: ByteArray): Boolean = synchronized(this) {
        if (closed.get()) return false
        if (packet.size < 5 || packet[0] != 1.toByte()) {
            lastInboundNs = System.nanoTime()
            onFailure("received an invalid chunk header")
            close()
            return false
        }
        val sequence = decodeChunkSequence(packet)
        // floorMod keeps negative sequences in range. With dropEvery=10, sequences 9, 19, 29 and
        // so on are each dropped once.
        if (dropEvery > 0 && Math.floorMod(sequence, dropEvery) == dropEvery - 1 &&
            droppedOnce.add(sequence)
        ) {
            // Each sequence is dropped only once so a retransmit gets through;
            // the remembered set stays bounded.
            if (droppedOnce.size > RECENT_PACKET_HISTORY) droppedOnce.remove(droppedOnce.first())
            // Diagnostic drop: the packet never reaches the pipeline
            // (no liveness update, no parking).
            debugLog("BENCHMARK gatt_debug_drop: seq=$sequence " +
                "| every=$dropEvery")
            return true
        }
        lastInboundNs = System.nanoTime()
        if (sequence in recentPacketSequences || pendingPackets.containsKey(sequence)) {
            // Duplicate: ignored. Only duplicates of already accepted packets
            // are shown to the probe.
            if (diffTap != null && sequence in recentPacketSequences) {
                diffTap.onDuplicate(sequence, packet)
            }
            return true
        }
        val distance = seqAfter(sequence, nextPacketSequence)
        if (distance <= 0) {
            // A non-ahead sequence that is neither next nor in the recent history or parked set
            // fails the transfer.
            if (sequence != nextPacketSequence) {
                onFailure("received chunk $sequence; expected $nextPacketSequence")
                close()
                return false
            }
            if (!acceptNextPacket(packet)) return false
            while (true) {
                // This drains parked packets that are now contiguous. With next=5 and 6 and 7
                // parked, arrival of 5 accepts 5, 6 and 7, leaving next=8.
                val parked = pendingPackets.remove(nextPacketSequence) ?: break
                parkedBytes -= parked.size
                if (!acceptNextPacket(parked)) return false
            }
            // Progress resets the gap clock; a still-open hole re-opens it.
            gapOpenedNs = if (pendingPackets.isEmpty()) 0L else nanoTime()
            // A return inside the inline also exits offerPacket. The recovery result becomes its
            // return value.
            recoveryReader?.takeIf { it.active }?.also { return updateRecovery(it) }
            return true
        }
        if (distance > MAX_REORDERED_PACKET_DISTANCE || pendingPackets.size >= MAX_REORDERED_PACKETS) {
            onFailure("received chunk $sequence; expected $nextPacketSequence")
            close()
            return false
        }
        // The gap clock starts only when the first packet is parked, so it measures the oldest
        // open gap.
        if (pendingPackets.isEmpty()) gapOpenedNs = nanoTime()
        pendingPackets[sequence] = packet.copyOf()
        parkedBytes += packet.size
        recoveryReader?.takeIf { it.active }?.also { return updateRecovery(it) }
        // Without active recovery, a gap that ChunkGapPolicy judges lost fails
        // the transfer immediately.
        val heldMs = (nanoTime() - gapOpenedNs) / 1_000_000L
        if (gapFastFail() && ChunkGapPolicy.lost(heldMs, pendingPackets.size)) {
            val reason = ChunkGapPolicy.reason(nextPacketSequence, pendingPackets.size, heldMs)
            lostChunkReason = reason
            onFailure(reason)
            close()
            return false
        }
        return true
    }

    private fun updateRecovery(reader: GattRecoveryReader): Boolean {
        val failure = reader.update(
            next = nextPacketSequence,
            pending = pendingPackets.navigableKeySet(),
            parkedCount = pendingPackets.size,
            parkedBytes = parkedBytes,
            nowNs = nanoTime(),
        )
        // A non-null failure reason ends the transfer as a lost chunk and returns false.
        return failure?.let { failLost(it) } ?: true
    }

    private fun failLost(reason: String): Boolean {
        lostChunkReason = reason
        recovery?.note("event=failed | reason=$reason")
        onFailure(reason)
        close()
        return false
    }

    @Synchronized
    fun onRecoveryHigh(sequence: Int) {
        val reader = recoveryReader ?: return
        if (closed.get()) return
        if (!reader.onHigh(sequence, nextPacketSequence)) return
        if (gapOpenedNs == 0L) gapOpenedNs = nanoTime()
        updateRecovery(reader)
    }

    @Synchronized
    fun onRecoveryGone(range: Gr1.SeqRange) {
        val reader = recoveryReader ?: return
        if (closed.get()) return
        // The probe sees the range before the reader handles it.
        diffTap?.onGone(range)
        val lost = reader.goneHit(range)
        if (lost == null) {
            // The range does not cover a missing sequence: noted and ignored.
            recovery?.note("event=ignored | reason=gone_not_missing | seq=${range.first}")
            return
        }
        failLost("GATT chunk $lost was lost and the peer no longer holds it")
    }

    @Synchronized
    fun recoveryTick() {
        val reader = recoveryReader ?: return
        if (closed.get() || !reader.active) return
        updateRecovery(reader)
    }

    private fun acceptNextPacket(packet: ByteArray): Boolean {
        // LinkedHashSet keeps insertion order, so first() is the oldest accepted sequence. The
        // history is capped at RECENT_PACKET_HISTORY.
        if (recentPacketSequences.size >= RECENT_PACKET_HISTORY) {
            recentPacketSequences.remove(recentPacketSequences.first())
        }
        recentPacketSequences += nextPacketSequence
        // Show the accepted packet to the probe before its payload is queued.
        diffTap?.onAccepted(nextPacketSequence, packet)
        nextPacketSequence += 1
        // Skip the 5-byte packet header; a header-only packet carries nothing to queue.
        return packet.size == 5 || offer(packet, 5, packet.size - 5)
    }

    // Returns queued chunk count paired with queue capacity.
    fun queueState(): Pair<Int, Int> = chunks.size to capacity

    override fun read(): Int {
        val buffer = ByteArray(1)
        val count = read(buffer, 0, 1)
        // The mask maps bytes to 0..255, so a 0xFF byte is not mistaken for the -1 end-of-stream
        // value.
        return if (count < 0) -1 else buffer[0].toInt() and 0xff
    }

    override fun read(target: ByteArray, targetOffset: Int, length: Int): Int {
        require(targetOffset >= 0 && length >= 0 && targetOffset + length <= target.size)
        if (length == 0) return 0
        // current starts as the empty CLOSED_CHUNK, so the first read pulls from the queue. After
        // that, each exhausted chunk is replaced before any bytes are copied.
        while (offset >= current.end) {
            current = try { chunks.take() } catch (exception: InterruptedException) {
                // The interrupt flag is restored before the exception is converted to an
                // IOException.
                Thread.currentThread().interrupt()
                throw IOException("GATT input interrupted", exception)
            }
            offset = current.start
            // A closed pipe ends the stream; a recorded loss reason surfaces as
            // an IOException instead of a clean EOF.
            if (current === CLOSED_CHUNK) {
                // Put the end marker back so later reads also see the end of the stream.
                chunks.offer(CLOSED_CHUNK)
                lostChunkReason?.let { throw IOException(it) }
                return -1
            }
            // queuedBytes drops when a chunk is taken, not as it is consumed. available() adds
            // back the unread tail of current.
            queuedBytes.addAndGet(-(current.end - current.start))
        }
        val count = minOf(length, current.end - offset)
        current.bytes.copyInto(target, targetOffset, offset, offset + count)
        offset += count
        return count
    }

    override fun available(): Int =
        (current.end - offset).coerceAtLeast(0) + queuedBytes.get().coerceAtLeast(0)

    override fun close() {
        // The compare-and-set makes close idempotent, so only the first caller tears down the
        // probe, recovery and queue.
        if (!closed.compareAndSet(false, true)) return
        diffTap?.also {
            it.close()
            HopIntegrityResendDiff.unregister(it)
        }
        recovery?.close()
        // This takes the same monitor as offerPacket, which guards pendingPackets. The lock is
        // reentrant, so close from inside offerPacket does not deadlock.
        synchronized(this) {
            pendingPackets.clear()
            parkedBytes = 0
        }
        // Wake a reader blocked waiting for the next chunk.
        chunks.clear()
        queuedBytes.set(0)
        // Clearing first leaves room in the bounded queue, so the sentinel offer cannot fail on a
        // full queue.
        chunks.offer(CLOSED_CHUNK)
    }

    private data class Chunk(
        val bytes: ByteArray,
        val start: Int,
        val end: Int,
    )

    private companion object {
        const val PIPE_CHUNKS = 4096
        const val MAX_QUEUED_BYTES = 1024 * 1024
        const val RECENT_PACKET_HISTORY = 4096
        const val MAX_REORDERED_PACKETS = 4096
        const val MAX_REORDERED_PACKET_DISTANCE = 4096

        val CLOSED_CHUNK = Chunk(ByteArray(0), 0, 0)
    }
}

/**
 * One value that arrived on the data characteristic: a GR1 recovery message goes to the link's
 * recovery (and is dropped when the link has none); anything else is a data packet for [input].
 * Returns false when the packet ended the link.
 */
internal fun handleIncoming(input: GattBytePipe, value: ByteArray): Boolean {
    if (Gr1.isGr1(value)) {
        input.recovery?.onControl(value)
        return true
    }
    return input.offerPacket(value)
}
