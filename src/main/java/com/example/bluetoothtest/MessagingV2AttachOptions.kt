/*
 * Holds the attachment test settings, each with a default, and converts megabyte settings to
 * decimal byte counts. fromExtras builds an instance from launch extras read through
 * caller-supplied lookups, and applyTo copies one of its limits into a MessagingV2Limits.
 */
package com.example.bluetoothtest

data class MessagingV2AttachOptions(
    val autoDownloadMb: Int = 8,
    val maxFileMb: Int = 64,
    val photoEdge: Int = 1600,
    val photoQuality: Int = 80,
    val autoThumbnails: Boolean = false,
    val isolatedDecode: Boolean = true,
) {
    /**
     * Int times Long is computed as Long, so this cannot overflow Int; for example, the default 8
     * becomes 8,000,000 bytes.
     */
    val autoDownloadBytes: Long get() = autoDownloadMb * 1_000_000L
    val maxFileBytes: Long get() = maxFileMb * 1_000_000L
    val decodeMode: DecodeMode get() = if (isolatedDecode) DecodeMode.ISOLATED else DecodeMode.IN_PROCESS

    /**
     * Only autoDownloadMaxBytes is replaced in the copy; maxFileBytes and the photo settings are
     * not carried into the limits here.
     */
    fun applyTo(limits: MessagingV2Limits): MessagingV2Limits =
        limits.copy(autoDownloadMaxBytes = autoDownloadBytes)

    companion object {
        const val EXTRA_AUTODOWNLOAD_MB = "test_mv2_autodownload_mb"
        const val EXTRA_MAX_FILE_MB = "test_mv2_max_file_mb"
        const val EXTRA_PHOTO_EDGE = "test_mv2_photo_edge"
        const val EXTRA_PHOTO_QUALITY = "test_mv2_photo_quality"
        const val EXTRA_AUTO_THUMBNAILS = "test_mv2_auto_thumbnails"
        const val EXTRA_DECODE_ISOLATED = "test_mv2_decode_isolated"

        // Missing extras fall back to the defaults; numeric values are clamped to their allowed ranges.
        fun fromExtras(
            int: (String) -> Int?,
            bool: (String) -> Boolean?,
        ): MessagingV2AttachOptions {
            // Reads the defaults from a default instance, so the constructor stays their single
            // source.
            val d = MessagingV2AttachOptions()
            // For example, a max-file extra of 0 becomes 1 and a photo quality of 100 becomes 95;
            // the auto-download size alone may be 0.
            return MessagingV2AttachOptions(
                autoDownloadMb = (int(EXTRA_AUTODOWNLOAD_MB) ?: d.autoDownloadMb).coerceIn(0, 64),
                maxFileMb = (int(EXTRA_MAX_FILE_MB) ?: d.maxFileMb).coerceIn(1, 64),
                photoEdge = (int(EXTRA_PHOTO_EDGE) ?: d.photoEdge).coerceIn(320, 4096),
                photoQuality = (int(EXTRA_PHOTO_QUALITY) ?: d.photoQuality).coerceIn(30, 95),
                autoThumbnails = bool(EXTRA_AUTO_THUMBNAILS) ?: d.autoThumbnails,
                isolatedDecode = bool(EXTRA_DECODE_ISOLATED) ?: d.isolatedDecode,
            )
        }
    }
}
