package com.example.bluetoothtest

import android.content.Context

/** How the terminal call-status line is worded for the user. The manager produces a stable English
 *  string as state; this maps it to a kind and then to a localized string resource. */
internal object CallEndText {

    /** Which message an end-of-call line carries, with the string resource shown to the user.
     *  An unrecognised phrase is [ENDED]. */
    enum class Kind(val res: Int) {
        ENDED(R.string.call_end_ended),
        DROPPED(R.string.call_end_dropped),
        OTHER_PHONE(R.string.call_end_other_phone),
        INCOMING_FAILED(R.string.call_end_incoming_failed),
        MESSAGES_FAILED(R.string.call_end_messages_failed),
        CONNECT_FAILED(R.string.call_end_connect_failed),
        DECLINED(R.string.call_end_declined),
        BUSY(R.string.call_end_busy),
        CANCELLED(R.string.call_end_cancelled),
        NO_ANSWER(R.string.call_end_no_answer),
        MISSED(R.string.call_end_missed),
        CALLER_CANCELLED(R.string.call_end_caller_cancelled),
    }

    /**
     * Order matters: prefix checks run before the exact matches. A manager message whose wording
     * changes at all falls through to ENDED.
     */
    fun kind(message: String): Kind = when {
        message.startsWith("Call link lost") || message.startsWith("Call send failed") -> Kind.DROPPED
        message.startsWith("Peer's phone ended the call") -> Kind.OTHER_PHONE
        message.startsWith("Incoming call failed") -> Kind.INCOMING_FAILED
        message.startsWith("Message exchange failed") -> Kind.MESSAGES_FAILED
        isConnectFailure(message) -> Kind.CONNECT_FAILED
        message == "Call declined" -> Kind.DECLINED
        // The whole sentence must match exactly, including its second sentence.
        message == "Busy: they are calling someone else or are in another call. Try again in a moment." -> Kind.BUSY
        message == "Call cancelled" -> Kind.CANCELLED
        message == "No answer" -> Kind.NO_ANSWER
        message == "Missed call" -> Kind.MISSED
        message == "Caller cancelled" -> Kind.CALLER_CANCELLED
        else -> Kind.ENDED
    }

    /** Whether the message says the call never connected. */
    fun isConnectFailure(message: String): Boolean =
        message.startsWith("Call could not connect")

    /** Whether an end of this kind is worth interrupting the user with. */
    fun worthTelling(kind: Kind): Boolean = when (kind) {
        // These ends are not worth interrupting for: plain ends, cancels from either side, missed
        // calls and failed connects.
        Kind.ENDED, Kind.CANCELLED, Kind.CALLER_CANCELLED, Kind.MISSED, Kind.CONNECT_FAILED -> false
        else -> true
    }

    /**
     * Unrecognised messages show the generic ended text rather than the raw English.
     */
    fun forUser(context: Context, message: String): String =
        context.getString(kind(message).res)
}
