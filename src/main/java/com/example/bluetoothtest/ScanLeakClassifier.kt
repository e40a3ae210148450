package com.example.bluetoothtest

import android.os.Build

/**
 * Classifies scanner-slot pool exhaustion into a diagnostic label.
 *
 * Classification rules (checked in order):
 * 1. SDK 29..30 (Android 10..11) only; any other SDK yields null
 * 2. SCAN_REGISTRATION_FAILED (2) or GATT_ERROR_257 (257)
 * 3. zero unclean exits → "pool_exhausted_other"; ≥1 unclean exits → Android 10 or 11 leak label
 */
object ScanLeakClassifier {

    /** Android scanner-slot-leak label for SDK 29. */
    const val LABEL = "android10_scanner_leak"
    /** Android scanner-slot-leak label for SDK 30. */
    const val LABEL_SDK30 = "android11_scanner_leak_suspected"

    /** [android.bluetooth.le.ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED] */
    const val SCAN_REGISTRATION_FAILED = 2
    /** Generic GATT failure status (0x101). */
    const val GATT_ERROR_257 = 257

    /**
     * Classify a scan-pool exhaustion event and return its diagnostic label.
     *
     * Returns null when [sdk] is outside 29..30, or when [scanErrorCode] and [gattStatus]
     * are both absent or do not indicate pool exhaustion.
     *
     * @param sdk           Build.VERSION.SDK_INT at the time of the failure.
     * @param scanErrorCode [android.bluetooth.le.ScanCallback] error code, or null if unavailable.
     * @param gattStatus    GATT status code, or null if unavailable.
     * @param uncleanExits  Number of unclean exits since last Bluetooth-adapter restart.
     * @return null if not a classified pool-exhaustion event; otherwise the label.
     */
    fun classify(
        sdk: Int,
        scanErrorCode: Int?,
        gattStatus: Int?,
        uncleanExits: Int,
    ): String? {
        // Only Q (29) and R (30) qualify. Every other SDK returns null before any code is
        // examined.
        if (sdk != Build.VERSION_CODES.Q && sdk != Build.VERSION_CODES.R) return null
        // Either signal alone is enough. A null code or status never equals a constant, so both
        // null returns null.
        val isPoolExhaustion = scanErrorCode == SCAN_REGISTRATION_FAILED ||
            gattStatus == GATT_ERROR_257
        if (!isPoolExhaustion) return null

        // The unclean-exit check comes before the SDK split. With zero exits, R still yields
        // pool_exhausted_other rather than the SDK 30 label.
        return when {
            // Without evidence of prior unclean exits, this is not a leak.
            uncleanExits < 1 -> "pool_exhausted_other"
            sdk == Build.VERSION_CODES.R -> LABEL_SDK30
            else -> LABEL
        }
    }
}
