package com.example.bluetoothtest

/**
 * Before dialling a remote as a GATT client, log a second client or a crossed
 * connection.
 */
data object GattDialCheck : DevicePolicyEffect {
    /**
     * A data object holds no fields, so there is one shared instance.
     */
    override fun describe(): String = "log a second client or a crossed connection before dialling a remote as GATT client"
}
