/*
 * Keeps the current route token for one logical token, plus a short time-stamped list of the
 * tokens it replaced, so accepts still passes a recently retired token. advance moves forward,
 * while reset and clear start over. Every method holds the object's monitor, so calls from
 * different threads do not interleave.
 */
package com.example.bluetoothtest

/**
 * Tracks the current route token and keeps recently retired tokens acceptable for [graceMs].
 */
class RouteTokenWindow(
    private val graceMs: Long = GRACE_MS,
    private val maxRetired: Int = MAX_RETIRED,
) {
    private val retired = ArrayDeque<Retired>()
    private var logical = 0
    private var current = 0

    @Synchronized
    fun current(): Int = current

    @Synchronized
    fun reset(logicalToken: Int, token: Int) {
        logical = logicalToken
        current = token
        retired.clear()
    }

    fun advance(logicalToken: Int, token: Int, nowMs: Long) {
        synchronized(this) {
            // A first token or a changed logical token starts over and drops the retired tokens;
            // reset re-enters the same monitor.
            if (current == 0 || logicalToken != logical) {
                reset(logicalToken, token)
                return
            }
            if (token == current) return
            retired.addFirst(Retired(current, nowMs))
            // The oldest retired tokens drop first. The incoming token is then removed from the
            // list, so it is not held both as current and as retired.
            while (retired.size > maxRetired) retired.removeLast()
            retired.removeAll { it.token == token }
            current = token
        }
    }

    @Synchronized
    fun clear() {
        logical = 0
        current = 0
        retired.clear()
    }

    @Synchronized
    fun accepts(token: Int, nowMs: Long): Boolean {
        if (token == 0 || current == 0) return false
        if (token == current) return true
        // With the default grace, a token retired at 0 ms is accepted through 59_999 ms.
        return retired.any { it.token == token && nowMs - it.retiredAtMs < graceMs }
    }

    companion object {
        const val GRACE_MS = 60_000L
        const val MAX_RETIRED = 2
    }

    private class Retired(val token: Int, val retiredAtMs: Long)
}
