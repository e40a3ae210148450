package com.example.bluetoothtest

/**
 * The device facts the helper loop decides from, snapshotted as plain values.
 */
data class HelperDeviceState(
    val bluetoothReady: Boolean,
    val callReady: Boolean,
    val transport: BluetoothTransportOption?,
    val batteryPercent: Int,
    val charging: Boolean,
    val batterySaver: Boolean,
    val thermalSevere: Boolean,
    val ownActivity: Boolean,
    val screenOn: Boolean,
    val rotatingIdsOn: Boolean,
)
