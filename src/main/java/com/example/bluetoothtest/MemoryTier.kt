package com.example.bluetoothtest

/**
 * The Android 17 Memory Limiter tier of a device, by its MemTotal in MiB (the AOSP memory-limiter
 * table). Devices below 3200 MiB and from 18432 MiB have no limit.
 *
 * @property label the tier name in the `BENCHMARK memory_tier:` line.
 * @property limiterNotVisibleMiB the per-app cap of a not-visible (foreground service) process,
 *   or null when the tier has no limit.
 */
enum class MemoryTier(
    val label: String,
    private val fromMiB: Long,
    val limiterNotVisibleMiB: Int?,
) {
    BELOW_LIMITER("below_3200", 0L, null),
    TIER_4GB("4gb", 3200L, 1024),
    TIER_6GB("6gb", 4800L, 2048),
    TIER_8GB("8gb", 6800L, 3072),
    TIER_12GB("12gb", 9216L, 4096),
    TIER_16GB("16gb", 14336L, 5120),
    ABOVE_LIMITER("from_18432", 18432L, null),
    ;

    companion object {
        /** The tier whose [fromMiB, next tier's start) range holds [totalMiB]. */
        fun fromTotalMiB(totalMiB: Long): MemoryTier =
            entries.lastOrNull { totalMiB >= it.fromMiB } ?: BELOW_LIMITER
    }
}
