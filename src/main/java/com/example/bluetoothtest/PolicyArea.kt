package com.example.bluetoothtest

/**
 * The part of the app a [DevicePolicyEntry] tunes; each area's policy object lists its own
 * entries and [DevicePolicyRegistry] joins them.
 */
enum class PolicyArea {
    BLUETOOTH_TRANSPORT,
    CODEC,
    BACKGROUND,
    MEMORY_THERMAL,
    CAMERA,
    NATIVE,
    AUDIO,
    WIFI,
    YUV,
}
