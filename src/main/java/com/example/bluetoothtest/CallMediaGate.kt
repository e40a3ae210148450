package com.example.bluetoothtest

/**
 * Null and every phase not matched below, such as INCOMING_RINGING or OUTGOING_INVITE, get REFUSE.
 */
object CallMediaGate {

    enum class Decision { ALLOW, DROP, REFUSE }

    /**
     * @param phase the local call phase, or null when there is none.
     * @param peerRevealPending true while the peer is not yet revealed; no
     *        media may flow until then.
     */
    fun decide(
        phase: PrivateCallPhase?,
        peerRevealPending: Boolean = false,
    ): Decision = when (phase) {
        // Media flows only in these two phases, and even then it is refused while the peer reveal
        // is pending.
        PrivateCallPhase.NEGOTIATING_MEDIA,
        PrivateCallPhase.ACTIVE ->
            if (peerRevealPending) Decision.REFUSE else Decision.ALLOW
        // Call already ended locally: a late frame is consumed silently
        // instead of being refused.
        PrivateCallPhase.ENDED -> Decision.DROP
        else -> Decision.REFUSE
    }

    val MEDIA_TYPES: Set<EndToEndContentType> = setOf(
        EndToEndContentType.STREAM_HEADER,
        EndToEndContentType.MEDIA_PACKET,
        EndToEndContentType.VIDEO_FRAGMENT,
    )
}
