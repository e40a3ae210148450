package com.example.bluetoothtest

import android.bluetooth.BluetoothDevice

/** Selection helpers for BLE PHY requests. */
object LePhy {
    const val ONE_M = BluetoothDevice.PHY_LE_1M
    const val TWO_M = BluetoothDevice.PHY_LE_2M
    const val CODED = BluetoothDevice.PHY_LE_CODED
    /**
     * Masks are bit flags for PHY preferences, distinct from the PHY values above.
     */
    const val MASK_1M = BluetoothDevice.PHY_LE_1M_MASK
    const val MASK_2M = BluetoothDevice.PHY_LE_2M_MASK
    const val MASK_CODED = BluetoothDevice.PHY_LE_CODED_MASK

    /**
     * Only an exact single mask maps; combined masks or 0 give null.
     */
    fun valueForMask(mask: Int): Int? = when (mask) {
        MASK_1M -> ONE_M
        MASK_2M -> TWO_M
        MASK_CODED -> CODED
        else -> null
    }

    /**
     * Mask for `BluetoothDevice.connectGatt`: keeps only the known PHY mask bits and always
     * includes 1M.
     */
    fun connectGattMask(requestedMask: Int): Int =
        (requestedMask and (MASK_1M or MASK_2M or MASK_CODED)) or MASK_1M
}

/** The label of an LE PHY value, the inverse of phyValueForLabel; unknown values keep their number. */
fun lePhyLabel(phy: Int): String = when (phy) {
    BluetoothDevice.PHY_LE_1M -> "1M"
    BluetoothDevice.PHY_LE_2M -> "2M"
    BluetoothDevice.PHY_LE_CODED -> "Coded"
    else -> "unknown($phy)"
}
