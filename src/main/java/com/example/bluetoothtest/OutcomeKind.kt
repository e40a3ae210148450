package com.example.bluetoothtest

/**
 * Separates which side failed (link, peer or a spoofed artifact) from penalty-free and cancelled
 * outcomes.
 */
enum class OutcomeKind {
    /** Delivered. */
    SUCCESS,
    /** The link failed — connect, framing, timeout, watchdog. */
    FAILED_LOCAL,
    /** The peer explicitly declined the request; [Outcome.decline] says why. */
    FAILED_PEER,
    /** Failure caused by an invalid or spoofed artifact. */
    FAILED_SPOOFED,
    /** A failure that carries no penalty. */
    NO_PENALTY,
    /** The operation was cancelled from outside. */
    CANCELLED,
}
