package com.example.bluetoothtest

import java.util.Locale
import kotlin.math.abs

object BenchPower {
    const val UNKNOWN = "unknown"
    const val STATUS_CHARGING = 2
    const val STATUS_DISCHARGING = 3
    const val STATUS_NOT_CHARGING = 4
    const val STATUS_FULL = 5

    /** Raw magnitudes at or above this are taken as microamps; below it, as milliamps. */
    const val MICRO_AMP_FLOOR = 10_000L

    /** Plausible main-battery voltage range; outside it the voltage is dropped. */
    const val VOLTAGE_MIN_MV = 2_000
    const val VOLTAGE_MAX_MV = 6_000

    /** |raw| normalized to ma: returns (magnitudeMa, units). Null for sentinels. */
    fun magnitudeMa(raw: Long?): Pair<Double, String>? {
        // Zero and Long.MIN_VALUE count as no reading. MIN_VALUE must also be excluded because
        // abs(Long.MIN_VALUE) overflows back to a negative value.
        if (raw == null || raw == 0L || raw == Long.MIN_VALUE) return null
        val a = abs(raw)
        // Example: raw -350000 gives (350.0, "ua") and raw 850 gives (850.0, "ma"). Any magnitude
        // below the floor is taken as milliamps, whatever unit the device used.
        return if (a >= MICRO_AMP_FLOOR) Pair(a / 1000.0, "ua") else Pair(a.toDouble(), "ma")
    }

    /**
     * Infer this device's CURRENT_NOW sign convention from unambiguous
     * observations: unplugged readings (or discharging ones with an unknown
     * plug state) drain the battery, so AOSP reports them negative; plugged
     * and charging readings are positive under AOSP. Anything else is UNKNOWN.
     */
    fun detectSign(raw: Long?, pluggedMask: Int?, status: Int?): CurrentSign {
        if (raw == null || raw == 0L || raw == Long.MIN_VALUE) return CurrentSign.UNKNOWN
        // A reading counts as discharging when the device is unplugged, or when the plug state is
        // unknown and the status says discharging.
        val discharging = (pluggedMask == 0) || (pluggedMask == null && status == STATUS_DISCHARGING)
        val charging = pluggedMask != null && pluggedMask != 0 && status == STATUS_CHARGING
        return when {
            // An unplugged reading whose status is charging is contradictory. It skips this
            // branch, fails the charging test because the mask is 0, and ends as UNKNOWN.
            discharging && status != STATUS_CHARGING -> if (raw < 0) CurrentSign.AOSP else CurrentSign.INVERTED
            // Charging requires a known nonzero plug mask together with charging status. Full or
            // not_charging while plugged stays UNKNOWN.
            charging -> if (raw > 0) CurrentSign.AOSP else CurrentSign.INVERTED
            else -> CurrentSign.UNKNOWN
        }
    }

    fun pluggedToken(mask: Int?): String = when {
        mask == null -> UNKNOWN
        mask == 0 -> "none"
        else -> buildList {
            // BatteryManager plug bits: AC, USB, wireless, dock.
            if (mask and 1 != 0) add("ac")
            if (mask and 2 != 0) add("usb")
            if (mask and 4 != 0) add("wireless")
            if (mask and 8 != 0) add("dock")
            // Only unrecognised bits are set, so the raw mask is kept. Example: 16 gives "mask16",
            // while 3 gives "ac+usb".
            if (isEmpty()) add("mask$mask")
        }.joinToString("+")
    }

    fun statusToken(status: Int?): String = when (status) {
        null -> UNKNOWN
        STATUS_CHARGING -> "charging"
        STATUS_DISCHARGING -> "discharging"
        STATUS_FULL -> "full"
        STATUS_NOT_CHARGING -> "not_charging"
        1 -> "unknown_status"
        else -> "status$status"
    }

