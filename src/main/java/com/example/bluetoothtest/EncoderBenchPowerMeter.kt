/*
 * Collects power samples, each with the time window and frame count it covers, and reduces them to
 * one PowerSummary. add clamps negative windows to zero and stores entries in order. summary
 * computes energy, mean power and energy per frame from valid samples only, and reports reason,
 * sign, units, voltage and temperatures from all entries.
 */
package com.example.bluetoothtest

internal class EncoderBenchPowerMeter {

    private val entries = mutableListOf<Entry>()

    fun add(sample: PowerSample, windowMs: Long, frames: Int) {
        // A negative window becomes 0, so it adds no energy and no time to the mean.
        entries += Entry(sample = sample, windowMs = windowMs.coerceAtLeast(0L), frames = frames)
    }

    fun summary(): PowerSummary {
        val validEntries = entries.filter { it.sample.valid && it.sample.powerMw != null }
        val energyMj = if (validEntries.isEmpty()) {
            null
        } else {
            // mW times ms gives µJ, so dividing by 1000 gives mJ; for example, 500 mW over 2000 ms
            // gives 1000 mJ.
            validEntries.sumOf { entry ->
                entry.sample.powerMw!! * entry.windowMs / 1_000.0
            }
        }
        val validWindowMs = validEntries.sumOf { it.windowMs }
        val validFrames = validEntries.sumOf { it.frames }
        val invalidReason = listOf(
            "plugged",
            "plugged_unknown",
            "current_unknown",
            "voltage_unknown"
        )
        // The non-ok reason with the lowest position in invalidReason is reported, so plugged
        // outranks voltage_unknown. If every reason is ok the result is ok, and with no entries it
        // is no_samples.
        val reason = entries.map { it.sample.reason }
            .filter { it != "ok" }
            .minByOrNull { invalidReason.indexOf(it) }
            ?: if (entries.isEmpty()) "no_samples" else "ok"
        val temperatures = entries.mapNotNull { it.sample.temperatureC }
        return PowerSummary(
            samples = entries.size,
            validSamples = validEntries.size,
            pluggedSamples = entries.count { it.sample.reason == "plugged" },
            meanMw = energyMj?.let { if (validWindowMs > 0) it / (validWindowMs / 1_000.0) else null },
            p95Mw = EncoderBenchMeter.percentile(validEntries.map { it.sample.powerMw!! }, 0.95),
            energyMj = energyMj,
            mjPerFrame = energyMj?.let { if (validFrames > 0) it / validFrames else null },
            powerValid = entries.isNotEmpty() && validEntries.size == entries.size,
            reason = reason,
            sign = summaryAgreed(entries.map { it.sample.sign.token }),
            units = summaryAgreed(entries.map { it.sample.currentNowUnits }),
            voltageMeanMv = entries.mapNotNull { it.sample.voltageMv }.takeIf { it.isNotEmpty() }?.average(),
            tempStartC = temperatures.firstOrNull(),
            tempEndC = temperatures.lastOrNull(),
            tempMaxC = temperatures.maxOrNull()
        )
    }

    /**
     * Ignores unknown values and returns the single remaining value, unknown if none remain, or
     * mixed if entries disagree.
     */
    private fun summaryAgreed(values: List<String>): String {
        val known = values.filter { it != "unknown" }.toSet()
        return when (known.size) {
            0 -> "unknown"
            1 -> known.single()
            else -> "mixed"
        }
    }

    private class Entry(
        val sample: PowerSample,
        val windowMs: Long,
        val frames: Int
    )
}
