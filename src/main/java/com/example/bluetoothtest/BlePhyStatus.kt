/*
 * Keeps a text summary of the latest BLE PHY report and passes each update to a status callback
 * and an optional listener.
 */
package com.example.bluetoothtest

import android.bluetooth.BluetoothGatt

class BlePhyStatus(
    private val onLinkStatus: (String) -> Unit
) {
    // Notified with the TX PHY and status on every update.
    @Volatile
    var listener: ((txPhy: Int, status: Int, fromRead: Boolean) -> Unit)? = null

    @Volatile
    var summary: String = "PHY pending"
        private set

    fun update(txPhy: Int, rxPhy: Int, status: Int, fromRead: Boolean = false) {
        summary = if (status == BluetoothGatt.GATT_SUCCESS) {
            "PHY TX ${blePhyName(txPhy)} / RX ${blePhyName(rxPhy)}"
        } else {
            "PHY unavailable (status $status)"
        }
        // The summary is assigned before either callback runs, so both see the new text.
        onLinkStatus("BLE $summary")
        listener?.invoke(txPhy, status, fromRead)
    }
}
