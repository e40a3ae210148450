package com.example.bluetoothtest

/**
 * Device policy effect: call relay GATT writes with response, paced.
 */
data object CallRelayAcknowledgedGattWrites : DevicePolicyEffect {
    /**
     * Returns fixed text; nothing in this object applies the 24 KB/s rate.
     */
    override fun describe(): String =
        "call relay GATT writes with response, paced at 24 KB/s"
}
