/*
 * Three BLE PHY choices, each pairing a BluetoothDevice PHY mask and option with a debug string
 * and a label. fromDebugValue picks one from a debug setting, and pacerPriorKbps gives each a
 * starting pacer rate per transport.
 */
package com.example.bluetoothtest

import android.bluetooth.BluetoothDevice

/**
 * Host-internal BLE PHY experiment switch, selected by its debug value.
 */
enum class ExperimentalBlePhy(
    val debugValue: String,
    val mask: Int,
    val option: Int,
    val label: String
) {
    LE_1M("1m", BluetoothDevice.PHY_LE_1M_MASK, BluetoothDevice.PHY_OPTION_NO_PREFERRED, "1M (experimental)"),
    CODED_S2("coded-s2", BluetoothDevice.PHY_LE_CODED_MASK, BluetoothDevice.PHY_OPTION_S2, "Coded S2 (experimental)"),
    CODED_S8("coded-s8", BluetoothDevice.PHY_LE_CODED_MASK, BluetoothDevice.PHY_OPTION_S8, "Coded S8 (experimental)");

    /**
     * True for both CODED_S2 and CODED_S8, which share the coded mask and differ only in option.
     */
    val coded: Boolean get() = mask == BluetoothDevice.PHY_LE_CODED_MASK

    /** Initial pacer rate before a measured line-rate sample arrives. */
    fun pacerPriorKbps(transport: BluetoothTransportOption): Int? = when (transport) {
        // RFCOMM gets no prior (null) whatever PHY is selected.
        BluetoothTransportOption.CLASSIC_RFCOMM -> null
        BluetoothTransportOption.BLE_GATT -> when (this) {
            LE_1M -> 250
            CODED_S2 -> 120
            CODED_S8 -> 40
        }
        BluetoothTransportOption.BLE_L2CAP -> when (this) {
            LE_1M -> 200
            CODED_S2 -> 70
            CODED_S8 -> 35
        }
    }

    companion object {
        /**
         * Trims and ignores case, so " Coded-S8 " matches CODED_S8; null or unknown strings give
         * null.
         */
        fun fromDebugValue(value: String?): ExperimentalBlePhy? =
            value?.trim()?.let { needle -> entries.firstOrNull { it.debugValue.equals(needle, ignoreCase = true) } }
    }
}
