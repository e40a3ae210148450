/*
 * Turns an injected headroom reader and clock into throttled samples and periodic decisions; the
 * caller must call tick repeatedly. Each call passes the rate limit, runs the one-time threshold
 * check, restarts the window after a long gap, reads a value, updates counters and NaN streaks,
 * and then decides whether a decision is due. The private timestamps carry this state between
 * calls. reset clears the timestamps, so the next permitted tick starts a new window.
 */
package com.example.bluetoothtest

import android.os.Build
import android.os.PowerManager
import java.util.Locale

/**
 * Policy and budget state for forecast-based thermal decisions. It samples at a short cadence,
 * but reports decisions only on a longer decision window.
 */
class ThermalHeadroomSampler(
    private val readHeadroom: (forecastSeconds: Int) -> Float,
    private val nowMs: () -> Long,
    val config: Config = Config(),
    private val thresholdsEmpty: () -> Boolean? = { null },
) {
    data class Config(
        val sampleIntervalMs: Long = DEFAULT_SAMPLE_INTERVAL_MS,
        val warmupMs: Long = DEFAULT_WARMUP_MS,
        val decisionIntervalMs: Long = DEFAULT_DECISION_INTERVAL_MS,
        val inactivityResetMs: Long = SERVER_INACTIVITY_THRESHOLD_MS,
        val forecastSeconds: Int = FORECAST_SECONDS,
        val unsupportedNanStreak: Int = 2,
        val noSkinThresholdsNanStreak: Int = 3,
    ) {
        /**
         * Clamps the sampling rate from below, so sampleIntervalMs = 100 yields 500.
         */
        val effectiveSampleIntervalMs: Long get() = maxOf(sampleIntervalMs, MIN_CALL_INTERVAL_MS)
    }

    data class TickResult(
        val called: Boolean,
        val decisionDue: Boolean,
        val decisionHeadroom: Float?,
    )

    private var lastCallMs: Long? = null
    private var lastDecisionMs: Long? = null
    private var windowStartMs: Long = 0L
    private var thresholdsChecked = false

    var calls = 0
        private set
    var finiteReadings = 0
        private set
    var nanReadings = 0
        private set
    var warmupDiscarded = 0
        private set
    var consecutiveNan = 0
        private set
    var noSkinThresholds = false
        private set
    var latestHeadroom: Float? = null
        private set

    val forecastUnsupported: Boolean get() = consecutiveNan >= config.unsupportedNanStreak
    val stopped: Boolean get() = noSkinThresholds

    fun reset() {
        calls = 0
        finiteReadings = 0
        nanReadings = 0
        warmupDiscarded = 0
        consecutiveNan = 0
        noSkinThresholds = false
        latestHeadroom = null
        lastCallMs = null
        lastDecisionMs = null
        thresholdsChecked = false
    }

    fun tick(): TickResult {
        if (noSkinThresholds) return TickResult(called = false, decisionDue = false, decisionHeadroom = null)
        val now = nowMs()
        val previousCall = lastCallMs
        // With a previous call at 1000, now at 1400 and the default 2000 interval, the call is
        // skipped and nothing changes.
        if (previousCall != null && now - previousCall < config.effectiveSampleIntervalMs) {
            return TickResult(called = false, decisionDue = false, decisionHeadroom = null)
        }

        // Runs once, on the first tick that passes the rate limit. A throwing or null check does
        // not count as empty; only an explicit true stops the sampler, and that tick reports a due
        // decision with no headroom.
        if (!thresholdsChecked) {
            thresholdsChecked = true
            if (runCatching { thresholdsEmpty() }.getOrNull() == true) {
                noSkinThresholds = true
                return TickResult(called = false, decisionDue = true, decisionHeadroom = null)
            }
        }

        // After a last call at 0, a tick at 12000 exceeds the 10000 gap, so the window starts at
        // 12000 and, with the default 3000 warmup, finite readings before 15000 are withheld.
        if (previousCall == null || now - previousCall > config.inactivityResetMs) {
            windowStartMs = now
            latestHeadroom = null
        }

        val value = readHeadroom(config.forecastSeconds)
        // Always false at this point because of the early return above, so justStopped becomes
        // true only when the NaN streak sets the flag on this call.
        val previousNoSkin = noSkinThresholds
        lastCallMs = now
        calls++
        if (value.isNaN()) {
            nanReadings++
            consecutiveNan++
            latestHeadroom = null
            // With the defaults, a second NaN in a row marks the forecast unsupported and a third
            // stops all further ticks at the first guard.
            if (consecutiveNan >= config.noSkinThresholdsNanStreak) noSkinThresholds = true
        } else {
            consecutiveNan = 0
            finiteReadings++
            if (now - windowStartMs < config.warmupMs) {
                warmupDiscarded++
                latestHeadroom = null
            } else {
                latestHeadroom = value
            }
        }

        // Before any decision, one is due once a headroom exists or the forecast is unsupported.
        // After that, decisions come purely on time; a decision at 4000 makes the next one due at
        // the first tick at or after 14000.
        val decisionReached = lastDecisionMs?.let { now - it >= config.decisionIntervalMs }
            ?: (latestHeadroom != null || forecastUnsupported)
        val justStopped = noSkinThresholds && !previousNoSkin
        val due = justStopped || decisionReached
        if (!due) return TickResult(called = true, decisionDue = false, decisionHeadroom = null)

        lastDecisionMs = now
        return TickResult(
            called = true,
            decisionDue = true,
            decisionHeadroom = latestHeadroom.takeIf { !forecastUnsupported },
        )
    }

    fun benchmarkLine(): String {
        val latest = latestHeadroom?.let { "%.2f".format(Locale.US, it) } ?: "na"
        return "BENCHMARK thermal_sampler: sampleMs=${config.effectiveSampleIntervalMs} | warmupMs=${config.warmupMs} " +
            "| decisionMs=${config.decisionIntervalMs} | forecastSeconds=${config.forecastSeconds} | calls=$calls " +
            "| finite=$finiteReadings | nan=$nanReadings | warmupDiscarded=$warmupDiscarded | latest=$latest " +
            "| unsupported=$forecastUnsupported | noSkinThresholds=$noSkinThresholds"
    }

    companion object {
        const val DEFAULT_SAMPLE_INTERVAL_MS = 2_000L
        const val DEFAULT_WARMUP_MS = 3_000L
        const val DEFAULT_DECISION_INTERVAL_MS = 10_000L
        const val FORECAST_SECONDS = 10
        /** Gap between calls after which the sampling window starts over. */
        const val SERVER_INACTIVITY_THRESHOLD_MS = 10_000L
        /** Lower bound on the effective sample interval. */
        const val MIN_CALL_INTERVAL_MS = 500L

        fun forPowerManager(
            powerManager: PowerManager,
            nowMs: () -> Long,
            config: Config = Config(),
        ): ThermalHeadroomSampler? {
            // Headroom reads need API 30; a failing read becomes NaN and feeds the NaN streaks.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null
            return ThermalHeadroomSampler(
                readHeadroom = { seconds -> runCatching { powerManager.getThermalHeadroom(seconds) }.getOrDefault(Float.NaN) },
                nowMs = nowMs,
                config = config,
                thresholdsEmpty = {
                    if (Build.VERSION.SDK_INT >= 35) {
                        // The threshold list needs API 35; below that, or on failure, the check is
                        // treated as unknown.
                        runCatching { powerManager.thermalHeadroomThresholds.isEmpty() }.getOrNull()
                    } else {
                        null
                    }
                },
            )
        }
    }
}
