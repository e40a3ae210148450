package com.example.bluetoothtest

import java.io.Closeable

/**
 * One live physical link: its kind, label, [SecureBluetoothSession] and liveness policy.
 */
interface Carrier : Closeable {
    val kind: CarrierKind
    val label: String
    val link: SecureBluetoothSession
    val liveness: CarrierLivenessPolicy

    override fun close()
}
