package com.example.bluetoothtest

/**
 * The strength of the helper loop's scanning.
 */
enum class HelperScan {
    /**
     * Two strengths only, listed from the stronger scan to the lower-power one.
     */
    BALANCED,
    LOW_POWER
}
