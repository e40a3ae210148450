package com.example.bluetoothtest

import android.bluetooth.le.ScanCallback

object CompactFilterGuard {
    /**
     * Scan errors that mean the stack refused the compact filter: the feature
     * is unsupported or the hardware filter resources are exhausted.
     */
    fun refusesFilter(errorCode: Int): Boolean =
        errorCode == ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED ||
            errorCode == ScanCallback.SCAN_FAILED_OUT_OF_HARDWARE_RESOURCES
}
