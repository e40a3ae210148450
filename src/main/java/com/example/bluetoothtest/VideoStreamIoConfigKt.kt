@file:JvmName("VideoStreamIoConfigKt")

package com.example.bluetoothtest

/**
 * BLE L2CAP uses a smaller video buffer than the classic-transport default.
 */
internal fun defaultVideoStreamBufferBytes(transport: BluetoothTransportOption): Int =
    when (transport) {
        // 4096 equals MIN_BUFFER_BYTES, so it passes the config range check.
        BluetoothTransportOption.BLE_L2CAP -> 4096
        else -> VideoStreamIoConfig.DEFAULT_BUFFER_BYTES
    }
