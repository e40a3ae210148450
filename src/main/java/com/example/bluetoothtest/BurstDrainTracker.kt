package com.example.bluetoothtest

/**
 * Decides whether a burst of large frames is still draining.
 *
 * [draining] reports `true` only within [maxBurstNs] of the last large frame being
 * queued, and only while there is a fresh signal of progress:
 *
 * - the queued large frame has not been written yet,
 * - a write completed since the previous sample, or
 * - the queue shrank since the previous sample.
 *
 * All calls are synchronized.
 */
class BurstDrainTracker(private val maxBurstNs: Long = MAX_BURST_NS) {
    /**
     * Long.MIN_VALUE means "never". Every time difference below is guarded against it first, so
     * the subtraction cannot overflow.
     */
    private var largeQueuedNs: Long = Long.MIN_VALUE
    private var largeWrittenNs: Long = Long.MIN_VALUE
    private var lastSampleNs: Long = Long.MIN_VALUE
    /**
     * Starts at Long.MAX_VALUE so that the first sample of any size counts as a shrink.
     */
    private var lastQueuedBytes: Long = Long.MAX_VALUE

    /** A large frame was just queued. */
    @Synchronized fun onLargeFrameQueued(nowNs: Long) {
        largeQueuedNs = nowNs
        // A new frame counts as unwritten until its own write returns. That keeps the signal fresh
        // in between.
        largeWrittenNs = Long.MIN_VALUE
    }

    /** The write of the queued large frame just returned (any result). */
    @Synchronized fun onLargeFrameWritten(nowNs: Long) {
        // A write with no queued frame is ignored, so it cannot open a signal.
        if (largeQueuedNs != Long.MIN_VALUE) largeWrittenNs = nowNs
    }

    /**
     * Milliseconds since the last [onLargeFrameQueued], clamped to the `Int` range.
     * `-1` when no large frame was queued.
     */
    @Synchronized fun largeFrameAgeMs(nowNs: Long): Int {
        if (largeQueuedNs == Long.MIN_VALUE) return -1
        // Clamped at 0 when nowNs is earlier than the queue time. Example: a frame queued 2.5 s
        // ago gives 2500.
        return ((nowNs - largeQueuedNs) / 1_000_000L).coerceIn(0, Int.MAX_VALUE.toLong()).toInt()
    }

    /** Called once per drain pass with a fresh own-queue sample. */
    @Synchronized fun draining(nowNs: Long, queuedBytes: Long): Boolean {
        // Inclusive bound. With the default, a frame queued at 0 is still in the window at exactly
        // 10_000_000_000 ns, and out of it 1 ns later.
        val windowOpen = largeQueuedNs != Long.MIN_VALUE && nowNs - largeQueuedNs <= maxBurstNs
        val freshSignal = (largeWrittenNs != Long.MIN_VALUE &&
            (lastSampleNs == Long.MIN_VALUE || largeWrittenNs > lastSampleNs)) ||
            (largeQueuedNs != Long.MIN_VALUE && largeWrittenNs == Long.MIN_VALUE) ||
            queuedBytes < lastQueuedBytes
        // Recorded on every call, so one write or shrink feeds only the next pass.
        lastSampleNs = nowNs
        lastQueuedBytes = queuedBytes
        return windowOpen && freshSignal
    }

    companion object {
        /** Longest time after a large frame is queued during which [draining] can report `true`. */
        const val MAX_BURST_NS = 10_000_000_000L
    }
}
