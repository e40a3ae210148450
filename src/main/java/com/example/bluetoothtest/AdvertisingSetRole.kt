package com.example.bluetoothtest

/**
 * The jobs a registered advertising set can do.
 *
 * [PROBE] names the probe's own temporary set.
 */
enum class AdvertisingSetRole(val label: String) {
    /**
     * Each label is the entry's name in lowercase.
     */
    STABLE("stable"),
    REACH("reach"),
    TITLE("title"),
    PROBE("probe"),
}
