/*
 * Enumerates six guidance topic constants that carry no data.
 */
package com.example.bluetoothtest

enum class GuidanceTopic {
    SYSTEM_BLUETOOTH_APP,
    PHONE_UPDATED,
    INCOMING_CALL_POPUP,
    KILLER_PACKAGE_SCAN,
    PROCESS_EXIT,
    SCAN_PAUSED_BY_MAKER,
}
