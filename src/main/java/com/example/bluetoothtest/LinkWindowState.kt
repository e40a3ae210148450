package com.example.bluetoothtest

/** Link-window utilization classes. */
enum class LinkWindowState {
    HEALTHY,
    SATURATED,
    PEER_LIMITED,
    IDLE
}
