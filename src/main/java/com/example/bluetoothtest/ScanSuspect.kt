package com.example.bluetoothtest

/**
 * The suspected cause of a scan that stopped delivering results, in [ScanHealth.classify]'s
 * priority order. [label] is what the `scan_stale` line and the reliability banner carry.
 */
enum class ScanSuspect(val label: String) {
    NONE("none"),
    LOCATION_OFF("location_off"),
    DOZE("doze"),
    QUOTA_SILENT("scan_quota_silent"),
    TIMEOUT_WINDOW("timeout_window"),
    OEM_PAUSE("oem_pause"),
    BACKGROUND("background"),
}
