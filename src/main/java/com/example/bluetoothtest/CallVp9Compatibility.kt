package com.example.bluetoothtest

/**
 * Device policy effect that uses VP9 as the call-video codec (encoding and
 * the advertised decode set) on the given Bluetooth transports.
 */
data class CallVp9Compatibility(
    val transports: Set<BluetoothTransportOption>
) : DevicePolicyEffect {
    /**
     * This is diagnostic text. The wording for the transports comes from label().
     */
    override fun describe(): String =
        "call codec VP9 (encode and advertised decode) on ${label(transports)}"
}
