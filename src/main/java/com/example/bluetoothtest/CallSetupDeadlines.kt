package com.example.bluetoothtest

import java.util.UUID

/**
 * Deadlines, log lines and user-facing wording for private-call setup: the
 * hop authentication handshake, the caller waiting for an answer, and the
 * incoming handshake.
 */
object CallSetupDeadlines {
    /** Budget for the hop authentication handshake after the connection opens. */
    const val HOP_AUTH_MS = 10_000L

    /** Shown to the caller when the answer deadline closes the call. */
    fun callerAnswerMessage(): String =
        "The other phone connected but did not answer the call. It may be out of range " +
            "or busy. Try again in a moment."

    /** Caller answer budget on a direct route. */
    const val CALLER_ANSWER_DIRECT_MS = 15_000L

    /** Extra answer allowance for a relayed route. */
    const val CALLER_ANSWER_RELAY_EXTRA_MS = 10_000L

    /**
     * True only while the call shown is still the outgoing invite the
     * deadline was armed for, so a stale arm cannot close a newer call.
     */
    fun callerAnswerExpired(
        phase: PrivateCallPhase?,
        currentCallId: UUID?,
        armedCallId: UUID,
    ): Boolean = phase == PrivateCallPhase.OUTGOING_INVITE && currentCallId == armedCallId

    /** Answer deadline for the caller; a relayed route gets a longer one. */
    fun callerAnswerMs(relayed: Boolean): Long =
        if (relayed) CALLER_ANSWER_DIRECT_MS + CALLER_ANSWER_RELAY_EXTRA_MS else CALLER_ANSWER_DIRECT_MS

    /** Log line for the caller answer deadline closing the call. */
    fun callerAnswerLine(
        relayed: Boolean,
        deadlineMs: Long,
    ): String =
        "call_setup: event=answer_deadline | relayed=$relayed | deadlineMs=$deadlineMs | action=close"

    /** Shown when the peer does not finish the secure handshake in time. */
    fun timeoutMessage(): String =
        "The other phone did not answer the secure handshake within 10 seconds. It may run an " +
            "older version of this app, or it accepts calls only from phones it knows. Update " +
            "both phones and try again."

    /** Shown when the peer closes the connection before the secure handshake finishes. */
    fun closedMessage(): String =
        "The other phone closed the connection before the secure handshake finished. It may run an " +
            "older version of this app, or it accepts calls only from phones it knows. Update " +
            "both phones and try again."

    /**
     * Whether the incoming handshake deadline applies: only with relayed calls
     * off, and then for a dual endpoint or when all endpoints are in use.
     */
    fun incomingDeadlineApplies(
        dualEndpoint: Boolean,
        relayedCallsOn: Boolean,
        allEndpoints: Boolean,
    ): Boolean =
        !relayedCallsOn && (dualEndpoint || allEndpoints)

    /** Log line for the incoming handshake deadline closing the connection. */
    fun incomingDeadlineLine(dualEndpoint: Boolean): String =
        "incoming_handshake: event=deadline | closed=true | deadlineMs=20000 | " +
            "scope=${if (dualEndpoint) "dual" else "single"}"

    /** Whether the incoming deadline is armed after dispatch: relayed calls on and all endpoints in use. */
    fun incomingDeadlineAfterDispatch(
        relayedCallsOn: Boolean,
        allEndpoints: Boolean,
    ): Boolean =
        relayedCallsOn && allEndpoints

    /** Log line for the hop authentication deadline closing the connection to [node]. */
    fun logLine(
        node: String,
        sinceOpenMs: Long,
    ): String =
        "call_setup: event=hop_auth_deadline | node=$node | sinceOpenMs=$sinceOpenMs | " +
            "deadlineMs=$HOP_AUTH_MS | action=close"

    /** Log line for a failed incoming handshake; handshake failure reasons use underscores for spaces. */
    fun incomingFailureLine(error: Throwable): String {
        // Handshake reasons get underscores so the value contains no spaces. Other errors log
        // their class's simple name.
        val reason =
            (error as? Bmh3Failure)?.reason?.replace(' ', '_') ?: error::class.java.simpleName
        return "incoming_handshake: result=failed | reason=$reason"
    }
}
