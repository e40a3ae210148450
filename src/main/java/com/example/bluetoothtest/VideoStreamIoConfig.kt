package com.example.bluetoothtest

/**
 * Video-specific tuning for stream I/O: socket buffer size and flush policy.
 */
data class VideoStreamIoConfig(
    val bufferBytes: Int = DEFAULT_BUFFER_BYTES,
    val flushPolicy: VideoFlushPolicy = VideoFlushPolicy.EVERY_5_MS
) {
    init {
        // Throws IllegalArgumentException outside 4 KiB..128 KiB inclusive.
        require(bufferBytes in MIN_BUFFER_BYTES..MAX_BUFFER_BYTES)
    }

    companion object {
        const val DEFAULT_BUFFER_BYTES = 32 * 1024
        const val MIN_BUFFER_BYTES = 4 * 1024
        const val MAX_BUFFER_BYTES = 128 * 1024

        /**
         * Built through init, so the 32 KiB default passes the same range check.
         */
        val DEFAULT = VideoStreamIoConfig()
    }
}
