package com.example.bluetoothtest

/**
 * A voice-note recording starts only while nothing else owns the microphone: no call in progress
 * and no session holding the microphone.
 */
object VoiceNoteGate {
    /** The current call phase; null when no call is known. */
    @Volatile var callPhase: PrivateCallPhase? = null

    /** Pure: is a voice-note recording denied by these two facts? */
    fun blocked(callPhase: PrivateCallPhase?, sessionHoldsMicrophone: Boolean): Boolean =
        (callPhase != null && callPhase != PrivateCallPhase.ENDED) || sessionHoldsMicrophone

    // 0x80 is the microphone bit of the held session types.
    fun blockedNow(): Boolean =
        blocked(callPhase, ActiveVideoSessionService.heldTypes and 0x80 != 0)
}
