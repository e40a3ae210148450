/*
 * Defines two BLE PHY choices, each with a default label, mask and option; the getters return the
 * default unless DebugTunables.experimentalBlePhy is set.
 */
package com.example.bluetoothtest

import android.bluetooth.BluetoothDevice

enum class BlePhyPreference(
    private val baseLabel: String,
    private val baseMask: Int,
    private val baseOption: Int
) {
    TWO_M(
        baseLabel = "2M",
        baseMask = BluetoothDevice.PHY_LE_2M_MASK,
        baseOption = BluetoothDevice.PHY_OPTION_NO_PREFERRED
    ),
    ONE_M_ADAPTIVE(
        baseLabel = "1M (adaptive)",
        baseMask = BluetoothDevice.PHY_LE_1M_MASK,
        baseOption = BluetoothDevice.PHY_OPTION_NO_PREFERRED
    );

    /**
     * With an override set, both entries report identical mask, option and label, so these values
     * no longer tell them apart.
     */
    val mask: Int get() = DebugTunables.experimentalBlePhy?.mask ?: baseMask
    val option: Int get() = DebugTunables.experimentalBlePhy?.option ?: baseOption
    val label: String get() = DebugTunables.experimentalBlePhy?.label ?: baseLabel
}
