package com.example.bluetoothtest

/**
 * Outbound video flush policy, selected by its debug value.
 */
enum class VideoFlushPolicy(
    /** The value that selects this policy. */
    val debugValue: String,
    /** Flush at most once per this many ms; 0 = flush every frame. */
    val periodicFlushMs: Long,
    /** Pacing byte threshold; Int.MAX_VALUE = timer-only, no pacing. */
    val byteThreshold: Int,
) {
    EVERY_FRAME("frame", 0L, 0),
    EVERY_5_MS("5ms", 5L, Int.MAX_VALUE),
    EVERY_10_MS("10ms", 10L, Int.MAX_VALUE),
    /**
     * Thresholds are 16 * 1024 = 16384 and 32 * 1024 = 32768 bytes, each paired with a 50 ms
     * period.
     */
    BUFFER_16_KIB_OR_50_MS("16k", 50L, 16 * 1024),
    BUFFER_32_KIB_OR_50_MS("32k", 50L, 32 * 1024);

    /**
     * Matching ignores case, so "16K" selects BUFFER_16_KIB_OR_50_MS.
     */
    companion object {
        /** Unknown or absent values fall back to EVERY_5_MS. */
        fun fromDebugValue(value: String?): VideoFlushPolicy =
            entries.firstOrNull { it.debugValue.equals(value, ignoreCase = true) }
                ?: EVERY_5_MS
    }
}
