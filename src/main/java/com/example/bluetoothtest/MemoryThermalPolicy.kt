package com.example.bluetoothtest

import android.app.ActivityManager
import android.content.ComponentCallbacks2
import android.content.Context
import android.os.Build
import java.util.Locale

/**
 * Memory-pressure and thermal policy for sender stability. Memory actions trim in-process caches and
 * release idle discovery state. The switches honor the resolved device policy active set so the family
 * policy can disable any single behavior.
 */
object MemoryThermalPolicy {

    /** Memory and thermal family policy entries. */
    val entries: List<DevicePolicyEntry>
        get() = MemoryThermalEntries.entries + ThermalFamilyEntries.entries

    /** Action taken for an onTrimMemory level. */
    enum class TrimAction(val label: String) {
        NONE("none"),
        DROP_REBUILDABLE("drop_rebuildable_caches"),
        RELEASE_IDLE_DISCOVERY("release_idle_discovery_state");
    }

    /** Maps a thermal headroom forecast to a thermal status level; NaN maps to NONE. */
    fun statusFromHeadroom(headroom: Float): Int = when {
        // NaN fails every comparison and would reach else anyway. This keeps that case explicit.
        headroom.isNaN() -> 0
        // Example: 1.2 gives SEVERE, 1.0 gives MODERATE, 0.9 gives LIGHT, and 0.85 gives NONE.
        headroom > 1f -> 3
        headroom > 0.95f -> 2
        headroom > 0.85f -> 1
        else -> 0
    }

    // -- Runtime switches -----------------------------------------------------------------------
    // Both switches can only be turned on in debug builds.

    /** When true, the native CPU-used floor is applied from MODERATE upwards. */
    @Volatile
    var speedFloor: Boolean = false
        set(value) {
            // In release builds, assigning true stores false, so reads and the benchmark line show
            // the effective state.
            field = value && BuildConfig.DEBUG
        }

    /** When true, the thermal headroom forecast may raise the effective status. */
    @Volatile
    var headroomForecast: Boolean = false
        set(value) {
            // Same debug-only gate as speedFloor.
            field = value && BuildConfig.DEBUG
        }

    const val CALL_CONTROL_QUEUE_CAPACITY: Int = 256

    const val RELAY_CONTROL_QUEUE_CAPACITY: Int = 1024

    /**
     * 8 MiB (8 × 1024 × 1024).
     */
    const val DEFAULT_SENDER_QUEUE_BYTES: Long = 8_388_608L

    /**
     * 4 MiB, half of the default.
     */
    const val LOW_RAM_SENDER_QUEUE_BYTES: Long = 4_194_304L

    /**
     * Lower than the floor of 10 used from SEVERE upwards.
     */
    const val MODERATE_SPEED_FLOOR: Int = 8

    /** Raises the reported status to the forecast status when the forecast is enabled; never lowers it. */
    fun effectiveStatus(reported: Int, forecastHeadroom: Float?, forecastEnabled: Boolean): Int =
        if (!forecastEnabled || forecastHeadroom == null) reported else maxOf(reported, statusFromHeadroom(forecastHeadroom))

    /** Native speed floor: 10 at SEVERE and above, [MODERATE_SPEED_FLOOR] at MODERATE, otherwise 0. */
    fun nativeSpeedFloor(status: Int, reductionEnabled: Boolean, speedFloorEnabled: Boolean): Int =
        when {
            // Either switch off gives no floor, whatever the status.
            !reductionEnabled || !speedFloorEnabled -> 0
            // SEVERE through SHUTDOWN all share the same floor.
            status >= 3 -> 10
            status >= 2 -> MODERATE_SPEED_FLOOR
            else -> 0
        }

    /** Label for a thermal status level. */
    fun statusName(status: Int): String = when {
        status >= 6 -> "SHUTDOWN"
        status >= 5 -> "EMERGENCY"
        status >= 4 -> "CRITICAL"
        status >= 3 -> "SEVERE"
        status >= 2 -> "MODERATE"
        status >= 1 -> "LIGHT"
        else -> "NONE"
    }

