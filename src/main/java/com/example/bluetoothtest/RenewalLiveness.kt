/*
 * Decides, without any state of its own, whether a call should end on liveness grounds. Renewal
 * ownership suppresses every ending, a dead link ends the call at once, and a silence verdict ends
 * it only after holding for GRACE_MS.
 */
package com.example.bluetoothtest

object RenewalLiveness {
    enum class Decision {
        NONE,
        END_DEAD_LINK,
        END_SILENCE,
    }

    const val GRACE_MS = 1000L
    const val TICK_MS = 250L

    fun decide(
        linkDead: Boolean,
        renewalOwnsLiveness: Boolean,
        silenceEndSinceMs: Long?,
        nowMs: Long,
    ): Decision = when {
        renewalOwnsLiveness -> Decision.NONE
        linkDead -> Decision.END_DEAD_LINK
        // With silence first seen at 5000 ms, a check at 5999 gives NONE and one at 6000 gives
        // END_SILENCE.
        silenceEndSinceMs != null && nowMs - silenceEndSinceMs >= GRACE_MS ->
            Decision.END_SILENCE
        else -> Decision.NONE
    }

}
