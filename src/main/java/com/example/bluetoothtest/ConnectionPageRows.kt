package com.example.bluetoothtest

/**
 * Visibility rules for the Connection page's build-conditional rows —
 * the Transport picker and developer-mode rows — kept as a pure object
 * so the branches are unit-testable.
 */
object ConnectionPageRows {

    /** The "Developer mode" row is debug-build-only. */
    fun developerRowsShown(debugBuild: Boolean): Boolean = debugBuild

    /**
     * The Transport picker always shows in debug builds; otherwise only
     * when the stored transport names a known option other than the default.
     */
    fun transportPickerShown(debugBuild: Boolean, storedTransportName: String?): Boolean {
        if (debugBuild) return true
        // Outside debug builds, a null stored transport hides the picker.
        if (storedTransportName == null) return false
        // Exact name match: a stored name matching no entry hides the picker, and so does the
        // default option.
        return BluetoothTransportOption.entries
            .firstOrNull { it.name == storedTransportName }
            ?.let { it != BluetoothTransportOption.DEFAULT }
            ?: false
    }
}