    fun thermalAction(effective: Int, reductionEnabled: Boolean, speedFloorValue: Int): String = when {
        // Blocking is checked first, so stop_streaming wins even when reduction is disabled.
        ThermalGuardPolicy.shouldBlockStreaming(effective) -> "stop_streaming"
        // At MODERATE and above, this reports that reduction is off instead of a plain none.
        effective >= 2 && !reductionEnabled -> "none_reduction_disabled"
        // The CPU floor suffix is added only for a positive floor, e.g. "_cpu_used_floor_8" at
        // MODERATE.
        ThermalGuardPolicy.shouldReduceWorkload(effective, reductionEnabled) ->
            "limit_workload_${ThermalGuardPolicy.workloadPercent(effective, reductionEnabled)}pct" +
                if (speedFloorValue > 0) "_cpu_used_floor_$speedFloorValue" else ""
        else -> "none"
    }

    /**
     * Formats the `BENCHMARK thermal: ...` line. A missing or non-finite forecast prints as `na`;
     * `effective` is the status that drives the workload response.
     */
    fun benchmarkLine(
        reported: Int,
        forecast: Float?,
        effective: Int,
        reductionEnabled: Boolean,
        speedFloorValue: Int,
        source: String
    ): String = "BENCHMARK thermal: " +
        "status=${statusName(reported)} | " +
        "forecastHeadroom=${forecast?.takeIf { it.isFinite() }?.let { "%.2f".format(Locale.US, it) } ?: "na"} | " +
        "effective=${statusName(effective)} | " +
        "action=${thermalAction(effective, reductionEnabled, speedFloorValue)} | " +
        "thermalReduction=$reductionEnabled | " +
        "forecastEnabled=$headroomForecast | " +
        "speedFloorEnabled=$speedFloor | " +
        "source=$source"

    /** Sender queue byte limit chosen by [configureForDevice]. */
    @Volatile
    var senderQueueBytes: Long = DEFAULT_SENDER_QUEUE_BYTES
        /**
         * Written only by configureForDevice.
         */
        private set

    /**
     * Sizes the sender queue for one device. The low-RAM limit applies only when the OS reports a low-RAM
     * device and the active set includes [SenderQueueByteLimit]; the tier sizing can only lower the
     * result further. A null [totalMiB] leaves the default sizing.
     */
    fun configureForDevice(
        isLowRamDevice: Boolean,
        policy: ResolvedDevicePolicy = DeviceFamilyPolicy.current(),
        totalMiB: Long? = null,
        sdkInt: Int = Build.VERSION.SDK_INT,
        sizingSwitch: Boolean = ThermalSwitches.memoryTierSizing
    ) {
        // Only family-wide entries (null component) count. Component-scoped entries never trigger
        // the low-RAM limit.
        val lowRamBytes = if (isLowRamDevice &&
            policy.active.filter { it.component == null }
                .flatMap { it.effects }
                .filterIsInstance<SenderQueueByteLimit>()
                .isNotEmpty()
        ) {
            LOW_RAM_SENDER_QUEUE_BYTES
        } else {
            DEFAULT_SENDER_QUEUE_BYTES
        }
        val tier = totalMiB?.let { MemoryTier.fromTotalMiB(it) }
        // Overwritten on every call, so a call without a memory total clears a tier detected
        // earlier.
        memoryTier = tier
        val sizing = tier?.let {
            // Sizing is allowed only when the switch is on and the family policy has not disabled
            // "memory-tier-sizing".
            MemoryTierPolicy.sizing(
                tier = it,
                sdkInt = sdkInt,
                isLowRamDevice = isLowRamDevice,
                sizingEnabled = sizingSwitch && "memory-tier-sizing" !in policy.disabled
            )
        } ?: MemorySizing(
            senderQueueBytes = DEFAULT_SENDER_QUEUE_BYTES,
            maxLagFrames = 32,
            reason = "defaults"
        )
        memorySizing = sizing
        // The tier sizing can only lower the limit. For example, with low RAM and the effect
        // active (4 MiB), a 6 MiB tier gives 4 MiB, while a 2 MiB tier gives 2 MiB.
        senderQueueBytes = minOf(lowRamBytes, sizing.senderQueueBytes)
    }

    /** Latest detected tier; null until a device is configured with a known memory total. */
    @Volatile
    var memoryTier: MemoryTier? = null
        private set

    /** Sizing from the most recent [configureForDevice]. */
    @Volatile
    var memorySizing: MemorySizing = MemorySizing(
        senderQueueBytes = DEFAULT_SENDER_QUEUE_BYTES,
        maxLagFrames = 32,
        reason = "defaults"
    )
        /**
         * Starts with the same defaults configureForDevice falls back to when the memory total is
         * unknown.
         */
        private set

