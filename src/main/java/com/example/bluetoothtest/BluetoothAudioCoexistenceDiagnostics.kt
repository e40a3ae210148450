package com.example.bluetoothtest

/** Device policy effect that reports an active Bluetooth audio output in the link diagnostics. */
data object BluetoothAudioCoexistenceDiagnostics : DevicePolicyEffect {
    /**
     * Human-readable description of this policy effect.
     */
    override fun describe(): String = "report an active Bluetooth audio output in the link diagnostics"
}
