package com.example.bluetoothtest

import java.util.Locale

/**
 * Paces the first frames of a call's remote video up to the clock.
 *
 * When the first frame arrives with a lead over the clock target, frames are rendered on a
 * slowed mapping `pts -> renderTime` that starts at the first frame's arrival: each frame renders
 * later than the previous one by `factor x` its presentation-time gap. The ramp ends once this
 * mapping reaches the clock target, or when it has run for [maxRampMs]; from then on frames
 * follow the clock target. A lead below [MIN_LEAD_MS] skips the ramp.
 */
class FirstFrameRamp(
    private val log: (String) -> Unit,
    private val rampMs: Long = RAMP_MS,
    private val maxSlowdown: Double = MAX_SLOWDOWN,
    /** Longest the ramp may run before it ends with reason `timeout`. */
    private val maxRampMs: Long = MAX_RAMP_MS
) {
    enum class State { WAITING, RAMPING, DONE }

    @Volatile
    var state: State = State.WAITING
        private set

    @Volatile
    var factor: Double = 1.0
        private set

    /**
     * These fields are only touched under the lock. state and factor are volatile so they can be
     * read without it.
     */
    private var startNs = 0L
    private var firstPtsUs = 0L
    private var leadMs = 0L
    private var frames = 0

    /** The frame's render time on the slowed mapping. */
    private fun rampTargetNs(presentationTimeUs: Long): Long =
        startNs + ((presentationTimeUs - firstPtsUs) * NANOS_PER_US * factor).toLong()

    /**
     * Render time for a frame. The first frame starts the ramp; while ramping, frames follow the
     * slowed mapping until it reaches [clockTargetNs] or the ramp times out.
     */
    @Synchronized
    fun renderTimeNs(presentationTimeUs: Long, clockTargetNs: Long, nowNs: Long): Long =
        when (state) {
            State.WAITING -> start(presentationTimeUs, clockTargetNs, nowNs)
            State.RAMPING -> {
                // Counts the ramped frames after the first one, for the end log line.
                frames++
                val rampNs = rampTargetNs(presentationTimeUs)
                val elapsedMs = (nowNs - startNs) / NANOS_PER_MS
                when {
                    // Catching up is checked before the timeout, so a frame that reaches the clock
                    // on the deadline is logged as caught_up. Either way, this frame already gets
                    // the clock target.
                    rampNs >= clockTargetNs -> finish("caught_up", nowNs, clockTargetNs)
                    elapsedMs >= maxRampMs -> finish("timeout", nowNs, clockTargetNs)
                    // Never earlier than now.
                    else -> rampNs.coerceAtLeast(nowNs)
                }
            }
            State.DONE -> clockTargetNs
        }

    /**
     * Target the frame is fed under: null before the ramp has started, the earlier of the clock
     * target and the ramp mapping while ramping, and the clock target afterwards.
     */
    @Synchronized
    fun feedTargetNs(presentationTimeUs: Long, clockTargetNs: Long): Long? = when (state) {
        State.WAITING -> null
        // While ramping, the feed target is never later than the clock target.
        State.RAMPING -> minOf(clockTargetNs, rampTargetNs(presentationTimeUs))
        State.DONE -> clockTargetNs
    }

    /** Starts the ramp on the first frame, or skips it when the frame has too little lead. */
    private fun start(presentationTimeUs: Long, clockTargetNs: Long, nowNs: Long): Long {
        leadMs = (clockTargetNs - nowNs) / NANOS_PER_MS
        // A late first frame has a negative lead and also skips the ramp.
        if (leadMs < MIN_LEAD_MS) {
            state = State.DONE
            log(
                "BENCHMARK call_first_frame_ramp: phase=skipped | leadMs=$leadMs | reason=no_lead"
            )
            return clockTargetNs
        }
        startNs = nowNs
        firstPtsUs = presentationTimeUs
        // Example: a 500 ms lead over the 2000 ms ramp gives 2000 / 1500 = 1.333, so after 1500 ms
        // of presentation time the mapping has moved 2000 ms and closed the 500 ms lead.
        factor = slowdownFor(leadMs, rampMs, maxSlowdown)
        state = State.RAMPING
        log(
            "BENCHMARK call_first_frame_ramp: phase=start | leadMs=$leadMs " +
                "| factor=${"%.3f".format(Locale.US, factor)} | rampMs=$rampMs"
        )
        // The first frame renders right away, which puts the start of the slowed mapping at its
        // arrival.
        return nowNs
    }

    private fun finish(reason: String, nowNs: Long, clockTargetNs: Long): Long {
        state = State.DONE
        log(
            "BENCHMARK call_first_frame_ramp: phase=end | reason=$reason " +
                "| elapsedMs=${(nowNs - startNs) / NANOS_PER_MS} " +
                "| handoverRenderMs=${(clockTargetNs - startNs) / NANOS_PER_MS} " +
                "| frames=$frames | startLeadMs=$leadMs " +
                "| factor=${"%.3f".format(Locale.US, factor)}"
        )
        return clockTargetNs
    }

    companion object {
        /** Slowdown that closes [leadMs] over [rampMs], capped at [maxSlowdown]. */
        fun slowdownFor(leadMs: Long, rampMs: Long = RAMP_MS, maxSlowdown: Double = MAX_SLOWDOWN): Double =
            if (leadMs >= rampMs) maxSlowdown else minOf(maxSlowdown, rampMs.toDouble() / (rampMs - leadMs))

        const val RAMP_MS = 2_000L
        const val MIN_LEAD_MS = 16L
        const val MAX_SLOWDOWN = 1.5
        const val MAX_RAMP_MS = 4_000L
        private const val NANOS_PER_US = 1_000L
        private const val NANOS_PER_MS = 1_000_000L
    }
}
