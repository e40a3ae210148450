package com.example.bluetoothtest

/**
 * Why tapping Go Live would not start a stream right now, in the order they must be fixed.
 *
 * [NO_BLUETOOTH]: there is no Bluetooth transport to bring up.
 */
enum class LiveStartBlock { NONE, NO_BLUETOOTH, PERMISSIONS, BLUETOOTH_OFF }
