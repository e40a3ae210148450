package com.example.bluetoothtest

/** Structured `BluetoothSocketException` diagnostics from Android 14. */
data object CocSocketErrorLogging : DevicePolicyEffect {
    /**
     * Description only; the codes are read and classified in CocSocketErrors.
     */
    override fun describe() = "log BluetoothSocketException error codes and their failure class"
}
