package com.example.bluetoothtest

/**
 * Which call phases show over the lock screen and which turn the screen on.
 */
object CallLockScreenPolicy {
    /**
     * Null (between calls) and any phase not listed never show over the lock screen.
     */
    private val showPhases = setOf(
        PrivateCallPhase.OUTGOING_INVITE,
        PrivateCallPhase.OUTGOING_RINGING,
        PrivateCallPhase.INCOMING_RINGING,
        PrivateCallPhase.NEGOTIATING_MEDIA,
        PrivateCallPhase.ACTIVE,
    )

    fun showOverLockScreen(enabled: Boolean, phase: PrivateCallPhase?): Boolean =
        enabled && phase in showPhases

    fun turnScreenOn(enabled: Boolean, phase: PrivateCallPhase?): Boolean =
        enabled && phase == PrivateCallPhase.INCOMING_RINGING
}
