package com.example.bluetoothtest

import android.content.Intent

/**
 * Rollback switches for the thermal and memory behaviors.
 *
 * Every setter only latches `true` in DEBUG builds.
 *
 * Launch/ADB overrides (DEBUG builds only):
 *   adb shell am start -n <component> \
 *     --ez test_thermal_forecast_legacy_10s false \
 *     --ez test_thermal_battery_fallback true \
 *     --ez test_memory_tier false \
 *     --ez test_native_simd_safe_mode false \
 *     --ez test_userspace32_tier false
 */
object ThermalSwitches {
    /** Selects the legacy 10 s sampler cadence in [samplerConfig]. */
    @Volatile var forecastLegacy10sCadence: Boolean = false
        set(value) { field = value && BuildConfig.DEBUG }

    @Volatile var batteryFallback: Boolean = false
        set(value) { field = value && BuildConfig.DEBUG }

    @Volatile var memoryTierSizing: Boolean = false
        set(value) { field = value && BuildConfig.DEBUG }

    @Volatile var simdSafeMode: Boolean = false
        set(value) { field = value && BuildConfig.DEBUG }

    @Volatile var userspace32Tier: Boolean = false
        set(value) { field = value && BuildConfig.DEBUG }

    fun applyLaunchExtras(intent: Intent) {
        // getBooleanExtra returns the default for a missing key, so launching without extras turns
        // every switch off.
        applyExtras { key, default -> intent.getBooleanExtra(key, default) }
    }

    /** Reads every switch from [boolExtra], defaulting to false. */
    fun applyExtras(boolExtra: (key: String, default: Boolean) -> Boolean) {
        // Each key is read on every call, so a key absent from this call clears its switch instead
        // of keeping the earlier value.
        forecastLegacy10sCadence = boolExtra("test_thermal_forecast_legacy_10s", false)
        batteryFallback = boolExtra("test_thermal_battery_fallback", false)
        memoryTierSizing = boolExtra("test_memory_tier", false)
        simdSafeMode = boolExtra("test_native_simd_safe_mode", false)
        userspace32Tier = boolExtra("test_userspace32_tier", false)
    }

    /**
     * The legacy cadence passes Int.MAX_VALUE for both window counts. With the switch off, the
     * sampler's default Config is used.
     */
    fun samplerConfig(): ThermalHeadroomSampler.Config =
        if (forecastLegacy10sCadence) ThermalHeadroomSampler.Config(
            10_000L, 0L, 10_000L,
            unsupportedNanStreak = Int.MAX_VALUE, noSkinThresholdsNanStreak = Int.MAX_VALUE,
        ) else ThermalHeadroomSampler.Config()

    /**
     * Puts the current MemoryThermalPolicy forecast flag beside the five switches on one line, so
     * each benchmark log shows which paths were active.
     */
    fun benchmarkLine(): String =
        "BENCHMARK thermal_switches: forecast=${MemoryThermalPolicy.headroomForecast} " +
            "| forecastLegacy10s=$forecastLegacy10sCadence | batteryFallback=$batteryFallback " +
            "| memoryTierSizing=$memoryTierSizing | simdSafeMode=$simdSafeMode " +
            "| userspace32Tier=$userspace32Tier"
}
