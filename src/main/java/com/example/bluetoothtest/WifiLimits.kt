/*
 * Holds the shared limits for the Wi-Fi code. Name suffixes give the unit: milliseconds, bytes,
 * MHz or percent. The LOCAL_FAULT_* values drive WifiLedger.recordLocalFault.
 */
package com.example.bluetoothtest

object WifiLimits {

    const val DATA_PATH_TIMEOUT_MS = 12_000L

    const val NATIVE_ACCEPT_MS = 17_000L

    const val NATIVE_ADMISSION_MS = 10_000L

    const val HEARTBEAT_IDLE_MS = 500L

    /**
     * The upper bound of the plaintext size range; MIN_BWF1_PLAINTEXT_BYTES is the lower bound.
     */
    const val MAX_BWF1_PLAINTEXT_BYTES = 96

    const val MIN_BWF1_PLAINTEXT_BYTES = 5

    const val ADDRESS_WAIT_MS = 5_000L

    /**
     * This is an Int, unlike most millisecond values here, which are Long.
     */
    const val SOCKET_CONNECT_TIMEOUT_MS = 5_000

    /**
     * 256 * 1024 = 262,144 bytes.
     */
    const val SOCKET_SEND_BUFFER_BYTES = 256 * 1024

    const val BIND_FRAME2_DEADLINE_MS = 2_000L

    const val BIND_READY_DEADLINE_MS = 5_000L

    const val CUTOVER_HOLD_MS = 1_000L

    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes, computed as a Long.
     */
    const val CUTOVER_HOLD_BYTES = 5L * 1024 * 1024

    const val CUTOVER_OLD_QUEUE_GATE_MS = 500L

    const val RETRY_DELAY_MS = 30_000L

    const val DISCOVERY_TO_PICK_MS = 8_000L

    const val ATTEMPT_MAX_MS = 25_000L

    const val DIAL_WAIT_FOR_SIGHTING_MS = 4_000L

    const val WIDER_VIEWER_DIAL_MS = 11_000L

    /**
     * This is an Int in milliseconds, not a Long.
     */
    const val HOST_VALID_MS = 20_000

    const val MIN_5GHZ_MHZ = 4900

    const val MIN_BATTERY_PERCENT = 15

    const val THERMAL_SEVERE = 3

    const val MAX_FREE_PATHS_IN_CAPS = 7

    const val COOLDOWN_AFTER_FALLBACK_MS = 30_000L

    const val MAX_HANDLES_PER_ATTEMPT = 16

    const val MAX_DATA_PATHS = 4

    const val CARRIER_DEAD_SILENCE_MS = 2_500L

    const val CARRIER_DEAD_STALL_MS = 2_500L

    const val WIDER_SUBSCRIBE_REFRESH_MS = 60_000L

    const val WIDER_KNOCK_INTERVAL_MS = 10_000L

    const val NATIVE_FOLLOW_UP_SPACING_MS = 1_000L

    const val NATIVE_FOLLOW_UP_RETRIES = 3

    const val NATIVE_RESPONDERS_MAX = 1

    /**
     * 60 * 60,000 ms = 3,600,000 ms, which is one hour.
     */
    const val LOCAL_FAULT_WINDOW_MS = 60 * 60_000L

    /**
     * The third fault inside the window trips the pause, since the check is faults.size < 3.
     */
    const val LOCAL_FAULT_LIMIT = 3

    const val LOCAL_FAULT_PAUSE_MS = 60 * 60_000L

    const val MAX_KNOCKS_PER_ATTEMPT = 4

    const val MAX_ACCEPTED_SOCKETS_PER_ATTEMPT = 4

    const val MAX_CHALLENGES_PER_ATTEMPT = 8

    const val MAX_FAILED_ATTEMPTS_PER_HOP = 2

    const val MAX_SPOOFED_ATTEMPTS_PER_HOP = 2

    const val MAX_FALLBACKS_PER_HOP = 2

    const val SIGHTING_STALE_MS = 120_000L
}
