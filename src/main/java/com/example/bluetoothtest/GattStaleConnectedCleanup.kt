package com.example.bluetoothtest

/**
 * Closes a client whose CONNECTED callback arrives after it was already cancelled.
 */
data object GattStaleConnectedCleanup : DevicePolicyEffect {
    /**
     * Without this, a cancelled client could stay connected.
     */
    override fun describe(): String = "close a client whose CONNECTED callback arrives after it was cancelled"
}
