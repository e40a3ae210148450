/*
 * Supplies SystemClock.elapsedRealtime milliseconds, which keep counting through deep sleep, as a
 * function.
 */
package com.example.bluetoothtest

import android.os.SystemClock

internal object GattVideoClientPhyHoldClock : () -> Long {
    override fun invoke(): Long =
        SystemClock.elapsedRealtime()
}
