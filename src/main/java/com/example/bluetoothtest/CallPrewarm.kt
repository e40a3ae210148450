package com.example.bluetoothtest

/**
 * Call-prewarm policy: while a video call rings, its transport may be prepared ahead of
 * acceptance; the prewarm is released once the call is active or ended.
 */
object CallPrewarm {

    /** Upper bound on how long one prewarm is held. */
    const val MAX_HOLD_MS = 60_000L

    /** Whether an enabled prewarm prepares a video call at [phase]: only while ringing. */
    fun preparesAt(enabled: Boolean, phase: PrivateCallPhase, video: Boolean): Boolean =
        enabled && video &&
            (phase == PrivateCallPhase.OUTGOING_RINGING || phase == PrivateCallPhase.INCOMING_RINGING)

    /** The prewarm is released once the call is active or ended. */
    fun releasesAt(phase: PrivateCallPhase): Boolean =
        phase == PrivateCallPhase.ACTIVE || phase == PrivateCallPhase.ENDED
}
