/*
 * Delays and spaces out pause and resume changes driven by proximity. A pause must stay wanted for
 * a confirm time, and any change must wait a minimum gap after the last one. Callers pass each
 * reading to decide, and when it returns a recheck delay they call again after that many
 * milliseconds.
 */
package com.example.bluetoothtest

import kotlin.math.max

class ProximityPauseDebounce(
    private val nearConfirmMs: Long = NEAR_CONFIRM_MS,
    private val minToggleGapMs: Long = MIN_TOGGLE_GAP_MS
) {
    data class Decision(val apply: Boolean?, val recheckInMs: Long?)

    private var wanted: Boolean? = null
    private var wantedSinceMs = 0L
    private var lastToggleMs = Long.MIN_VALUE

    fun decide(nowMs: Long, wantPause: Boolean, currentlyPaused: Boolean): Decision {
        if (wantPause == currentlyPaused) {
            wanted = null
            return Decision(apply = null, recheckInMs = null)
        }
        if (wanted != wantPause) {
            wanted = wantPause
            wantedSinceMs = nowMs
        }
        // For example, a pause wanted from 1000 ms is ready at 2500 ms, while a resume needs no
        // confirm time.
        val confirmAt = wantedSinceMs + if (wantPause) nearConfirmMs else 0L
        // Long.MIN_VALUE means no change has been applied yet, so no gap applies.
        val coolAt = if (lastToggleMs == Long.MIN_VALUE) Long.MIN_VALUE else lastToggleMs + minToggleGapMs
        val readyAt = max(confirmAt, coolAt)
        if (nowMs >= readyAt) {
            wanted = null
            lastToggleMs = nowMs
            return Decision(apply = wantPause, recheckInMs = null)
        }
        return Decision(apply = null, recheckInMs = readyAt - nowMs)
    }

    fun clearedExternally() {
        wanted = null
    }

    companion object {
        const val NEAR_CONFIRM_MS = 1_500L
        const val MIN_TOGGLE_GAP_MS = 3_000L
    }
}
