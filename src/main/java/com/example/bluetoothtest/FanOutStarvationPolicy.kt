package com.example.bluetoothtest

/**
 * Decides which child of a fan-out to withdraw once it stays starved: it delivered under half of
 * its offered bytes in most recent windows, its backlog stayed high over the longer horizon, or
 * (with early release enabled) its backlog kept growing while the encoder sat at its floor.
 * A child counts as poor only when its carried bytes fell under half of what the encoder actually
 * offered.
 */
class FanOutStarvationPolicy(
    private val horizonWindows: Int = 10,
    private val poorRequired: Int = 8,
    private val earlyRelease: () -> Boolean = { DebugTunables.fanOutEarlyRelease },
) {
    /** Decide from one forwarder's rate sample. Returns the child to withdraw, or null. */
    fun onSample(
        child: Any,
        sample: LinkRateSample,
        nowNs: Long,
        encoderAtFloor: Boolean = false,
    ): Withdrawal? {
        // All reads and map changes share this lock with remove().
        synchronized(this) {
            val state = children.getOrPut(child) { ChildState(nowNs) }
            state.lastSampleNs = nowNs
            val nominal = sample.offeredBytes
            state.carriedKbps.addLast(
                if (sample.windowNs > 0) ((sample.sentBytes * 8L * 1_000_000L) / sample.windowNs).toInt() else 0,
            )
            // A window with nothing offered is never poor; with 1000 offered, 499 sent is poor and
            // 500 is not.
            state.poor.addLast(nominal > 0 && sample.sentBytes * 2 < nominal)
            state.behind.addLast(sample.backlogAgeMs >= POOR_BACKLOG_MS)
            while (state.carriedKbps.size > horizonWindows) state.carriedKbps.removeFirst()
            while (state.poor.size > horizonWindows) state.poor.removeFirst()
            // The poor and rate queues keep horizonWindows entries, but behind keeps 30, so
            // backlog starvation needs 30 samples.
            while (state.behind.size > BEHIND_HORIZON_WINDOWS) state.behind.removeFirst()
            // Healthy means not late, backlog under 400 ms, and at least 80% delivered, so 800 of
            // 1000 offered counts.
            if (!sample.childLate && sample.backlogAgeMs < 400 &&
                sample.sentBytes * 10 >= sample.offeredBytes * 8
            ) {
                state.lastHealthyNs = nowNs
            }
            trackFloorBacklog(state, sample, encoderAtFloor)
            // Children silent for over 5 s drop out, so they neither count as healthy siblings nor
            // add to the aggregate; the current child was just stamped and stays.
            children.values.removeAll { nowNs - it.lastSampleNs > STALE_NS }
            if (!starved(state) && !growingAtFloor(state)) return null
            val anotherHealthy = children.any { (other, otherState) ->
                other != child && otherState.lastHealthyNs != Long.MIN_VALUE &&
                    nowNs - otherState.lastHealthyNs <= HEALTHY_RECENT_NS
            }
            // The sum is taken before removal, so it includes the withdrawn child's own rate.
            val aggregate = children.values.sumOf { it.averageCarriedKbps() }
            if (anotherHealthy) {
                children.remove(child)
                return Withdrawal(child, aggregate)
            }
            // No recently healthy sibling: only when every child is starved, withdraw the one
            // seen most recently.
            val allPoor = children.size >= 2 && children.values.all { starved(it) }
            if (!allPoor) return null
            // This picks the child first seen latest; size >= 2 keeps the map non-empty.
            val lastForwarding = children.maxBy { it.value.firstSeenNs }.key
            children.remove(lastForwarding)
            return Withdrawal(lastForwarding, aggregate)
        }
    }

    // Starvation needs a full window: 8 of 10 poor, or 24 of 30 behind.
    private fun starved(state: ChildState): Boolean =
        (state.poor.size >= horizonWindows && state.poor.count { it } >= poorRequired) ||
            (state.behind.size >= BEHIND_HORIZON_WINDOWS && state.behind.count { it } >= BEHIND_REQUIRED)

    private fun trackFloorBacklog(state: ChildState, sample: LinkRateSample, encoderAtFloor: Boolean) {
        val buffer = state.floorBacklogs
        val behindUnderQualityFloor = encoderAtFloor && !sample.largeFrameGrace &&
            sample.backlogAgeMs >= EARLY_BACKLOG_MS && sample.sentBytes < sample.offeredBytes
        // A drop of more than 300 ms counts as recovering; 2000 then 1699 resets the run.
        val recovering = buffer.isNotEmpty() &&
            sample.backlogAgeMs + EARLY_DRAIN_TOLERANCE_MS < buffer.last()
        // Any sample that is not behind at the floor clears the run, so growth must be
        // consecutive.
        if (!behindUnderQualityFloor || recovering) buffer.clear()
        if (behindUnderQualityFloor) buffer.addLast(sample.backlogAgeMs)
        while (buffer.size > EARLY_WINDOWS) buffer.removeFirst()
    }

    /** True when early release is enabled and the backlog tracked while the encoder sits at its
     *  quality floor grew by at least EARLY_GROWTH_MS across a full window. */
    private fun growingAtFloor(state: ChildState): Boolean {
        if (!earlyRelease()) return false
        val buffer = state.floorBacklogs
        return buffer.size >= EARLY_WINDOWS &&
            buffer.last() >= buffer.first() + EARLY_GROWTH_MS
    }

    fun remove(child: Any) { synchronized(this) { children.remove(child) } }

    private val children = mutableMapOf<Any, ChildState>()

    // A withdrawn or removed child that reports again gets a fresh state with a new firstSeenNs.
    private class ChildState(val firstSeenNs: Long) {
        var lastSampleNs = 0L
        var lastHealthyNs = Long.MIN_VALUE
        val poor = ArrayDeque<Boolean>()
        val behind = ArrayDeque<Boolean>()
        val carriedKbps = ArrayDeque<Int>()
        val floorBacklogs = ArrayDeque<Int>()
        fun averageCarriedKbps(): Int = if (carriedKbps.isEmpty()) 0 else carriedKbps.sum() / carriedKbps.size
    }

    data class Withdrawal(val child: Any, val carriedAggregateKbps: Int)

    companion object {
        /**
         * The class reads its constructor values; these constants only mirror the defaults.
         */
        const val HORIZON_WINDOWS = 10
        const val POOR_REQUIRED = 8             // 8-of-10 poor windows
        const val EARLY_WINDOWS = 10            // encoder-at-floor growth window
        const val EARLY_GROWTH_MS = 500         // backlog must rise at least this across the window
        const val POOR_BACKLOG_MS = 2000        // sender backlog that counts as behind
        const val EARLY_BACKLOG_MS = 1500       // under-quality-floor backlog tracked for growth release
        const val EARLY_DRAIN_TOLERANCE_MS = 300 // backlog drop that counts as recovering, not runaway
        const val BEHIND_REQUIRED = 24          // 24-of-30 behind windows
        const val BEHIND_HORIZON_WINDOWS = 30
        const val HEALTHY_RECENT_NS = 2_000_000_000L
        const val STALE_NS = 5_000_000_000L
    }
}