    /** Classify one battery reading into a power sample (pure; no Android). */
    fun sample(reading: BatteryReading): PowerSample {
        val now = magnitudeMa(reading.currentNowRaw)
        val avg = magnitudeMa(reading.currentAverageRaw)
        val sign = detectSign(reading.currentNowRaw, reading.pluggedMask, reading.status)
        // Cross-calibrate the sibling channel from the same two observations.
        val avgSign = if (sign != CurrentSign.UNKNOWN) sign else
            detectSign(reading.currentAverageRaw, reading.pluggedMask, reading.status)
        val nowSigned = signed(reading.currentNowRaw, now, sign)
        val avgSigned = signed(reading.currentAverageRaw, avg, avgSign)
        val voltage = reading.voltageMv?.takeIf { it in VOLTAGE_MIN_MV..VOLTAGE_MAX_MV }
        // Power ignores the sign. Example: -500 mA at 4000 mV gives 2000 mW.
        val powerMw = if (nowSigned != null && voltage != null) abs(nowSigned) * voltage / 1000.0 else null
        // The order matters. Any plugged or unknown-plug sample is invalid even when current and
        // voltage are known. The average channel never affects validity.
        val reason = when {
            reading.pluggedMask == null -> "plugged_unknown"
            reading.pluggedMask != 0 -> "plugged"
            nowSigned == null -> "current_unknown"
            voltage == null -> "voltage_unknown"
            else -> "ok"
        }
        return PowerSample(
            currentNowRaw = reading.currentNowRaw,
            currentAverageRaw = reading.currentAverageRaw,
            currentNowMa = nowSigned,
            currentAverageMa = avgSigned,
            currentNowUnits = now?.second ?: UNKNOWN,
            currentAverageUnits = avg?.second ?: UNKNOWN,
            sign = sign,
            voltageMv = voltage,
            powerMw = powerMw,
            plugged = pluggedToken(reading.pluggedMask),
            status = statusToken(reading.status),
            temperatureC = reading.temperatureTenthsC?.let { it / 10.0 },
            valid = reason == "ok",
            reason = reason
        )
    }

    private fun signed(raw: Long?, ma: Pair<Double, String>?, convention: CurrentSign): Double? {
        if (raw == null || ma == null) return null
        // The raw sign is kept and then flipped only for INVERTED. AOSP and UNKNOWN leave it as
        // reported.
        val magnitude = if (raw < 0) -ma.first else ma.first
        return if (convention == CurrentSign.INVERTED) -magnitude else magnitude
    }

    // ---- log fields --------------------------------------------------

    private fun Double?.fixed(digits: Int): String =
        if (this == null) UNKNOWN else String.format(Locale.US, "%.${digits}f", this)

    /**
     * Null fields print as "unknown". Locale.US keeps '.' as the decimal separator on every device
     * locale.
     */
    fun sampleField(sample: PowerSample): String = EncoderBenchSpec.bracket(listOf(
        "current_now_raw" to (sample.currentNowRaw?.toString() ?: UNKNOWN),
        "current_now_ma" to sample.currentNowMa.fixed(1),
        "current_now_units" to sample.currentNowUnits,
        "current_avg_raw" to (sample.currentAverageRaw?.toString() ?: UNKNOWN),
        "current_avg_ma" to sample.currentAverageMa.fixed(1),
        "current_avg_units" to sample.currentAverageUnits,
        "sign" to sample.sign.token,
        "voltage_mv" to (sample.voltageMv?.toString() ?: UNKNOWN),
        "power_mw" to sample.powerMw.fixed(0),
        "plugged" to sample.plugged,
        "status" to sample.status,
        "temp_c" to sample.temperatureC.fixed(1),
        "power_valid" to sample.valid.toString(),
        "power_reason" to sample.reason))

    fun summaryField(summary: PowerSummary): String = EncoderBenchSpec.bracket(listOf(
        "power_valid" to summary.powerValid.toString(),
        "power_reason" to summary.reason,
        "samples" to summary.samples.toString(),
        "valid_samples" to summary.validSamples.toString(),
        "plugged_samples" to summary.pluggedSamples.toString(),
        "power_mw_mean" to summary.meanMw.fixed(0),
        "power_mw_p95" to summary.p95Mw.fixed(0),
        "energy_mj" to summary.energyMj.fixed(0),
        "mj_per_frame" to summary.mjPerFrame.fixed(2),
        "sign" to summary.sign,
        "current_now_units" to summary.units,
        "voltage_mv_mean" to summary.voltageMeanMv.fixed(0),
        "temp_c_start" to summary.tempStartC.fixed(1),
        "temp_c_end" to summary.tempEndC.fixed(1),
        "temp_c_max" to summary.tempMaxC.fixed(1)))
}
