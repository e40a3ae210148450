package com.example.bluetoothtest

/**
 * Pure negotiation state for the voice call handshake. The requested type only decides what the
 * caller begins the call as; on the callee side the type follows the caller's camera-off signal
 * or the callee answering without video.
 */
class VoiceCallNegotiation private constructor(
    private val enabled: Boolean,
    val role: PrivateCallRole,
    val requested: CallType,
) {
    @Volatile var peerOfferedVoice = false
        private set
    @Volatile var answeringWithoutVideo = false
        private set

    /**
     * Order matters. The callee's own camera-off gives VOICE even when the feature is disabled. A
     * disabled negotiation is otherwise VIDEO. The caller keeps its request, and the callee
     * follows the peer's offer.
     */
    val localType: CallType
        get() = when {
            answeringWithoutVideo -> CallType.VOICE
            !enabled -> CallType.VIDEO
            role == PrivateCallRole.CALLER -> requested
            peerOfferedVoice -> CallType.VOICE
            else -> CallType.VIDEO
        }

    /** Callee camera-off toggle. */
    fun answerWithoutVideo() {
        if (role != PrivateCallRole.CALLEE) error("Only a callee answers")
        answeringWithoutVideo = true
    }

    fun inviteSignals(): List<PrivateCallSignal> {
        if (role != PrivateCallRole.CALLER) error("Only a caller invites")
        // A voice invite is INVITE followed by CAMERA_OFF. The callee reads that CAMERA_OFF in
        // onRemoteCameraSignal to switch to voice.
        return if (localType == CallType.VOICE) {
            listOf(PrivateCallSignal.INVITE, PrivateCallSignal.CAMERA_OFF)
        } else {
            listOf(PrivateCallSignal.INVITE)
        }
    }

    fun acceptSignals(): List<PrivateCallSignal> {
        if (role != PrivateCallRole.CALLEE) error("Only a callee accepts")
        return if (localType == CallType.VOICE) {
            listOf(PrivateCallSignal.ACCEPT, PrivateCallSignal.CAMERA_OFF)
        } else {
            listOf(PrivateCallSignal.ACCEPT)
        }
    }

    /**
     * Only an enabled callee listens, and only while ringing: a remote camera-off marks the peer
     * as offering voice. Returns whether that changed.
     */
    fun onRemoteCameraSignal(phase: PrivateCallPhase, enabled: Boolean): Boolean {
        // The parameter enabled is the remote camera state. this.enabled is the negotiation's own
        // flag.
        if (!this.enabled ||
            role != PrivateCallRole.CALLEE ||
            phase != PrivateCallPhase.INCOMING_RINGING
        ) {
            return false
        }
        // A camera turned off means the peer offers voice. Turning it back on while ringing
        // withdraws the offer.
        val offered = !enabled
        // A repeated signal reports no change, so callers react only to transitions.
        if (offered == peerOfferedVoice) return false
        peerOfferedVoice = offered
        return true
    }

    companion object {
        /**
         * A disabled caller is forced to VIDEO whatever was requested.
         */
        fun outgoing(enabled: Boolean, requested: CallType) =
            VoiceCallNegotiation(enabled, PrivateCallRole.CALLER, if (enabled) requested else CallType.VIDEO)
        /**
         * The callee starts as VIDEO until the peer sends camera-off or the callee answers without
         * video.
         */
        fun incoming(enabled: Boolean) =
            VoiceCallNegotiation(enabled, PrivateCallRole.CALLEE, CallType.VIDEO)
    }
}
