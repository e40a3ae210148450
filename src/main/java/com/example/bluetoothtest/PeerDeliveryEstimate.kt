package com.example.bluetoothtest

class PeerDeliveryEstimate {
    private val history = ArrayDeque<LongArray>() // [clockMs, cumulativeBytes], oldest first
    private val writes = ArrayDeque<LongArray>() // [cumulativeBytes, doneNs], oldest first
    private val baseBuckets = ArrayDeque<LongArray>() // [bucket, min one-way ms]

    private var sentTotal = 0L

    // Cumulative bytes received, extended from the uint32 report counter.
    private var received = 0L

    // Monotonic receive clock: the sum of forward hint-clock deltas, extended from the
    // uint32 report clock like the byte counter.
    private var clockMs = 0L

    private var writesPruned = false

    private var lastRawBytes = -1L
    private var lastRawClock = -1L

    private var lastIntervalKbps = 0
    private var spanKbps = 0

    // Queue proxy: how far the last one-way delay sits above the base minimum
    // (-1 = unknown).
    private var queue = -1

    // False once the counters stopped lining up; rate and queue reads then report unknown.
    private var matched = true

    /** Count of hint-clock/byte-counter uint32 resets. */
    var counterResets = 0
        private set

    @Synchronized
    fun onSent(bytes: Int, doneNs: Long) {
        // Skipping non-positive sizes keeps cumulative totals strictly ascending, which the binary
        // search needs.
        if (bytes <= 0) return
        sentTotal += bytes
        writes.addLast(longArrayOf(sentTotal, doneNs))
        // Bound by elapsed time, never by count. The head is always kept.
        while (writes.size > 1 && doneNs - writes.first()[1] > WRITE_HISTORY_NS) {
            // Records that earlier writes are gone, so the head may no longer be the true floor.
            writes.removeFirst(); writesPruned = true
        }
    }

    @Synchronized
    /** False when a uint32 reset made the byte/time continuation ambiguous. */
    fun onReport(delivery: LinkDelivery): Boolean {
        val bytes = delivery.receivedBytes and UINT32_MASK
        val nowClock = delivery.clockMs and UINT32_MASK
        val previousClock = lastRawClock
        if (previousClock < 0) {
            // The first report is placed near sentTotal. With sentTotal 0x1_0000_0010 and a raw
            // count of 0x5, the gap is 0xB and received becomes 0x1_0000_0005.
            val gap = (sentTotal - bytes) and UINT32_MASK
            received = if (gap >= HALF_RANGE) {
                sentTotal + (0x1_0000_0000L - gap)
            } else {
                sentTotal - gap
            }
            clockMs = nowClock
        } else {
            val bytesDelta = (bytes - lastRawBytes) and UINT32_MASK
            val clockDelta = (nowClock - previousClock) and UINT32_MASK
            // A jump of half the uint32 range or more is read as the counter going back, not as
            // progress.
            if (bytesDelta >= HALF_RANGE || clockDelta >= HALF_RANGE) {
                counterResets++
                matched = false
                queue = -1
                history.clear()
                baseBuckets.clear()
                spanKbps = 0
                lastIntervalKbps = 0
                lastRawBytes = bytes
                lastRawClock = nowClock
                // After a reset the count restarts from the raw counter, no longer aligned with
                // sentTotal.
                received = bytes
                clockMs = nowClock
                return false
            }
            received += bytesDelta
            clockMs += clockDelta
        }
        lastRawBytes = bytes
        lastRawClock = nowClock
        if (received <= 0) return true
        // Only a forward clock move adds a point; repeated clock values leave both rates
        // untouched.
        if (history.isEmpty() || clockMs > history.last()[0]) {
            // Interval rate: the last two distinct clock positions.
            history.lastOrNull()?.let { prev ->
                val dt = clockMs - prev[0]
                // Intervals under 500 ms keep the previous interval rate.
                if (dt >= MIN_INTERVAL_MS) lastIntervalKbps = rateKbps(received - prev[1], dt)
            }
            // Span rate over a ~2.2s window.
            history.addLast(longArrayOf(clockMs, received))
            while (history.size > 1 && clockMs - history.first()[0] > RATE_SPAN_MS) {
                history.removeFirst()
            }
            val oldest = history.first()
            // Until the window spans 800 ms the span rate is 0 and only the interval rate is
            // reported.
            spanKbps = if (clockMs - oldest[0] >= MIN_RATE_SPAN_MS) {
                rateKbps(received - oldest[1], clockMs - oldest[0])
            } else 0
            if (matched) sampleOneWayDelay()
        }
        return true
    }

