package com.example.bluetoothtest

/**
 * Why helping is paused right now, with a short label for display.
 * [NONE] means the helper loop is running on this phone.
 */
enum class HelperPause(val label: String) {
    /**
     * Only NONE means helping runs; every other value names a single blocking reason, and its
     * label is the short display text.
     */
    NONE("running"),
    FEATURE_OFF("experiment off"),
    HELP_OFF("helping switched off"),
    ROTATING_IDS("rotating IDs on"),
    CLASSIC_TRANSPORT("Classic calls"),
    GATT_FAMILY("CoC only on this phone"),
    BLUETOOTH("Bluetooth or permissions"),
    NOT_CALL_READY("not reachable for calls"),
    BATTERY("battery low"),
    BATTERY_SAVER("battery saver"),
    THERMAL("phone hot"),
    OWN_ACTIVITY("own call or stream"),
    PSEUDONYMS("pseudonymous toward strangers")
}
