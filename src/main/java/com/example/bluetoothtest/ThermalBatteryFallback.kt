package com.example.bluetoothtest

import java.util.Locale

/**
 * Battery temperature as a derived thermal source, used when the device has
 * no thermal skin thresholds. It can only raise the reported status.
 */
object ThermalBatteryFallback {

    /** Battery temperature band edges in °C. */
    const val LIGHT_C = 40.0f
    /**
     * Edges are inclusive: 42.9 gives 1, 43.0 gives 2 and 46.0 gives 3.
     */
    const val MODERATE_C = 43.0f
    const val SEVERE_C = 46.0f

    /** Thermal status `0..3` derived from battery temperature; unknown or non-finite reads as `0`. */
    fun statusFromBatteryTemperature(temperatureC: Float?): Int =
        when {
            // NaN or infinity reads as 0, so a broken sensor can never raise the status.
            temperatureC == null || !temperatureC.isFinite() -> 0
            temperatureC >= SEVERE_C -> 3
            temperatureC >= MODERATE_C -> 2
            temperatureC >= LIGHT_C -> 1
            else -> 0
        }

    /** Tenths of a °C to °C; `Int.MIN_VALUE` means no reading. */
    fun celsiusFromTenths(tenths: Int): Float? =
        if (tenths == Int.MIN_VALUE) null else tenths / 10f

    /** Which reading steers the ladder this cycle. */
    enum class Source(val label: String) {
        /**
         * Labels are written to the benchmark line; HEADROOM_FINE prints as "headroom_ok".
         */
        PLATFORM_STATUS("platform_status"),
        FALLBACK_OFF("fallback_off"),
        HEADROOM_FINE("headroom_ok"),
        BATTERY_TEMPERATURE("battery_temperature"),
    }

    /**
     * Never returns PLATFORM_STATUS. An off switch wins even when skin thresholds are missing.
     */
    fun source(switchOn: Boolean, noSkinThresholds: Boolean): Source =
        when {
            !switchOn -> Source.FALLBACK_OFF
            noSkinThresholds -> Source.BATTERY_TEMPERATURE
            else -> Source.HEADROOM_FINE
        }

    /**
     * Status the ladder steers on. Battery temperature only raises the
     * reported status, and only when it is the source.
     */
    fun effectiveStatus(
        reported: Int,
        batteryTemperatureC: Float?,
        switchOn: Boolean,
        noSkinThresholds: Boolean,
    ): Int {
        if (source(switchOn, noSkinThresholds) != Source.BATTERY_TEMPERATURE) return reported
        // maxOf never lowers the status: a reported 1 with a battery at 44.0 gives 2, and a
        // reported 3 with a battery at 41.0 stays 3.
        return maxOf(reported, statusFromBatteryTemperature(batteryTemperatureC))
    }

    /** The platform reports nothing while the battery reads Moderate or worse. */
    fun statusLooksSilent(reported: Int, batteryTemperatureC: Float?): Boolean =
        reported <= 0 && statusFromBatteryTemperature(batteryTemperatureC) >= 2

    /** The machine-readable `thermal_fallback:` benchmark line. */
    fun benchmarkLine(
        reported: Int,
        batteryTemperatureC: Float?,
        switchOn: Boolean,
        sampler: ThermalHeadroomSampler?,
    ): String {
        // A null sampler counts as having skin thresholds, so the source is never
        // battery_temperature then.
        val source = source(switchOn, sampler?.noSkinThresholds == true).label
        val reportedName = MemoryThermalPolicy.statusName(reported)
        // Locale.US keeps the decimal point a dot whatever the device locale is.
        val battery = if (batteryTemperatureC != null && batteryTemperatureC.isFinite()) {
            "%.1f".format(Locale.US, batteryTemperatureC)
        } else {
            "na"
        }
        val derived = MemoryThermalPolicy.statusName(statusFromBatteryTemperature(batteryTemperatureC))
        val silent = statusLooksSilent(reported, batteryTemperatureC)
        // Without a sampler both counters are reported as 0.
        val samples = sampler?.calls ?: 0
        val nan = sampler?.nanReadings ?: 0
        return "BENCHMARK thermal_fallback: source=$source | reported=$reportedName" +
            " | batteryC=$battery | batteryStatus=$derived | statusSilent=$silent" +
            " | samplerCalls=$samples | samplerNan=$nan"
    }
}
