package com.example.bluetoothtest

/**
 * Publisher ordering: viewer > stream > call. One frame at a time;
 * `WifiOfferRegistry.current()` picks the highest-priority published role.
 */
enum class WifiOfferRole(val priority: Int, val logName: String) {
    /**
     * Priorities must stay distinct so current() has one clear winner.
     */
    VIEWER_REQUEST(priority = 3, logName = "viewer"),
    STREAM_OFFER(priority = 2, logName = "stream"),
    CALL_OFFER(priority = 1, logName = "call")
}
