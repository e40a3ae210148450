package com.example.bluetoothtest

/**
 * Process-wide Bluetooth Classic feature settings.
 */
object ClassicFeatures {
    /** The active settings; every feature is off by default. */
    @Volatile
    var current: ClassicFeatureSettings = ClassicFeatureSettings()

    /**
     * Prints usesBoundedConnect, so bond-free alone shows boundedConnect=true.
     */
    fun label(settings: ClassicFeatureSettings = current): String =
        "bondFree=${settings.bondFree} | boundedConnect=${settings.usesBoundedConnect} | " +
            "requestVisibility=${settings.requestVisibility}"
}
