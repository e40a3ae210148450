/*
 * Models one private call as an immutable value holding an ID, a role (caller or callee) and a
 * phase. Each event moves the call to a new phase through transition, which returns a copy and
 * leaves the original unchanged. outgoing and incoming create the only two valid starting points,
 * which init checks against the role. A typical caller path is OUTGOING_INVITE, then
 * REMOTE_RINGING gives OUTGOING_RINGING, REMOTE_ACCEPT gives NEGOTIATING_MEDIA, and MEDIA_READY
 * gives ACTIVE. Every live phase can reach ENDED, and ENDED accepts no further events.
 */
package com.example.bluetoothtest

import java.util.UUID

/** The all-zero UUID, which no private call may use as its ID. */
val EMPTY_CALL_ID: UUID = UUID(0L, 0L)

data class PrivateCallState(
    val callId: UUID,
    val role: PrivateCallRole,
    val phase: PrivateCallPhase
) {
    init {
        require(callId != EMPTY_CALL_ID) { "A private call needs a non-zero call ID" }
        // && binds tighter than ||, so this reads "the phase is not outgoing, or the role is
        // CALLER".
        require(
            phase != PrivateCallPhase.OUTGOING_INVITE &&
                phase != PrivateCallPhase.OUTGOING_RINGING ||
                role == PrivateCallRole.CALLER
        ) { "Only a caller can have an outgoing call phase" }
        require(
            phase != PrivateCallPhase.INCOMING_RINGING ||
                role == PrivateCallRole.CALLEE
        ) { "Only a callee can have an incoming call phase" }
    }

    // Returns null for any phase other than INCOMING_RINGING instead of throwing, so callers can
    // try to accept without checking the phase first.
    internal fun acceptIfRinging(): PrivateCallState? {
        if (phase != PrivateCallPhase.INCOMING_RINGING) return null
        return transition(PrivateCallEvent.LOCAL_ACCEPT)
    }

    // Unlisted event/phase pairs fall through to null, and error() then throws
    // IllegalStateException. For example, LOCAL_ACCEPT on an OUTGOING_INVITE call throws. copy
    // keeps callId and role, so the init checks still hold for the new phase.
    fun transition(event: PrivateCallEvent): PrivateCallState {
        val next = when (phase) {
            PrivateCallPhase.OUTGOING_INVITE -> when (event) {
                PrivateCallEvent.REMOTE_RINGING -> PrivateCallPhase.OUTGOING_RINGING
                // The caller may skip the ringing phase when an accept arrives before any ringing
                // notice.
                PrivateCallEvent.REMOTE_ACCEPT -> PrivateCallPhase.NEGOTIATING_MEDIA
                PrivateCallEvent.REMOTE_DECLINE,
                PrivateCallEvent.LOCAL_CANCEL,
                PrivateCallEvent.LINK_LOST -> PrivateCallPhase.ENDED
                else -> null
            }
            PrivateCallPhase.OUTGOING_RINGING -> when (event) {
                PrivateCallEvent.REMOTE_ACCEPT -> PrivateCallPhase.NEGOTIATING_MEDIA
                PrivateCallEvent.REMOTE_DECLINE,
                PrivateCallEvent.LOCAL_CANCEL,
                PrivateCallEvent.LINK_LOST -> PrivateCallPhase.ENDED
                else -> null
            }
            PrivateCallPhase.INCOMING_RINGING -> when (event) {
                PrivateCallEvent.LOCAL_ACCEPT -> PrivateCallPhase.NEGOTIATING_MEDIA
                PrivateCallEvent.LOCAL_DECLINE,
                PrivateCallEvent.REMOTE_CANCEL,
                PrivateCallEvent.LINK_LOST -> PrivateCallPhase.ENDED
                else -> null
            }
            PrivateCallPhase.NEGOTIATING_MEDIA -> when (event) {
                PrivateCallEvent.MEDIA_READY -> PrivateCallPhase.ACTIVE
                PrivateCallEvent.LOCAL_HANG_UP,
                PrivateCallEvent.REMOTE_HANG_UP,
                PrivateCallEvent.LINK_LOST -> PrivateCallPhase.ENDED
                else -> null
            }
            PrivateCallPhase.ACTIVE -> when (event) {
                PrivateCallEvent.LOCAL_HANG_UP,
                PrivateCallEvent.REMOTE_HANG_UP,
                PrivateCallEvent.LINK_LOST -> PrivateCallPhase.ENDED
                else -> null
            }
            // ENDED is terminal, so every event, LINK_LOST included, throws here.
            PrivateCallPhase.ENDED -> null
        } ?: error("Invalid private-call transition $phase + $event")
        return copy(phase = next)
    }

    companion object {
        /**
         * A random (version 4) UUID has a nonzero version field, so the default ID never equals
         * EMPTY_CALL_ID.
         */
        fun outgoing(callId: UUID = UUID.randomUUID()) = PrivateCallState(
            callId = callId,
            role = PrivateCallRole.CALLER,
            phase = PrivateCallPhase.OUTGOING_INVITE
        )

        fun incoming(callId: UUID) = PrivateCallState(
            callId = callId,
            role = PrivateCallRole.CALLEE,
            phase = PrivateCallPhase.INCOMING_RINGING
        )
    }
}
