/*
 * A singleton policy effect that allows a debug adapter toggle while idle.
 */
package com.example.bluetoothtest

data object AppBluetoothRestartAllowed : DevicePolicyEffect {
    override fun describe() = "DEBUG bt_restart may toggle the adapter (idle only)"
}
