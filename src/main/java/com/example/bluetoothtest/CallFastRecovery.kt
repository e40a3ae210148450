package com.example.bluetoothtest

/**
 * Gives back playout delay that a short burst of late audio added during a call.
 *
 * A late chunk starts a burst. Once no late chunk has arrived for [ARM_CALM_MS] and the added delay is
 * still at least [MIN_EXCESS_MS] above the burst-start target (or the floor), recovery arms and
 * [pendingMs] reports the excess to drop until it falls below [MIN_EXCESS_MS]. Late chunks that keep
 * arriving outside the burst window within [REPEAT_WINDOW_MS] mark the trouble as sustained, and
 * nothing is given back until [SUSTAINED_CLEAR_MS] passes without one.
 */
class CallFastRecovery(private val log: (String) -> Unit = {}) {

    /** How many times recovery has armed since construction. */
    var armedEpisodes: Int = 0
        private set

    // IDLE tracks nothing. BURST collects late chunks. ARMED gives delay back. SUSTAINED gives
    // nothing back until quiet.
    private enum class State { IDLE, BURST, ARMED, SUSTAINED }

    private var state = State.IDLE
    private var burstStartMs = 0L
    private var lastLateMs = 0L
    // The added delay from before the burst began; recovery never goes below it.
    private var targetAddedMs = 0L
    // Audio dropped since recovery last armed; reported in the log only.
    private var droppedMs = 0L
    private var speechLogged = false

    fun onLate(nowMs: Long, addedBeforeMs: Long, addedAfterMs: Long) {
        when (state) {
            State.IDLE -> startBurst(nowMs, addedBeforeMs)
            State.BURST -> {
                // The burst window is measured from the burst's start, not from the previous late
                // chunk.
                val insideBurst = nowMs - burstStartMs <= BURST_WINDOW_MS
                if (insideBurst) lastLateMs = nowMs
                else if (nowMs - lastLateMs >= REPEAT_WINDOW_MS) {
                    // A new episode keeps the smaller of the two targets.
                    startBurst(nowMs, minOf(targetAddedMs, addedBeforeMs))
                } else {
                    // A late chunk outside the window but within REPEAT_WINDOW_MS of the previous
                    // one is sustained trouble.
                    becomeSustained(nowMs, addedAfterMs)
                }
            }
            State.ARMED ->
                if (nowMs - lastLateMs < REPEAT_WINDOW_MS) {
                    becomeSustained(nowMs, addedAfterMs)
                } else {
                    // A new episode keeps the smaller of the two targets.
                    startBurst(nowMs, minOf(targetAddedMs, addedBeforeMs))
                }
            // Each late chunk here restarts the SUSTAINED_CLEAR_MS wait.
            State.SUSTAINED -> lastLateMs = nowMs
        }
    }

    /**
     * Returns how many milliseconds of added delay should be dropped now, or 0 when there is nothing
     * to give back.
     */
    fun pendingMs(nowMs: Long, addedMs: Long, floorMs: Long): Long {
        // Delay is never given back below the larger of target and floor. For example, target 40
        // and floor 60 give reached = 60.
        val reached = maxOf(targetAddedMs, floorMs)
        when (state) {
            State.IDLE -> return 0L
            State.BURST ->
                if (nowMs - lastLateMs >= ARM_CALM_MS) {
                    // Too little excess is not worth arming for.
                    if (addedMs - reached < MIN_EXCESS_MS) {
                        state = State.IDLE
                        return 0
                    }
                    // Each armed episode logs its dropped audio and speech skip from scratch.
                    state = State.ARMED; armedEpisodes++; droppedMs = 0L; speechLogged = false; emit("armed", nowMs, addedMs)
                } else return 0L
            State.ARMED -> Unit
            // Sustained trouble returns 0 even on the call that clears it back to IDLE.
            State.SUSTAINED -> { if (nowMs - lastLateMs >= SUSTAINED_CLEAR_MS) state = State.IDLE; return 0 }
        }

        // Recomputed from the current added delay on each call. Example: added 150 with reached 60
        // gives 90. Once drops bring added down to 75, the excess is 15 and the episode ends.
        val pending = addedMs - reached
        if (pending < MIN_EXCESS_MS) {
            state = State.IDLE; emit("done", nowMs, addedMs); return 0L
        }
        return pending
    }

    fun onConsumed(nowMs: Long, ms: Long, addedAfterMs: Long) {
        droppedMs += ms; emit("consumed", nowMs, addedAfterMs)
    }

    fun onSpeechSkip(nowMs: Long, addedMs: Long) {
        // Logged once per armed episode.
        if (state == State.ARMED && !speechLogged) {
            speechLogged = true
            emit("skipped_speech", nowMs, addedMs)
        }
    }

    private fun startBurst(nowMs: Long, addedBeforeMs: Long) {
        state = State.BURST
        burstStartMs = nowMs
        lastLateMs = nowMs
        targetAddedMs = addedBeforeMs
    }

    private fun becomeSustained(nowMs: Long, addedMs: Long) {
        state = State.SUSTAINED
        lastLateMs = nowMs
        emit("sustained", nowMs, addedMs)
    }

    // sinceGapMs is measured from the start of the burst.
    private fun emit(event: String, nowMs: Long, addedMs: Long) = log(
        "BENCHMARK call_fast_recovery: event=$event | addedDelayMs=$addedMs | " +
            "droppedAudioMs=$droppedMs | sinceGapMs=${nowMs - burstStartMs} | " +
            "targetAddedMs=$targetAddedMs"
    )

    companion object {
        /** Only adaptive Call playback gets fast recovery. */
        fun forProfile(
            profile: PlaybackDelayProfile,
            enabled: Boolean,
            log: (String) -> Unit = {},
        ): CallFastRecovery? = if (enabled && profile.stabilityLabel == "Call" && profile.adaptive) {
            // Returns null for any other profile, or when disabled.
            CallFastRecovery(log)
        } else {
            null
        }

        /** How long after the last late chunk a burst must stay quiet before recovery arms. */
        const val ARM_CALM_MS = 2_000L

        /** How long after a burst starts further late chunks still count as the same burst. */
        const val BURST_WINDOW_MS = 1_000L

        /** Smallest excess added delay worth giving back. */
        const val MIN_EXCESS_MS = 20L

        /** A late chunk this soon after the previous one, outside the burst window, means sustained trouble. */
        const val REPEAT_WINDOW_MS = 10_000L

        /** How long sustained trouble must stay quiet before tracking starts over. */
        const val SUSTAINED_CLEAR_MS = 10_000L
    }
}
