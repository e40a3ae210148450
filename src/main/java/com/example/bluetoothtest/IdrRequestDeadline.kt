package com.example.bluetoothtest

/**
 * Watches a key-frame request to an encoder: the key frame must come out within [deadlineMs]; a
 * miss asks for it again, and [maxMisses] misses in a row give up. Not thread-safe.
 */
class IdrRequestDeadline(
    private val deadlineMs: Long = 2_000L,
    private val maxMisses: Int = 3,
) {
    /** What the owner should do after a [poll]. */
    enum class Action { NONE, REPEAT, GIVE_UP }

    /** Whether a requested key frame has not come out yet. */
    var pending = false
        private set

    /** Deadlines missed by the current request. */
    var misses = 0
        private set

    private var requestedAtMs = 0L

    /** A key frame was asked for at [nowMs]; a repeat keeps the count of misses. */
    fun onRequest(nowMs: Long) {
        if (!pending) misses = 0
        pending = true
        requestedAtMs = nowMs
    }

    /** An access unit came out; a key frame meets the request. */
    fun onAccessUnit(keyFrame: Boolean) {
        if (!keyFrame) return
        pending = false
        misses = 0
    }

    fun poll(nowMs: Long): Action {
        if (!pending || nowMs - requestedAtMs < deadlineMs) return Action.NONE
        misses++
        if (misses < maxMisses) return Action.REPEAT
        pending = false
        return Action.GIVE_UP
    }
}