    /**
     * Reads the low-RAM flag and the memory total, applies [configureForDevice], and returns the
     * `BENCHMARK memory_tier:` line. Configuration always happens; only the line is gated by
     * [MemoryTierLogging], and null is returned when that effect is not active.
     */
    fun configureFromSystem(
        context: Context,
        policy: ResolvedDevicePolicy = DeviceFamilyPolicy.current()
    ): String? {
        // A missing service gives lowRam=false here and heapMiB=0 below.
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        val lowRam = activityManager?.isLowRamDevice == true
        val totalMiB = MemoryTierPolicy.readTotalMiB(context)
        // Configuration runs before the logging gate, so sizing applies even when no line is
        // returned.
        configureForDevice(lowRam, policy, totalMiB = totalMiB)
        if (!tierLoggingActive(policy)) return null
        // A null tier prints totalMiB=unknown instead of a tier line.
        val tier = memoryTier
            ?: return "BENCHMARK memory_tier: totalMiB=unknown | lowRam=$lowRam | " +
                "senderQueueBytes=$senderQueueBytes"
        // tuningKill repeats the same condition passed as allow in configureForDevice.
        return MemoryTierPolicy.logLine(
            totalMiB = totalMiB ?: 0L,
            tier = tier,
            sdkInt = Build.VERSION.SDK_INT,
            isLowRamDevice = lowRam,
            memoryClassMiB = activityManager?.memoryClass ?: 0,
            sizing = memorySizing,
            sizingEnabled = ThermalSwitches.memoryTierSizing &&
                "memory-tier-sizing" !in policy.disabled
        )
    }

    /** True when the resolved active set enables the memory-tier line for a device. */
    fun tierLoggingActive(policy: ResolvedDevicePolicy = DeviceFamilyPolicy.current()): Boolean =
        policy.active.filter { it.component == null }
            .flatMap { it.effects }
            .filterIsInstance<MemoryTierLogging>()
            .isNotEmpty()

    /**
     * Whether the headroom sampler must run at all: only when thermal reduction is on and either the
     * forecast or the battery fallback is enabled.
     */
    fun headroomSamplerNeeded(thermalReductionOn: Boolean): Boolean =
        thermalReductionOn && (headroomForecast || ThermalSwitches.batteryFallback)

    /** Whether a device's resolved active set enables the workload ladder. */
    fun ladderActive(policy: ResolvedDevicePolicy = DeviceFamilyPolicy.current()): Boolean =
        policy.active.filter { it.component == null }
            .flatMap { it.effects }
            .filterIsInstance<ThermalWorkloadLadder>()
            .isNotEmpty()

    /**
     * Same family-wide filter as ladderActive, matching TrimMemoryRelease.
     */
    fun trimReleaseActive(policy: ResolvedDevicePolicy = DeviceFamilyPolicy.current()): Boolean =
        policy.active.filter { it.component == null }
            .flatMap { it.effects }
            .filterIsInstance<TrimMemoryRelease>()
            .isNotEmpty()

    /** Unbounded when the family set does not enable BoundedControlQueues. */
    fun controlQueueCapacity(
        requested: Int,
        policy: ResolvedDevicePolicy = DeviceFamilyPolicy.current()
    ): Int = if (
        policy.active.filter { it.component == null }
            .flatMap { it.effects }
            .filterIsInstance<BoundedControlQueues>()
            .isNotEmpty()
    ) requested else Int.MAX_VALUE

    /** Maps a [ComponentCallbacks2.onTrimMemory] level to the action to take. */
    fun trimAction(level: Int): TrimAction = when {
        // Checks run from the highest level down. BACKGROUND and above release discovery state,
        // UI_HIDDEN up to BACKGROUND does nothing, RUNNING_LOW and RUNNING_CRITICAL drop caches,
        // and RUNNING_MODERATE falls to none.
        level >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND -> TrimAction.RELEASE_IDLE_DISCOVERY
        level >= ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN -> TrimAction.NONE
        level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW -> TrimAction.DROP_REBUILDABLE
        else -> TrimAction.NONE
    }

    /** Formats the `BENCHMARK memory: ...` line. */
    fun trimLine(
        level: Int,
        action: TrimAction,
        streamActive: Boolean,
        releasedEntries: Int
    ): String = "BENCHMARK memory: " +
        "trimLevel=$level | " +
        "action=${action.label} | " +
        "streamActive=$streamActive | " +
        "releasedEntries=$releasedEntries | " +
        "senderQueueBytes=$senderQueueBytes"
}
