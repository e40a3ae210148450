package com.example.bluetoothtest

/**
 * Debug-only scan experiments. Release builds keep every switch off, whatever is assigned.
 */
object ScanSwitches {

    /** Stop and restart every registered scanner together before the stack's scan timeout. */
    @Volatile
    var renewalAll: Boolean = false
        set(v) { field = v && BuildConfig.DEBUG }

    /** Use the legacy 20-minute renewal interval whatever the SDK. */
    @Volatile
    var renewalLegacy: Boolean = false
        set(v) { field = v && BuildConfig.DEBUG }

    /** Let the GAP name probe start its scan without reserving a scan-start slot. */
    @Volatile
    var probeUngated: Boolean = false
        set(v) { field = v && BuildConfig.DEBUG }
}
