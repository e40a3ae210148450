package com.example.bluetoothtest

/**
 * Milestones of one incoming connection, each recorded once by
 * [IncomingPhaseTimers].
 */
enum class IncomingMilestone(val label: String) {
    /**
     * Other milestones are timed from this one; until it is marked, sinceAcceptMs is null.
     */
    TRANSPORT_ACCEPT("transport_accept"),
    FIRST_HANDSHAKE_FRAME("first_handshake_frame"),
    HOP_VERIFIED("hop_verified"),
    ENDPOINT_AUTHENTICATED("endpoint_authenticated"),
    READER_STARTED("reader_started"),
    FIRST_INVITE("first_invite"),
}
