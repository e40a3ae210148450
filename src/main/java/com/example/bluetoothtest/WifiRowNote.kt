package com.example.bluetoothtest

/**
 * Per-row capability notes on the options screen.
 */
enum class WifiRowNote { NEEDS_PERMISSION, NEEDS_LOCATION, NEEDS_WIDER_REACH }
