package com.example.bluetoothtest

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt

/**
 * isRetryableBleControlFailure compares against this exact text, so rewording it changes retry
 * behaviour.
 */
const val BLE_CONTROL_READ_TIMEOUT = "Timed out reading the receiver's BLE video channel"

/**
 * Unrecognised values keep their raw number in the name for logs.
 */
internal fun blePhyName(phy: Int): String = when (phy) {
    BluetoothDevice.PHY_LE_1M -> "1M"
    BluetoothDevice.PHY_LE_2M -> "2M"
    BluetoothDevice.PHY_LE_CODED -> "Coded"
    else -> "unknown($phy)"
}

/** Whether [message] reports a control setup failure worth retrying. */
fun isRetryableBleControlFailure(
    message: String?,
    retryableStatuses: Set<Int> = setOf(GATT_ERROR),
): Boolean = message == "BLE channel read failed (status ${GATT_ERROR})" ||
    message == BLE_CONTROL_READ_TIMEOUT ||
    isRetryableLeSetupStatus(
        message,
        retryableStatuses,
        prefixes = listOf("BLE control connection failed (status "),
    )

/** Initiating PHYs for the control connect: the preferred mask without Coded, always including 1M. */
fun controlInitiatingPhys(phyPreference: BlePhyPreference): Int =
    (phyPreference.mask and BluetoothDevice.PHY_LE_CODED_MASK.inv()) or
        /**
         * Coded is removed and 1M is always added, so at least one initiating PHY remains.
         * Example: 2M|Coded gives 2M|1M, and Coded alone gives 1M.
         */
        BluetoothDevice.PHY_LE_1M_MASK

/** One PHY report as the link status shows it: "PHY TX 2M / RX 1M", or why it is unavailable. */
internal fun phySummary(txPhy: Int, rxPhy: Int, status: Int): String =
    if (status == BluetoothGatt.GATT_SUCCESS) {
        "PHY TX ${blePhyName(txPhy)} / RX ${blePhyName(rxPhy)}"
    } else {
        "PHY unavailable (status $status)"
    }
