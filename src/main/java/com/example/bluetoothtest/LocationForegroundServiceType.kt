package com.example.bluetoothtest

/**
 * Requests the location foreground-service type for the session's foreground service.
 */
data object LocationForegroundServiceType : DevicePolicyEffect {
    /**
     * The conditions in this text are descriptive only; nothing here checks them.
     */
    override fun describe(): String =
        "request the location foreground-service type with the session service while the app is " +
            "visible (API 29-30, Location on, FINE granted)"
}
