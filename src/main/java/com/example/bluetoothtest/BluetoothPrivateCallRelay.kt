package com.example.bluetoothtest

internal val BluetoothTransportOption.discoveryFlag: Int
    get() = when (this) {
        BluetoothTransportOption.CLASSIC_RFCOMM -> 16
        BluetoothTransportOption.BLE_GATT -> 8
        // BLE_L2CAP maps to 0, so it sets no discovery bit.
        BluetoothTransportOption.BLE_L2CAP -> 0
    }
