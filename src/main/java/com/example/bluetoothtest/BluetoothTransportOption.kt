package com.example.bluetoothtest

/**
 * The Bluetooth link a stream, call or chat rides on.
 *
 * The declaration order is the one labels sort by (Classic, CoC, GATT) and matches the capability
 * bits 1, 2 and 4; entries are stored by [name].
 */
enum class BluetoothTransportOption(
    /** Short name used in status lines and logs. */
    val shortLabel: String,
    /** Highest video bitrate a single link of this transport is offered, in kbps. */
    val maxVideoBitrateKbps: Int,
) {
    CLASSIC_RFCOMM("RFCOMM", 250),
    BLE_L2CAP("L2CAP CoC", 200),
    BLE_GATT("GATT", 180),
    ;

    companion object {
        /** The transport used when nothing else was chosen; an announcement without transport bits means it. */
        val DEFAULT = BLE_L2CAP
    }
}
