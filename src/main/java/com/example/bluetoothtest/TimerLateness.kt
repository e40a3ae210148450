package com.example.bluetoothtest

/**
 * Timer-lateness detector. A periodic tick reports its own wall-clock time;
 * the detector records how far each interval overshot the nominal period.
 *
 * The first sample (and any sample after a pause longer than [resumeAfterMs])
 * re-baselines instead of counting.
 */
class TimerLateness(
    private val periodMs: Long = 1_000L,
    private val resumeAfterMs: Long = 30 * 60_000L,
) {
    private var lastTickMs: Long = NONE
    private var ticks = 0L
    private var maxLateMs = 0L
    private var lastLateMs = 0L
    private var over1s = 0L
    private var over5s = 0L

    /** Records one tick at wall-clock [nowMs]; returns the lateness in ms
     *  (0 on the priming tick, fast ticks, and re-baselines after a pause). */
    @Synchronized
    fun onTick(nowMs: Long): Long {
        val prev = lastTickMs
        lastTickMs = nowMs
        if (prev == NONE) return 0L
        val interval = nowMs - prev
        // The baseline already moved to nowMs, so the next tick measures from here and this gap is
        // not counted as a tick.
        if (interval > resumeAfterMs) return 0L
        // Early ticks and a clock that stepped backwards clamp to 0 but still count. For example,
        // with periodMs=1000 and an interval of 2500, late is 1500.
        val late = (interval - periodMs).coerceAtLeast(0L)
        ticks++
        lastLateMs = late
        if (late > maxLateMs) maxLateMs = late
        // A tick 5 s late counts in both over1s and over5s.
        if (late >= 1_000L) over1s++
        if (late >= 5_000L) over5s++
        return late
    }

    /** Clears the counters and re-baselines on the next tick. */
    @Synchronized
    fun reset() {
        lastTickMs = NONE
        ticks = 0
        maxLateMs = 0
        lastLateMs = 0
        over1s = 0
        over5s = 0
    }

    @Synchronized
    fun maxLateMs(): Long = maxLateMs

    @Synchronized
    fun line(sleepState: String): String =
        "timer_lateness: ticks=$ticks | max_late_ms=$maxLateMs | last_late_ms=$lastLateMs" +
            " | over_1s=$over1s | over_5s=$over5s | period_ms=$periodMs | doze=$sleepState"

    private companion object {
        /** Sentinel for "no tick observed yet". */
        const val NONE = Long.MIN_VALUE
    }
}
