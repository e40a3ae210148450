/*
 * Formats the one-line `BENCHMARK encoder_bench:` records from a meter window, requested and
 * effective settings, drop count, thermal state and optional power data. Both `sample` and
 * `summary` build their shared fields through `core`, then append their own trailing fields, so
 * every line keeps the same leading field order.
 */
package com.example.bluetoothtest

import java.util.Locale

/**
 * Builds the `BENCHMARK encoder_bench: ...` output lines. Pure JVM.
 */
object EncoderBenchLines {
    private const val PREFIX = "BENCHMARK encoder_bench: "

    /**
     * Uses Locale.US so the decimal separator is always '.', for example 12.34 gives "12.3"; null
     * gives "n/a".
     */
    private fun ms(value: Double?): String =
        value?.let { String.format(Locale.US, "%.1f", it) } ?: "n/a"

    private fun core(
        event: String,
        codec: String,
        requested: List<Pair<String, String>>,
        effective: List<Pair<String, String>>,
        window: EncoderBenchMeter.Window?,
        dropped: Long,
        thermal: String,
        power: String?,
    ): String {
        // Only `summary` can pass a null window; then rates and latencies read "n/a" and keyframes
        // reads 0.
        val fpsOut = window?.let { String.format(Locale.US, "%.2f", it.fpsOut) } ?: "n/a"
        val kbps = window?.let { String.format(Locale.US, "%.1f", it.kbpsOut) } ?: "n/a"
        val p50 = ms(window?.latencyP50Ms)
        val p95 = ms(window?.latencyP95Ms)
        val keyframes = window?.keyFrames ?: 0
        // Without power data the key is left out entirely rather than printed as "n/a".
        val powerPart = if (power != null) " | power=$power" else ""
        return "$PREFIX" +
            "event=$event | codec=$codec" +
            " | requested=${EncoderBenchSpec.bracket(requested)}" +
            " | effective=${EncoderBenchSpec.bracket(effective)}" +
            " | fps_out=$fpsOut | kbps_out=$kbps" +
            " | enc_latency_ms_p50/p95=$p50/$p95" +
            " | keyframes=$keyframes" +
            " | dropped=$dropped" +
            " | thermal=$thermal" +
            powerPart
    }

    /** A sample line. */
    fun sample(
        second: Int,
        codec: String,
        requested: List<Pair<String, String>>,
        effective: List<Pair<String, String>>,
        window: EncoderBenchMeter.Window,
        dropped: Long,
        thermal: String,
        power: PowerSample? = null,
    ): String {
        // The power reading is turned into its field text by BenchPower before reaching `core`.
        val powerField = power?.let(BenchPower::sampleField)
        return core("sample", codec, requested, effective, window, dropped, thermal, powerField) +
            " | t_s=$second"
    }

    /** The summary line. */
    fun summary(
        result: String,
        reason: String?,
        codec: String,
        requested: List<Pair<String, String>>,
        effective: List<Pair<String, String>>,
        window: EncoderBenchMeter.Window?,
        dropped: Long,
        thermal: String,
        runSeconds: Double,
        bleViolations: Int,
        power: PowerSummary? = null,
    ): String {
        val powerField = power?.let(BenchPower::summaryField)
        val base = core("summary", codec, requested, effective, window, dropped, thermal, powerField)
        // The summary fields follow the shared ones; a null reason prints "none", and run_s has
        // one decimal, so 61.04 gives "61.0".
        return base +
            " | result=$result | reason=${reason ?: "none"}" +
            " | frames=${window?.frames ?: 0}" +
            " | run_s=${String.format(Locale.US, "%.1f", runSeconds)}" +
            " | ble_violations=$bleViolations"
    }
}
