package com.example.bluetoothtest

import android.os.SystemClock
import java.util.EnumMap

/**
 * Per-[PoolSource] exponential backoff on *observed* stack failures.
 *
 * A failing source schedules its own next attempt instead of retrying into a wedged binder.
 */
class PoolBackoff(
    private val clock: () -> Long = { SystemClock.elapsedRealtime() },
    private val baseMs: Long = BASE_MS,
    private val capMs: Long = CAP_MS
) {
    private class State {
        /** Consecutive failures since the last success. Zero means empty, healthy state. */
        var failures = 0

        /** The next retry is not due until this instant. */
        var holdUntilMs = 0L

        /** Most recent failure time, so a caller can ask "did we just fail" without a one-shot. */
        var lastFailureMs = 0L

        /** Most recent failure's stack code, or null. */
        var lastCode: Int? = null

        /** Calls skipped since the last recorded step — context for the event log. */
        var skipped = 0
    }

    /** What [onFailure] decided — enough for the caller to log why this attempt was refused. */
    data class Step(val source: PoolSource, val failures: Int, val delayMs: Long, val code: Int?, val skipped: Int)

    // Entries are created on first write. Readers that find no entry treat the source as healthy
    // and add none.
    private val states = EnumMap<PoolSource, State>(PoolSource::class.java)
    private fun state(source: PoolSource) = states.getOrPut(source) { State() }

    /** The hold implied by a given failure count, before or without recording that failure. */
    fun delayFor(failures: Int): Long {
        if (failures <= 0) return 0L
        // With the defaults, failures 1..6 give 1000, 2000, 4000, 8000, 16000, then 32000 clipped
        // to 30000 ms; every later count stays at 30000.
        val shift = (failures - 1).coerceAtMost(MAX_SHIFT)   // cap the shift before it can overflow
        return minOf(baseMs shl shift, capMs)
    }

    /**
     * Record one failure and return the next delay to wait.
     *
     * A call arriving while the hold is still in force is not a new failure — counting it would
     * ratchet the delay upward on our own polling alone. Such calls return null.
     */
    @Synchronized
    fun onFailure(source: PoolSource, code: Int?): Step? {
        val s = state(source)
        val now = clock()
        // Always refresh the event marker: this call *is* an event, even if we decline to treat
        // it as a new backoff step.
        s.lastFailureMs = now
        if (code != null) s.lastCode = code

        // A fresh state always counts its first failure. Calls inside a running hold update
        // lastFailureMs and lastCode but leave failures, holdUntilMs and skipped unchanged.
        if (s.failures > 0 && now < s.holdUntilMs) {
            return null
        }

        s.failures++
        val delay = delayFor(s.failures)
        s.holdUntilMs = now + delay
        // skipped resets once reported, so each Step carries only the skips since the previous
        // one.
        return Step(source, s.failures, delay, s.lastCode, s.skipped).also { s.skipped = 0 }
    }

    @Synchronized
    fun holdRemainingMs(source: PoolSource): Long {
        val s = states[source] ?: return 0L
        if (s.failures == 0) return 0L
        // An expired hold reads as 0, never negative.
        return (s.holdUntilMs - clock()).coerceAtLeast(0L)
    }

    @Synchronized
    fun noteSkipped(source: PoolSource) { state(source).skipped++ }

    /** Report a success: clears the backoff, and returns how long the streak had been running. */
    @Synchronized
    fun onSuccess(source: PoolSource): Int {
        val s = states[source] ?: return 0
        val ended = s.failures
        // A fresh State also clears lastCode and lastFailureMs, so recentFailureCode stops
        // reporting at once. A state with nothing to clear is left in place.
        if (ended > 0 || s.skipped > 0) states[source] = State()
        return ended
    }

    @Synchronized
    fun failures(source: PoolSource): Int = states[source]?.failures ?: 0

    /** Stack code of a failure that happened within [windowMs], else null. */
    @Synchronized
    fun recentFailureCode(source: PoolSource, windowMs: Long): Int? {
        val s = states[source] ?: return null
        if (s.failures == 0 || clock() - s.lastFailureMs > windowMs) return null
        // A failure recorded without a code still returns non-null NO_CODE, so inBackoff stays
        // true inside the window.
        return s.lastCode ?: NO_CODE
    }

    /** True while this source has a failure within [windowMs]. */
    @Synchronized
    fun inBackoff(source: PoolSource, windowMs: Long): Boolean = recentFailureCode(source, windowMs) != null

    /** Test-only: wipe all per-source state so each test starts from a known baseline. */
    @Synchronized
    fun clearForTest() {
        states.clear()
    }

    companion object {
        const val BASE_MS = 1_000L
        const val CAP_MS = 30_000L
        const val NO_CODE = -1

        /** Keeps shl in range. */
        private const val MAX_SHIFT = 10
    }
}
