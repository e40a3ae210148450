package com.example.bluetoothtest

/**
 * Timing, retry and size bounds for the Wi-Fi Direct transport.
 */
object DirectLimits {
    /** Retries for a transient busy failure; each backs off 1s, then 2s
     *  (see [DirectPolicy.classify]). */
    const val BUSY_RETRIES = 2

    /** How long to wait for a client address. */
    const val ADDRESS_MS = 5_000L

    /** Poll cadence while waiting for the group to be ready: the delay
     *  before the first poll, then between the following ones. */
    const val FIRST_POLL_MS = 300L
    /**
     * Polls fall at 300, 800, 1300 ms and so on, until the 12 s group-ready deadline.
     */
    const val POLL_MS = 500L

    /** Deadline for the group to become ready. */
    const val GROUP_READY_MS = 12_000L

    /** Timeout for resolving one device name. */
    const val DEVICE_NAME_TIMEOUT_MS = 3_000L

    /** How long a resolved device name stays cached. */
    const val DEVICE_NAME_CACHE_MS = 10 * 60 * 1000L

    /** Group removal bounds: the poll cadence and deadline for confirming
     *  a removal, and the cleanup watchdog. */
    const val REMOVAL_POLL_MS = 200L
    /**
     * At the 200 ms cadence, a removal is checked about ten times before this deadline passes.
     */
    const val REMOVAL_CONFIRM_MS = 2_000L
    const val CLEANUP_WATCHDOG_MS = 5_000L

    /** Highest frequency the host accepts in the 5 GHz band. */
    const val HOST_5GHZ_MAX_MHZ = 5_895

    /** Upper bound on the number of names in [DirectGroupRecord]. */
    const val RECORD_MAX_NAMES = 8
}
