package com.example.bluetoothtest

/** Which path observed a stack-wide pool failure. */
enum class PoolSource(val label: String) {
    /**
     * These serve as EnumMap keys in PoolBackoff and PoolExhaustionPolicy.
     */
    SERVER("server"),
    CLIENT("client"),
    SCANNER("scanner")
}
