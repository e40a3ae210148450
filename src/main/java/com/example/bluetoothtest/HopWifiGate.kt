package com.example.bluetoothtest

/**
 * Decides the Wi-Fi mode for hops from the current read state, local switches
 * and the first hop carrier.
 */
internal object HopWifiGate {
    /**
     * @param readOpen         whether reading is open; OFF otherwise.
     * @param anyLocalSwitchOn whether any local switch is on; selects ACTIVE
     *                         over PASSIVE.
     * @param hopCarrier0IsBluetooth whether the first hop carrier is Bluetooth;
     *                         OFF otherwise.
     */
    fun mode(
        readOpen: Boolean,
        anyLocalSwitchOn: Boolean,
        hopCarrier0IsBluetooth: Boolean,
    ): Mode = when {
        // OFF takes precedence over local switches: a closed read state or a non-Bluetooth first
        // carrier gives OFF even with a switch on.
        !readOpen || !hopCarrier0IsBluetooth -> Mode.OFF
        // Reached only when reading is open over Bluetooth.
        anyLocalSwitchOn -> Mode.ACTIVE
        else -> Mode.PASSIVE
    }

    enum class Mode {
        /** Not open, or the first hop carrier is not Bluetooth. */
        OFF,

        /** Open over Bluetooth with no local switch on. */
        PASSIVE,

        /** Open over Bluetooth with a local switch on. */
        ACTIVE,
    }
}
