package com.example.bluetoothtest

/** Where a private call stands; [PrivateCallState.transition] moves it from one phase to the next. */
enum class PrivateCallPhase {
    /** The caller has sent its invite and waits to hear that the callee rings. */
    OUTGOING_INVITE,
    /** The callee rings; the caller waits for an answer. */
    OUTGOING_RINGING,
    /** This phone rings with a call it has not answered yet. */
    INCOMING_RINGING,
    /** The call was answered and the media channels are being set up. */
    NEGOTIATING_MEDIA,
    ACTIVE,
    /** Terminal: no event leaves it. */
    ENDED,
}
