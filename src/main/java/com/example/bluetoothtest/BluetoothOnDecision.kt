package com.example.bluetoothtest

/** What a component should do with the just-returned radio. */
data class BluetoothOnDecision(val restart: Boolean, val reason: String)
