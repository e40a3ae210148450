package com.example.bluetoothtest

/**
 * User-facing messaging choices. Read receipts default to OFF.
 */
data class MessagingV2UserChoices(
    val readReceipts: Boolean = false,
    val autoDownloadMb: Int = 8,
) {
    companion object {
        /**
         * These are the stored preference keys. Renaming them loses the choices users have already
         * saved.
         */
        const val PREF_READ_RECEIPTS = "mv2_read_receipts"
        const val PREF_AUTO_DOWNLOAD_MB = "mv2_auto_download_mb"
    }
}
