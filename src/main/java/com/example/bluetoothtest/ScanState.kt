package com.example.bluetoothtest

/**
 * Lifecycle of one BLE scanner seat.
 */
enum class ScanState {
    /**
     * Declaration order fixes ordinal and compareTo, so reordering changes both.
     */
    RUNNING,
    PAUSED,
    HALTED,
}
