/*
 * Maps debug strings to asymmetric LE PHY TX/RX mask pairs, one direction 2M and the other 1M.
 */
package com.example.bluetoothtest

import android.bluetooth.BluetoothDevice

/** Asymmetric TX/RX PHY split values, looked up by their debug value. */
enum class GattPhySplit(
    val debugValue: String,
    val txMask: Int,
    val rxMask: Int,
) {
    TX_2M_RX_1M("tx2m-rx1m", BluetoothDevice.PHY_LE_2M_MASK, BluetoothDevice.PHY_LE_1M_MASK),
    TX_1M_RX_2M("tx1m-rx2m", BluetoothDevice.PHY_LE_1M_MASK, BluetoothDevice.PHY_LE_2M_MASK),
    ;

    companion object {
        /**
         * Trims and ignores case, so " TX2M-RX1M " gives TX_2M_RX_1M; null or unknown input gives
         * null.
         */
        fun fromDebugValue(value: String?): GattPhySplit? =
            entries.firstOrNull { it.debugValue.equals(value?.trim(), ignoreCase = true) }
    }
}
