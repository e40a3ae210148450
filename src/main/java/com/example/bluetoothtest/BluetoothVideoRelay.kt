package com.example.bluetoothtest

/**
 * BLE_L2CAP sets no bit; the other two are distinct single bits.
 */
private val BluetoothTransportOption.discoveryFlag: Int
    get() = when (this) {
        BluetoothTransportOption.CLASSIC_RFCOMM -> 0x10
        BluetoothTransportOption.BLE_GATT -> 0x08
        BluetoothTransportOption.BLE_L2CAP -> 0x00
    }
