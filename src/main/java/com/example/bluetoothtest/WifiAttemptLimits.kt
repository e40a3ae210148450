package com.example.bluetoothtest

/**
 * Attempt, timing and cache bounds for Wi-Fi discovery and bind loops, in one place.
 */
object WifiAttemptLimits {
    /** Challenge sends aimed at one handle. */
    const val MAX_CHALLENGE_SENDS_PER_HANDLE = 3

    /** Stall watchdog for one in-flight request. */
    const val REQUEST_WATCHDOG_MS = 14_000L

    /** Ends that may pass without penalty. */
    const val MAX_NO_PENALTY_ENDS = 3

    /** Knock sends per handle. */
    const val MAX_KNOCK_SENDS_PER_HANDLE = 3

    /** Knock sends across all handles. */
    const val MAX_KNOCK_SENDS_TOTAL = 48

    /** Challenge checks per handle. */
    const val MAX_CHALLENGE_CHECKS_PER_HANDLE = 3

    const val GUEST_MAX_HOSTS_PER_HOP = 6

    const val GUEST_MIN_SPACING_MS = 29_000L

    /** Capability poll cadence and its total budget. */
    const val CAPS_POLL_MS = 1_000L

    /**
     * At CAPS_POLL_MS cadence this allows sixty polls: 60_000 / 1_000.
     */
    const val CAPS_POLL_BUDGET_MS = 60_000L

    /** Goodput measurement: window, poll cadence, sample bounds and low-goodput thresholds. */
    const val GOODPUT_WINDOW_MS = 5_000L

    /**
     * Five polls fit in one GOODPUT_WINDOW_MS window: 5_000 / 1_000.
     */
    const val GOODPUT_POLL_MS = 1_000L
    /**
     * These sample bounds bracket the 1_000 ms poll cadence.
     */
    const val GOODPUT_SAMPLE_MIN_MS = 500L
    const val GOODPUT_SAMPLE_MAX_MS = 3_000L
    const val GOODPUT_LOW_SECONDS = 5
    const val GOODPUT_LOW_WINDOWS = 3
    const val GOODPUT_BUDGET_FACTOR = 2

    /** Queue age that counts as slow, and how many seconds of it to tolerate. */
    const val QUEUE_SLOW_AGE_MS = 300L
    const val QUEUE_SLOW_SECONDS = 5

    const val SESSION_START_MS = 6_000L

    /** Timers firing this late get logged. */
    const val LATE_TIMER_LOG_MS = 2_000L

    /** Session-loop bounds. */
    const val KNOCK_RESEND_MS = 500L

    const val VIDEO_STABLE_MS = 3_000L
    const val RECHECK_MS = 5_000L

    /** Bound on remembered messages. */
    const val MAX_MESSAGES_SEEN = 32
}
