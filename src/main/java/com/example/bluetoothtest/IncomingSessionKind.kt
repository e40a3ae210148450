package com.example.bluetoothtest

/**
 * What is to happen with an incoming connection: a call, or verification only.
 */
enum class IncomingSessionKind {
    CALL,
    /**
     * Never arms pre_invite; only CALL does in IncomingPhaseTimers.readerStarting.
     */
    VERIFICATION_ONLY,
}
