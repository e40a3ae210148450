/*
 * Bounded, lock-guarded FIFO of encoded packets between a producer calling offer and a consumer
 * calling poll. offer blocks while the queue is full until poll frees a slot and notifies; it
 * throws DecoderStalledException after the backpressure timeout. Once reportStall records an
 * error, every later offer rethrows it. After a loss, discontinuity or stall, non-config frames
 * are dropped until a key frame arrives. Optional thinning discards flag-0x80 frames when full,
 * and stats snapshots the counters.
 */
package com.example.bluetoothtest

import java.util.ArrayDeque

class EncodedFrameQueue(
    private val capacity: Int,
    requireInitialKeyFrame: Boolean = false,
    private val backpressureTimeoutNs: Long = BACKPRESSURE_TIMEOUT_NS,
    private val thinDiscardable: Boolean = false
) {
    /**
     * Keeps the enqueue time so poll and stats can report how long a frame waited.
     */
    private data class Entry(val packet: StreamProtocol.Packet, val queuedAtNs: Long)

    init {
        require(capacity > 0)
    }

    private val lock = Object()
    private val entries = ArrayDeque<Entry>(capacity)
    private var queuedBytes = 0L
    private var droppedFrames = 0L
    private var thinnedFrames = 0L
    /**
     * Starts true when requireInitialKeyFrame is set, so the first accepted frames must be config
     * or key frames.
     */
    private var waitingForKeyFrame = requireInitialKeyFrame
    private var stalled: DecoderStalledException? = null

    fun offer(packet: StreamProtocol.Packet, nowNs: Long = System.nanoTime()): Boolean {
        synchronized(lock) {
            stalled?.let { throw it }
            // Flag bit 0x1 and bit 0x2 both pass while waiting for a key frame; only 0x2 ends the wait.
            val isConfig = packet.flags and 0x1 != 0
            val isKey = packet.flags and 0x2 != 0
            if (waitingForKeyFrame && !isConfig && !isKey) {
                droppedFrames++
                return false
            }

            // Flag bit 0x80 marks frames that may be thinned out when the queue is full.
            if (thinDiscardable && entries.size >= capacity) {
                if (packet.flags and 0x80 != 0) {
                    thinnedFrames++
                    return false
                }
                val sizeBeforeThinning = entries.size
                // Removes every queued 0x80 frame at once and adjusts the byte total; a full queue
                // of 8 holding 3 such frames drops to 5, and thinnedFrames grows by 3.
                entries.removeIf { queued ->
                    val discardable = queued.packet.flags and 0x80 != 0
                    if (discardable) queuedBytes -= queued.packet.payload.size
                    discardable
                }
                thinnedFrames += (sizeBeforeThinning - entries.size).toLong()
            }

            // The deadline uses System.nanoTime rather than nowNs, so a caller-supplied clock
            // affects only queue ages, not the wait.
            val deadline = System.nanoTime() + backpressureTimeoutNs
            while (entries.size >= capacity) {
                val remainingNs = deadline - System.nanoTime()
                if (remainingNs <= 0L) throw DecoderStalledException()
                // Waits whole milliseconds, at least 1, and recomputes the remaining time after
                // each wakeup, since wakeups may come from poll, clear, reset or stall
                // notifications.
                lock.wait(maxOf(1L, remainingNs / 1_000_000L))
                // A stall reported while this call is blocked wakes it, and the stall is rethrown
                // instead of the packet being enqueued.
                stalled?.let { throw it }
            }
            // Rechecked because markLoss, reportStall or resetForDiscontinuity may have set the
            // flag while this call waited.
            if (waitingForKeyFrame && !isConfig && !isKey) {
                droppedFrames++
                return false
            }

            if (isKey) waitingForKeyFrame = false
            entries.addLast(Entry(packet, nowNs))
            queuedBytes += packet.payload.size
            return true
        }
    }

    fun poll(nowNs: Long = System.nanoTime()): Pair<StreamProtocol.Packet, Long>? {
        synchronized(lock) {
            val entry = entries.pollFirst() ?: return null
            queuedBytes -= entry.packet.payload.size
            lock.notifyAll()
            // Clamped at zero so a nowNs earlier than the enqueue time never yields a negative
            // age.
            val ageNs = (nowNs - entry.queuedAtNs).coerceAtLeast(0L)
            return entry.packet to ageNs
        }
    }

    fun peek(): StreamProtocol.Packet? = synchronized(lock) { entries.peekFirst()?.packet }

    fun markLoss() {
        synchronized(lock) {
            droppedFrames++
            waitingForKeyFrame = true
        }
    }

    fun resetForDiscontinuity() {
        synchronized(lock) {
            // Config frames (flag 0x1) are discarded but not counted as drops.
            droppedFrames += entries.count {
                it.packet.flags and 0x1 == 0
            }.toLong()
            entries.clear()
            queuedBytes = 0
            waitingForKeyFrame = true
            lock.notifyAll()
        }
    }

    fun reportStall(error: DecoderStalledException) {
        synchronized(lock) {
            // Only the first stall is kept; later reports are ignored and never clear it.
            if (stalled == null) {
                stalled = error
                droppedFrames += entries.count {
                    it.packet.flags and 0x1 == 0
                }.toLong()
                entries.clear()
                queuedBytes = 0
                waitingForKeyFrame = true
                lock.notifyAll()
            }
        }
    }

    fun stats(nowNs: Long = System.nanoTime()): EncodedFrameQueueStats = synchronized(lock) {
        val oldestNs = entries.peekFirst()?.queuedAtNs
        EncodedFrameQueueStats(
            depth = entries.size,
            capacity = capacity,
            queuedBytes = queuedBytes,
            oldestFrameAgeMs = oldestNs?.let { ((nowNs - it).coerceAtLeast(0L) / 1_000_000L).coerceAtMost(UShort.MAX_VALUE.toLong()).toInt() }
                ?: 0,
            droppedFrames = droppedFrames,
            needsKeyFrame = waitingForKeyFrame,
            thinnedFrames = thinnedFrames
        )
    }

    /**
     * Unlike resetForDiscontinuity, this neither counts drops nor forces a wait for a key frame.
     */
    fun clear() {
        synchronized(lock) {
            entries.clear()
            queuedBytes = 0
            lock.notifyAll()
        }
    }

    companion object {
        /**
         * Five seconds.
         */
        const val BACKPRESSURE_TIMEOUT_NS = 5_000_000_000L
    }
}
