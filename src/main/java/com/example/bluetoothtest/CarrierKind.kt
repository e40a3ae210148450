package com.example.bluetoothtest

/** The physical carriers, in user-facing vocabulary. */
enum class CarrierKind(val label: String, val isWifi: Boolean) {
    /**
     * isWifi decides probeTarget: Wi-Fi kinds probe their own carrier.
     */
    BLUETOOTH("Bluetooth", isWifi = false),
    WIFI_AWARE("Wi-Fi Aware", isWifi = true),
    WIFI_DIRECT("Wi-Fi Direct", isWifi = true),
}