    private fun sampleOneWayDelay() {
        if (received <= 0L) return
        // More bytes received than logged as sent: beyond the tolerance the counters
        // no longer match and the estimate becomes unknown.
        if (received > sentTotal) {
            if (received - sentTotal > MISMATCH_BYTES) {
                matched = false; queue = -1
            }
            // Within tolerance: wait for a later report.
            return
        }
        // The first write whose cumulative total covers received marks when the last received byte
        // left the sender.
        val idx = firstWriteReaching(received)
        if (idx < 0) {
            return
        }
        // After pruning, a head write beyond the received count may stand in for a
        // pruned write, so it cannot serve as the floor.
        if (idx == 0 && writesPruned && writes.first()[0] > received) return
        val floor = writes[idx]
        // Mixes receive-clock ms with the write's done time in ms, so only its distance above the
        // windowed minimum is used.
        val delay = clockMs - floor[1] / 1_000_000L
        // Fold the delay into the newest bucket while it is current, otherwise start a new
        // bucket; buckets older than the base window expire.
        val bucket = clockMs / BASE_BUCKET_MS
        baseBuckets.lastOrNull()?.let { last ->
            when {
                last[0] == bucket -> last[1] = minOf(last[1], delay)
            }
        }
        if (baseBuckets.lastOrNull()?.get(0) != bucket) {
            baseBuckets.addLast(longArrayOf(bucket, delay))
        }
        // 120,000 / 10,000 gives 12; a bucket 12 or more buckets behind the current one is
        // dropped, leaving at least one.
        val expiryBuckets = BASE_WINDOW_MS / BASE_BUCKET_MS
        while (baseBuckets.size > 1 && bucket - baseBuckets.first()[0] >= expiryBuckets) {
            baseBuckets.removeFirst()
        }
        val base = baseBuckets.minOf { it[1] }
        // For example, a delay of 350 over a base of 300 gives a queue of 50 ms, clamped to
        // 0..60,000.
        queue = (delay - base).coerceIn(0L, MAX_QUEUE_MS.toLong()).toInt()
    }

    /** Index of the first write whose cumulative byte count reaches [offset] (records are
     *  cumulative-ascending), or -1 if no write reaches it. */
    private fun firstWriteReaching(offset: Long): Int {
        // Binary search for the lowest index with total at least offset; correct only while totals
        // ascend.
        var lo = 0
        var hi = writes.size - 1
        var res = -1
        while (lo <= hi) {
            val mid = (lo + hi) ushr 1
            if (writes[mid][0] >= offset) {
                res = mid
                hi = mid - 1
            } else {
                lo = mid + 1
            }
        }
        return res
    }

    /** Reported delivery rate: the greater of the interval and span rates once a span rate
     *  exists, otherwise the interval rate; 0 when the counters do not match. */
    @Synchronized
    fun deliveredKbps(): Int = when {
        !matched -> 0
        // Takes the larger rate so a short burst or a long average, whichever is higher, is
        // reported.
        spanKbps > 0 -> maxOf(spanKbps, lastIntervalKbps)
        else -> lastIntervalKbps
    }

    /** One-way delay above the base minimum, a queueing proxy. -1 when never sampled or
     *  when the counters do not match. */
    @Synchronized
    fun queueMs(): Int = if (matched) queue else -1

    /** Bytes over milliseconds → integer kbps, clamped to [0, MAX_KBPS]. */
    private fun rateKbps(deltaBytes: Long, deltaMs: Long): Int =
        (8 * deltaBytes / deltaMs).coerceIn(0L, MAX_KBPS).toInt()

    companion object {
        const val MIN_INTERVAL_MS = 500L
        const val MIN_RATE_SPAN_MS = 800L
        /** Span window for the span rate. */
        const val RATE_SPAN_MS = 2_200L
        const val MAX_KBPS = 1_000_000L
        private const val UINT32_MASK = 0xFFFFFFFFL
        private const val HALF_RANGE = 0x8000_0000L
        /** Upper clamp for the queue proxy. */
        const val MAX_QUEUE_MS = 60_000
        /** Write-log horizon (see [onSent]). */
        const val WRITE_HISTORY_NS = 20_000_000_000L
        /** Tolerated excess of received over sent bytes before the counters count as mismatched. */
        const val MISMATCH_BYTES = 1_048_576L
        /** Width of one base-delay bucket on the receive clock. */
        const val BASE_BUCKET_MS = 10_000L
        /** Receive-clock span of the base-delay buckets. */
        const val BASE_WINDOW_MS = 120_000L
    }
}
