package com.example.bluetoothtest

/**
 * How a node loads its links in one window: fanning its own stream out to two or more children,
 * or relaying a received stream on. [key] names the kind in the link-capacity prefs keys;
 * [label] names it in the capacity summary.
 */
enum class LinkLoadKind(val key: String, val label: String) {
    FAN_OUT("fanout", "fan-out"),
    RELAY("relay", "relay"),
}
