package com.example.bluetoothtest

import kotlin.math.abs
import kotlin.math.max

/**
 * Monotonic discovery epoch clock. The advertised epoch follows the wall
 * clock and never goes backwards; within one boot it also ticks after enough
 * elapsed time. When the advertised epoch has run more than
 * [MAX_AHEAD_EPOCHS] ahead of the wall epoch, and the wall/elapsed offset
 * stays consistent for [AHEAD_RECOVERY_MS], the clock falls back to the wall
 * epoch and starts a new generation.
 */
internal class DiscoveryEpochClock(
    initial: EpochClockState,
    private val bootId: String,
    private val persist: (EpochClockState) -> Unit,
) {
    data class Reading(val epoch: Long, val ticked: Boolean, val newGeneration: Boolean)

    var state = initial
        private set
    /**
     * This is kept in memory only, so a process restart starts the one-hour ahead window again.
     */
    private var aheadSinceElapsedMs: Long? = null
    private var aheadWallOffsetMs = 0L

    init {
        // A stored state from a different epoch length cannot be compared with the current one.
        if (initial.epochSeconds != RotatingDiscoveryIds.epochSeconds) {
            // The epoch length changed: start over, keeping only the generation.
            state = EpochClockState(
                epochSeconds = RotatingDiscoveryIds.epochSeconds,
                generation = initial.generation,
            )
            persist(state)
        }
    }

    /** Raises the generation to [value] if it is higher and persists it. */
    @Synchronized
    fun raiseGeneration(value: Long) {
        if (value <= state.generation) return
        state = state.copy(generation = value)
        persist(state)
    }

    @Synchronized
    fun read(wallMs: Long, elapsedMs: Long): Reading {
        val wallEpoch = RotatingDiscoveryIds.wallEpoch(Math.floorDiv(wallMs, 1000L))
        var current = state
        // Tick on the first reading, when the wall epoch moved (across a
        // reboot only then), or after enough elapsed time within one boot.
        val ticked = when {
            current.lastEpoch < 0 -> true
            // Elapsed times from another boot cannot be compared, so only a change in the wall
            // epoch ticks here.
            current.bootId != bootId -> wallEpoch != current.tickWallEpoch
            else -> wallEpoch != current.tickWallEpoch || elapsedMs - current.tickElapsedMs >= ELAPSED_TICK_MS
        }
        // The max keeps the epoch strictly increasing. For example, with lastEpoch 10 and wall
        // epoch 8 the next epoch is 11, which is how the clock runs ahead.
        val nextEpoch = if (ticked) max(wallEpoch, current.lastEpoch + 1) else current.lastEpoch
        // For example, with wall epoch 10 and next epoch 13, the clock is 3 ahead, which exceeds
        // the limit of 2.
        if (current.lastEpoch >= 0 && nextEpoch - wallEpoch > MAX_AHEAD_EPOCHS) {
            // This offset stays constant unless the wall clock is adjusted.
            val wallOffset = wallMs - elapsedMs
            val since = aheadSinceElapsedMs
            if (since != null && abs(wallOffset - aheadWallOffsetMs) <= CONSISTENT_WALL_TOLERANCE_MS) {
                if (elapsedMs - since >= AHEAD_RECOVERY_MS) {
                    // Ahead for long enough with a stable wall clock: return
                    // to the wall epoch under a new generation.
                    state = EpochClockState(
                        lastEpoch = wallEpoch,
                        tickWallEpoch = wallEpoch,
                        tickElapsedMs = elapsedMs,
                        bootId = bootId,
                        generation = current.generation + 1,
                        epochSeconds = RotatingDiscoveryIds.epochSeconds,
                    )
                    persist(state)
                    aheadSinceElapsedMs = null
                    // This is the only path where the epoch can move backwards, and the generation
                    // bump marks it.
                    return Reading(wallEpoch, ticked = true, newGeneration = true)
                }
            } else {
                // A first sighting, or a wall clock that jumped more than two minutes, restarts
                // the one-hour window.
                aheadSinceElapsedMs = elapsedMs
                aheadWallOffsetMs = wallOffset
            }
        } else {
            aheadSinceElapsedMs = null
        }
        if (!ticked) {
            // Without this, a later elapsed tick would subtract this boot's elapsed time from the
            // previous boot's.
            if (current.bootId != bootId) {
                // Re-anchor the elapsed tick to this boot.
                current = current.copy(bootId = bootId, tickElapsedMs = elapsedMs)
                state = current
                persist(current)
            }
            return Reading(current.lastEpoch, false, false)
        }
        state = current.copy(
            lastEpoch = nextEpoch,
            tickWallEpoch = wallEpoch,
            tickElapsedMs = elapsedMs,
            bootId = bootId,
        )
        persist(state)
        return Reading(nextEpoch, true, false)
    }

    companion object {
        /** How far the advertised epoch may run ahead of the wall epoch. */
        val MAX_AHEAD_EPOCHS: Long get() = 2L

        /** Allowed drift of the wall/elapsed offset while running ahead (2 min). */
        const val CONSISTENT_WALL_TOLERANCE_MS: Long = 2L * 60_000L

        /** How long the clock must stay ahead before recovering (1 h). */
        const val AHEAD_RECOVERY_MS: Long = 60L * 60_000L

        /** Elapsed time that justifies a tick: the epoch length plus one minute. */
        val ELAPSED_TICK_MS: Long get() = (RotatingDiscoveryIds.epochSeconds + 60L) * 1_000L
    }
}
