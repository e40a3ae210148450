package com.example.bluetoothtest

/**
 * Why an Aware link went down, carried by AwareDown and onAwareDown.
 */
enum class AwareDownReason {
    /** The data-path network is unavailable or was lost. */
    UNAVAILABLE,

    /** Wi-Fi disabled mid-session. */
    WIFI_OFF,

    /** The discovery session itself terminated. */
    SESSION_TERMINATED,

    /** The link was shut down while live. */
    SHUTDOWN,
}
