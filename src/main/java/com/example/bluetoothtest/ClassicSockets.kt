/*
 * Opens server sockets and creates client sockets on the app's one fixed service UUID, picking the
 * secure or insecure RFCOMM call per role through classicRoleUsesSecureRfcomm. listen reads
 * bondFree from ClassicFeatures.current on each call, while create takes it as a parameter that
 * defaults to that same value.
 */
package com.example.bluetoothtest

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.BluetoothSocket

object ClassicSockets {
    /**
     * The annotation only silences lint; Android still checks Bluetooth permission when the call
     * runs.
     */
    @SuppressLint("MissingPermission")
    fun listen(
        adapter: BluetoothAdapter,
        serviceName: String,
        role: ClassicRole
    ): BluetoothServerSocket =
        if (classicRoleUsesSecureRfcomm(role, ClassicFeatures.current.bondFree)) {
            adapter.listenUsingRfcommWithServiceRecord(
                serviceName,
                ClassicTransport.APP_SERVICE.serviceUuid
            )
        } else {
            adapter.listenUsingInsecureRfcommWithServiceRecord(
                serviceName,
                ClassicTransport.APP_SERVICE.serviceUuid
            )
        }

    @SuppressLint("MissingPermission")
    fun create(
        device: BluetoothDevice,
        role: ClassicRole,
        bondFree: Boolean = ClassicFeatures.current.bondFree
    ): BluetoothSocket =
        if (classicRoleUsesSecureRfcomm(role, bondFree)) {
            device.createRfcommSocketToServiceRecord(ClassicTransport.APP_SERVICE.serviceUuid)
        } else {
            // The insecure variant does not need an authenticated link key.
            device.createInsecureRfcommSocketToServiceRecord(
                ClassicTransport.APP_SERVICE.serviceUuid
            )
        }
}
