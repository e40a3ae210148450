/*
 * Maps a debug-chosen priority name to a connection-priority level and yields the integer to
 * request, substituting the HIGH value for DCK on releases before Android 14.
 */
package com.example.bluetoothtest

import android.bluetooth.BluetoothGatt
import android.os.Build
import java.util.Locale

enum class BleConnectionPriority(val label: String, private val value: Int) {
    HIGH("high", BluetoothGatt.CONNECTION_PRIORITY_HIGH),
    BALANCED("balanced", BluetoothGatt.CONNECTION_PRIORITY_BALANCED),
    DCK("DCK", BluetoothGatt.CONNECTION_PRIORITY_DCK),
    LOW("low", BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER);

    /** Android before 14 treats CONNECTION_PRIORITY_DCK as unsupported; HIGH is the closest request. */
    val requestValue: Int
        get() = if (this == DCK && Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) HIGH.value else value

    companion object {
        /**
         * Matching ignores case. Null or any unrecognised string, "high" included, falls to HIGH,
         * so "Dck" gives DCK and "fast" gives HIGH.
         */
        fun fromDebugValue(value: String?): BleConnectionPriority = when (value?.lowercase(Locale.ROOT)) {
            "balanced" -> BALANCED
            "dck" -> DCK
            "low" -> LOW
            else -> HIGH
        }
    }
}
