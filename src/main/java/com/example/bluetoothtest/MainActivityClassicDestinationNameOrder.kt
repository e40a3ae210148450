/*
 * Orders items, cast to BluetoothDevice, by device name, falling back to the hardware address when
 * the name is null.
 */
package com.example.bluetoothtest

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import kotlin.comparisons.compareValues

internal class MainActivityClassicDestinationNameOrder<T> : Comparator<T> {
    @SuppressLint("MissingPermission")
    override fun compare(a: T, b: T): Int =
        compareValues((a as BluetoothDevice).name ?: a.address, (b as BluetoothDevice).name ?: b.address)
}
