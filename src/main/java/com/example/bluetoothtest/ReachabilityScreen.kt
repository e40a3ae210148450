package com.example.bluetoothtest

/** The screen the user is on, as the reachability plan sees it. */
enum class ReachabilityScreen {
    /**
     * Reordering these constants changes their ordinal values and sort order.
     */
    HOME,
    CALL_BROWSER,
    CALL,
    LIVE,
    LIVE_BROWSING,
    WATCH
}
