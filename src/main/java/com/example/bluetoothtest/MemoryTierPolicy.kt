package com.example.bluetoothtest

import android.app.ActivityManager
import android.content.Context

/**
 * Memory-tier decision logic, free of Android types (only [ActivityManager] appears
 * in [readTotalMiB]) so each decision is exercised by a plain JVM unit test.
 */
object MemoryTierPolicy {

    const val TIGHT_SENDER_QUEUE_BYTES: Long = 4L * 1_048_576
    const val TIGHT_MAX_LAG_FRAMES: Int = 8
    const val DEFAULT_MAX_LAG_FRAMES: Int = 32

    /** Same value as `ApplicationExitInfo.REASON_LOW_MEMORY`. */
    const val REASON_LOW_MEMORY: Int = 3

    /** First SDK level at which a limiter cap is expected (Android 17). */
    const val ANDROID_17_SDK: Int = 37

    /** Share of the not-visible cap taken as the native-heap budget. */
    const val NATIVE_BUDGET_PERCENT: Int = 70

    /**
     * Approximate native-heap budget, or null when no limiter should be visible.
     */
    fun nativeBudgetBytes(tier: MemoryTier, sdkInt: Int): Long? {
        // Below this SDK level no limiter cap is expected, whatever the tier.
        if (sdkInt < ANDROID_17_SDK) return null
        // Tiers with no not-visible cap have no budget either.
        val cap = tier.limiterNotVisibleMiB ?: return null
        // Multiply before dividing so integer division drops only the final fraction; Long keeps
        // it from overflowing. A 1024 MiB cap gives 1,073,741,824 × 70 / 100 = 751,619,276 bytes.
        return cap.toLong() * 1_048_576 * NATIVE_BUDGET_PERCENT / 100
    }

    /** True when a MemoryLimiter cap is expected for [tier] on [sdkInt]. */
    fun limiterExpected(tier: MemoryTier, sdkInt: Int): Boolean =
        nativeBudgetBytes(tier, sdkInt) != null

    /**
     * The tightened knobs for [tier], or the defaults when sizing is disabled or
     * the tier does not call for tightening.
     */
    fun sizing(tier: MemoryTier, sdkInt: Int, isLowRamDevice: Boolean, sizingEnabled: Boolean): MemorySizing {
        // Defaults are 8 MiB and 32 frames; the tight values halve the queue and quarter the lag
        // cap.
        val defaults = MemorySizing(8L * 1_048_576, DEFAULT_MAX_LAG_FRAMES, "defaults")
        if (!sizingEnabled) return defaults
        return when {
            // The 4 GB tier is tightened only when a limiter is expected, so older SDK levels keep
            // the defaults.
            tier == MemoryTier.TIER_4GB && limiterExpected(tier, sdkInt) ->
                MemorySizing(
                    TIGHT_SENDER_QUEUE_BYTES, TIGHT_MAX_LAG_FRAMES,
                    "limiter_4gb_not_visible_cap_1024mib",
                )
            // The below-limiter tier is tightened only on low-RAM devices.
            tier == MemoryTier.BELOW_LIMITER && isLowRamDevice ->
                MemorySizing(TIGHT_SENDER_QUEUE_BYTES, TIGHT_MAX_LAG_FRAMES, "below_3200_low_ram")
            else -> defaults
        }
    }

    /**
     * The lag override the harness actually applies: never above the tier's cap,
     * regardless of what the caller asked for.
     */
    fun boundedLagFrames(requested: Int, sizing: MemorySizing): Int =
        requested.coerceIn(0, sizing.maxLagFrames)

    /** Why a dead process died, as far as `ApplicationExitInfo` can say. */
    enum class ExitKind(val label: String) {
        /** The exit description names the MemoryLimiter directly. */
        MEMORY_LIMITER("memory_limiter"),
        /** `REASON_LOW_MEMORY`. */
        LOW_MEMORY("low_memory"),
        /** Anything else. Counted, not attributed. */
        OTHER("other"),
    }

    /**
     * Classifies a dead process from its exit-info reason code and description.
     * The description wins over the reason code.
     */
    fun classifyExit(reason: Int, description: String?): ExitKind = when {
        // Checked before the reason code, so a low-memory exit whose description names the limiter
        // counts as MEMORY_LIMITER. A null description falls through to the reason code.
        description?.contains("MemoryLimiter", ignoreCase = true) == true -> ExitKind.MEMORY_LIMITER
        reason == REASON_LOW_MEMORY -> ExitKind.LOW_MEMORY
        else -> ExitKind.OTHER
    }

    /** Builds the `BENCHMARK memory_tier: …` line. */
    fun logLine(
        totalMiB: Long,
        tier: MemoryTier,
        sdkInt: Int,
        isLowRamDevice: Boolean,
        memoryClassMiB: Int,
        sizing: MemorySizing,
        sizingEnabled: Boolean,
    ): String {
        // Truncates toward zero: 751,619,276 bytes logs as 716.
        val nativeBudgetMiB = nativeBudgetBytes(tier, sdkInt)?.div(1_048_576)
        return "BENCHMARK memory_tier: " +
            "totalMiB=$totalMiB | " +
            "tier=${tier.label} | " +
            "sdk=$sdkInt | " +
            "lowRam=$isLowRamDevice | " +
            "memoryClassMiB=$memoryClassMiB | " +
            "limiterExpected=${limiterExpected(tier, sdkInt)} | " +
            "notVisibleCapMiB=${tier.limiterNotVisibleMiB ?: "none"} | " +
            "nativeBudgetMiB=${nativeBudgetMiB ?: "none"} | " +
            "sizingEnabled=$sizingEnabled | " +
            "senderQueueBytes=${sizing.senderQueueBytes} | " +
            "maxLagFrames=${sizing.maxLagFrames} | " +
            "sizingReason=${sizing.reason}"
    }

    /**
     * Reads the device's visible RAM, or null when the service is unavailable
     * or the query fails.
     */
    fun readTotalMiB(context: Context): Long? {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            ?: return null
        val info = ActivityManager.MemoryInfo()
        // Any exception from the query becomes null rather than reaching the caller.
        return runCatching {
            manager.getMemoryInfo(info)
            // Bytes to whole MiB, truncated.
            info.totalMem / 1_048_576
        }.getOrNull()
    }
}
