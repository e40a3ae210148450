package com.example.bluetoothtest

/**
 * User-facing strings for calls carried over Wi-Fi, and the rules for when
 * they are shown.
 */
object WifiCallNotices {

    /** Shown when a call that ran on Wi-Fi loses its connection. */
    const val WIFI_NATIVE_ENDED =
        "The Wi-Fi connection was lost. Call again to reconnect."

    /** Shown when connecting over Wi-Fi fails. */
    const val WIFI_CONNECT_FAILED = "Could not connect over Wi-Fi."

    /** Status when the call media moves to Wi-Fi. */
    const val MOVED_TO_WIFI_STATUS = "Call media moved to Wi-Fi"

    /** Status when the call media moves back to Bluetooth. */
    const val BACK_ON_BLUETOOTH_STATUS = "Call media back on Bluetooth"

    /** Shown when Bluetooth is lost and the call keeps going on Wi-Fi. */
    const val BLUETOOTH_LOST_ON_WIFI = "Bluetooth is not connected. This call continues on Wi-Fi."

    /** The switch-off correction for a call that is staying on Wi-Fi. */
    const val SWITCH_OFF_WIFI_ONLY =
        "You turned a Wi-Fi option off, but this call is still on Wi-Fi because " +
            "Bluetooth is not connected. It stays on Wi-Fi until Bluetooth is back " +
            "or the call ends."

    /**
     * The short label for the Wi-Fi carrier.
     */
    const val LABEL = "Wi-Fi"

    /**
     * Every CarrierKind other than BLUETOOTH is labelled Wi-Fi.
     */
    fun label(kind: CarrierKind): String =
        if (kind == CarrierKind.BLUETOOTH) "Bluetooth" else LABEL

    /**
     * The carrier moves that a status string announces.
     */
    enum class Move { NOW_ON_WIFI, BACK_ON_BLUETOOTH }

    /**
     * This is an exact match against the two status constants, and any other string yields null.
     */
    fun move(status: String): Move? = when (status) {
        MOVED_TO_WIFI_STATUS -> Move.NOW_ON_WIFI
        BACK_ON_BLUETOOTH_STATUS -> Move.BACK_ON_BLUETOOTH
        else -> null
    }

    /**
     * The switch-off correction when turning a Wi-Fi option off kept the call
     * on Wi-Fi; `null` otherwise.
     */
    fun afterSwitchOff(keptOnWifi: Boolean): String? =
        if (keptOnWifi) SWITCH_OFF_WIFI_ONLY else null

    /**
     * Only a Bluetooth loss while a Wi-Fi carrier remains is announced;
     * `null` otherwise.
     */
    fun afterCarrierLoss(lost: CarrierKind?, after: CarrierSnapshot): String? {
        if (lost != CarrierKind.BLUETOOTH) return null
        // Nothing is shown if Bluetooth is already back or no Wi-Fi carrier is left to carry the
        // call.
        if (after.bluetoothAlive || !after.hasWifiCarrier) return null
        return BLUETOOTH_LOST_ON_WIFI
    }

    /**
     * One announcement per transition, and only when the call is not on
     * Bluetooth and Bluetooth is down.
     */
    fun forTransition(prev: CarrierUi, next: CarrierUi, switchTurnedOff: Boolean): String? {
        if (next.effective == CarrierKind.BLUETOOTH || next.bluetoothAlive) return null
        // The switch-off correction takes precedence over the loss notice within the same
        // transition.
        if (switchTurnedOff) return SWITCH_OFF_WIFI_ONLY
        // The loss notice appears only on the transition where Bluetooth goes from alive to down.
        // Later transitions while it stays down return null.
        if (prev.bluetoothAlive) {
            return BLUETOOTH_LOST_ON_WIFI
        }
        return null
    }
}
