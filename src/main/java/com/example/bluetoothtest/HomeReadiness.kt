package com.example.bluetoothtest

/** Setup state of Home: the first blocker found, or READY when there is none. */
enum class HomeReadiness { UNSUPPORTED, PERMISSIONS_NEEDED, BLUETOOTH_OFF, READY }
