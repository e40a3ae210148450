package com.example.bluetoothtest

/**
 * Tuning knobs for [ChatSessionController]: how long "in the chat" lingers
 * after the user leaves it, and how dialing for a session is gated.
 */
data class ChatSessionPolicy(
    /** How long a session survives losing thread interest. */
    val leftGraceMs: Long = 2 * 60_000L,

    /** Extra wait applied only by the higher-NodeId side of a pair,
        measured from whichever is later: thread opening or the last
        session end. */
    val higherIdWaitMs: Long = 4_000L,

    /** Reopen delay after an exchange that reached chat or was suspended.
        Distinct from [retryBaseMs] (failure backoff). */
    val reopenDelayMs: Long = 5_500L,

    /** Failure backoff: after n consecutive failures a retry waits this
        times 1.5^n (n capped at 32), up to [retryMaxMs]. */
    val retryBaseMs: Long = 5_500L,
    val retryMaxMs: Long = 60_000L,

    /** Symmetric jitter +-this fraction on the backoff. */
    val jitter: Double = 0.15,

    /** Wait before redialing after a dialed exchange completed without
        reaching chat; also the backoff after a rate-limited exchange. */
    val noChatBackoffMs: Long = 65_000L,

    /** Dial watchdog. If a dial stays in flight for this long with no
        outcome, the controller counts it as a failure and schedules a
        backoff retry, so one hung dial cannot wedge the dial loop. */
    val dialTimeoutMs: Long = 60_000L,

    /** When true, the app being in foreground counts as active interest
        even without an open thread. */
    val joinWhenForeground: Boolean = true,
)
