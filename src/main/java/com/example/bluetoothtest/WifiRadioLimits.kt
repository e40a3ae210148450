package com.example.bluetoothtest

/**
 * Explicit bounds for the device-wide radio layer.
 */
object WifiRadioLimits {
    /** Wi-Fi Aware attach watchdog. */
    const val ATTACH_TIMEOUT_MS = 8_000L

    /** Attach failure accounting: consecutive failures before backing off, and the backoff's base and cap. */
    const val ATTACH_FAILURE_LIMIT = 6
    /**
     * With a 2 s base and a 300 s cap, the backoff stops growing at five minutes, 150 times the
     * base.
     */
    const val ATTACH_BACKOFF_BASE_MS = 2_000L
    const val ATTACH_BACKOFF_CAP_MS = 300_000L

    /** How long attach stays disabled (one hour). */
    const val ATTACH_DISABLED_MS = 3_600_000L

    /** Preferred Wi-Fi Aware channel, in MHz. */
    const val CHANNEL_HINT_MHZ = 5745

    const val ACCEPT_POLL_MS = 500
    const val NETWORK_WATCHDOG_EXTRA_MS = 2_000L
    /**
     * At one retry per 250 ms, a 5 s window leaves room for about 20 attempts.
     */
    const val CONNECT_WINDOW_MS = 5_000
    const val CONNECT_RETRY_MS = 250L
    /**
     * The queue holds twice the in-flight limit.
     */
    const val MAX_MESSAGES_IN_FLIGHT = 2
    const val MAX_MESSAGES_QUEUED = 4

    const val MESSAGE_WATCHDOG_MS = 12_000L

    /** How long to wait for discovery to pause. */
    const val DISCOVERY_PAUSE_AWAIT_MS = 3_000L

    /** Whether a failure lowers the learned NDP cap: not for argument errors
     * or a `TooManyRequestsException`. */
    fun lowersLearnedNdpCap(e: RuntimeException): Boolean =
        e !is IllegalArgumentException &&
            e.javaClass.simpleName != "TooManyRequestsException"
}
