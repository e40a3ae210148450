package com.example.bluetoothtest

/**
 * Bounded token budget for signing operations. Tokens refill at one per
 * [refillMs] up to [capacity]; an operation that would have to wait longer
 * than [maxWaitMs] fails instead of blocking.
 */
class Bmh3SigningBudget(
    private val capacity: Int = 8,
    private val refillMs: Long = 4_000L,
    private val maxWaitMs: Long = 4_000L,
    private val clockMs: () -> Long = MonotonicClock::elapsedMs,
    private val sleep: (Long) -> Unit = Thread::sleep,
) {
    /**
     * Starts full, so the first capacity calls after construction never wait.
     */
    private var tokens = capacity.toDouble()
    private var lastMs = clockMs()

    /**
     * Consumes one operation after waiting at most [maxWaitMs]; a longer wait
     * is reported as a budget failure, never an unbounded block.
     */
    fun spend() {
        // The token is reserved under the lock but the sleep happens outside it, so one waiting
        // caller does not hold up the others.
        val wait = reserve()
        if (wait > 0L) sleep(wait)
    }

    private fun reserve(): Long = synchronized(this) {
        val now = clockMs()
        // Negative elapsed time is clamped, so a clock step backwards adds no tokens.
        tokens = minOf(
            capacity.toDouble(),
            tokens + (now - lastMs).coerceAtLeast(0L) / refillMs.toDouble(),
        )
        lastMs = now
        if (tokens >= 1.0) {
            tokens -= 1.0
            0L
        } else {
            // With tokens 0.25 and refillMs 4000: 0.75 × 4000 = 3000, plus 1 gives 3001 ms.
            val wait = (((1.0 - tokens) * refillMs).toLong() + 1L)
            if (wait > maxWaitMs) throw Bmh3Failure("budget")
            // Tokens may go negative, which makes later callers wait longer and fail once the wait
            // passes maxWaitMs.
            tokens -= 1.0
            wait
        }
    }
}
