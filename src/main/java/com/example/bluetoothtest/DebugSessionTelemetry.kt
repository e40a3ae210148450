/*
 * Samples app CPU time, battery counters and thermal status at a fixed interval during a debug
 * session, writing one CSV row per sample and a JSON summary at the end. startIfRequested reads
 * and clamps intent extras and builds the instance. Construction deletes earlier output, registers
 * a battery receiver and a thermal listener that feed volatile fields, and then starts a daemon
 * worker thread. The worker waits out the warmup and samples until the duration passes or close
 * clears the running flag. It then unregisters the observers and writes the summary from the
 * collected samples.
 */
package com.example.bluetoothtest

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import android.os.Process
import android.os.SystemClock
import android.util.Log
import java.io.BufferedWriter
import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Debug-only measurement helper. It records broad phone resource counters while a session runs.
 */
class DebugSessionTelemetry private constructor(
    private val context: Context,
    private val sessionName: String,
    private val role: String,
    private val warmupMs: Long,
    private val durationMs: Long,
    private val sampleIntervalMs: Long
) : Closeable {
    /**
     * One measurement row; a null field means the device did not report that value.
     */
    private data class Sample(
        val elapsedMs: Long,
        val appCpuMs: Long,
        val appCpuPercent: Double,
        val capacityPercent: Long?,
        val chargeCounterUah: Long?,
        val energyCounterNwh: Long?,
        val currentNowUa: Long?,
        val temperatureC: Double?,
        val voltageMv: Int?,
        val plugged: Int?,
        val thermalStatus: Int
    )

    /**
     * Comes from the latest battery broadcast and is replaced as a whole object, so the worker
     * gets all three values from one volatile read.
     */
    private data class BatteryState(
        val temperatureC: Double? = null,
        val voltageMv: Int? = null,
        val plugged: Int? = null
    )

    /**
     * Cleared either by close or by the worker's finally block; close uses compareAndSet, so only
     * its first call interrupts and joins.
     */
    private val running = AtomicBoolean(true)
    private val batteryManager = context.getSystemService(BatteryManager::class.java)
    private val powerManager = context.getSystemService(PowerManager::class.java)
    private val outputDirectory = File(
        context.getExternalFilesDir(null),
        "session-benchmarks"
    ).apply { mkdirs() }
    /**
     * Both names come from the sanitized session name, so reusing a name replaces the earlier
     * run's files, which init deletes.
     */
    private val csvFile = File(outputDirectory, "$sessionName.csv")
    private val summaryFile = File(outputDirectory, "$sessionName-summary.json")

    /**
     * Written by the receiver on the main thread and read by the worker thread.
     */
    @Volatile
    private var batteryState = BatteryState()

    /**
     * Seeded from the current status, so it holds a valid value before any change callback
     * arrives.
     */
    @Volatile
    private var thermalStatus: Int = powerManager.currentThermalStatus

    private val samples = ArrayList<Sample>()

    private val batteryReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            // A null intent is ignored, which leaves the previous battery state in place.
            intent?.let(::updateBatteryState)
        }
    }

    private val thermalListener = PowerManager.OnThermalStatusChangedListener { status ->
        thermalStatus = status
    }

    /**
     * Initializers run in declaration order, so this block finishes before the worker property
     * below starts the thread.
     */
    init {
        csvFile.delete()
        summaryFile.delete()
        // Android 13 and later require an export flag. The call returns the current sticky battery
        // intent, which seeds the state right away.
        val initialBatteryIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(
                batteryReceiver,
                IntentFilter(Intent.ACTION_BATTERY_CHANGED),
                Context.RECEIVER_NOT_EXPORTED
            )
        } else {
            @Suppress("DEPRECATION")
            context.registerReceiver(
                batteryReceiver,
                IntentFilter(Intent.ACTION_BATTERY_CHANGED)
            )
        }
        initialBatteryIntent?.let(::updateBatteryState)
        powerManager.addThermalStatusListener(
            context.mainExecutor,
            thermalListener
        )
    }

    // Started only after the files are reset and the observers are registered.
    private val worker = thread(
        name = "DebugSessionTelemetry",
        isDaemon = true,
        block = ::record
    )

    init {
        Log.i(TAG, "Session resource telemetry armed: ${csvFile.absolutePath}; warmup ${warmupMs / 1000L}s, measure ${durationMs / 1000L}s")
    }

    /**
     * Runs on the worker thread. The finally block unregisters the observers and writes the
     * summary on every exit path, including an early stop during warmup, which yields a summary
     * with zero samples.
     */
    private fun record() {
        try {
            try {
                waitWhileRunning(warmupMs)
                if (!running.get()) return

                val startedAt = SystemClock.elapsedRealtime()
                var previousAtMs = startedAt
                // The CPU baseline is taken at measurement start, so the first sample's percentage
                // covers only the few milliseconds before its own reading.
                var previousCpuMs = Process.getElapsedCpuTime()
                BufferedWriter(
                    OutputStreamWriter(FileOutputStream(csvFile), Charsets.UTF_8),
                    8192
                ).use { writer ->
                    writer.append(
                        "elapsed_s,app_process_cpu_ms,app_cpu_core_equivalent_percent," +
                            "battery_capacity_percent,charge_counter_uah,energy_counter_nwh," +
                            "current_now_ua,battery_temperature_c,battery_voltage_mv," +
                            "plugged,thermal_status"
                    ).append('\n')
                    while (running.get()) {
                        val nowMs = SystemClock.elapsedRealtime()
                        // The duration check comes before sampling. A 900 s duration with a 1 s
                        // interval gives about 901 rows, fewer if sleeps drift.
                        if (nowMs - startedAt > durationMs) break
                        val cpuMs = Process.getElapsedCpuTime()
                        // On the first pass the wall delta is nearly 0 and is floored at 1 ms to
                        // avoid dividing by zero. Example: 250 ms of CPU over 1000 ms of wall time
                        // gives 25%, and several busy cores can push the value past 100%.
                        val wallMs = (nowMs - previousAtMs).coerceAtLeast(1L)
                        val cpuDeltaMs = (cpuMs - previousCpuMs).coerceAtLeast(0L)
                        // Reading the volatile field once keeps temperature, voltage and plug
                        // state consistent within one row.
                        val battery = batteryState
                        val sample = Sample(
                            elapsedMs = nowMs - startedAt,
                            appCpuMs = cpuMs,
                            appCpuPercent = cpuDeltaMs * 100.0 / wallMs,
                            capacityPercent = batteryProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY),
                            chargeCounterUah = batteryProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER),
                            energyCounterNwh = batteryProperty(BatteryManager.BATTERY_PROPERTY_ENERGY_COUNTER),
                            currentNowUa = batteryProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW),
                            temperatureC = battery.temperatureC,
                            voltageMv = battery.voltageMv,
                            plugged = battery.plugged,
                            thermalStatus = thermalStatus
                        )
                        synchronized(samples) { samples += sample }
                        writer.append(sample.toCsv()).append('\n')
                        // Flushing every row keeps the data already written if the process is
                        // killed mid-session.
                        writer.flush()
                        previousAtMs = nowMs
                        previousCpuMs = cpuMs
                        waitWhileRunning(sampleIntervalMs)
                    }
                }
            } catch (_: InterruptedException) {
                // Restores the interrupt flag that close's interrupt consumed while the worker was
                // sleeping.
                Thread.currentThread().interrupt()
            } catch (error: Exception) {
                Log.e(TAG, "Session resource telemetry failed", error)
            }
        } finally {
            running.set(false)
            unregisterObservers()
            writeSummary()
        }
    }

    /**
     * Sleeps in slices of at most 250 ms, so a cleared running flag stops the wait within 250 ms
     * even without an interrupt. Example: 1000 ms takes four 250 ms sleeps. It returns at once
     * when running is already false.
     */
    private fun waitWhileRunning(totalDelayMs: Long) {
        val deadlineMs = SystemClock.elapsedRealtime() + totalDelayMs
        while (running.get()) {
            val remainingMs = deadlineMs - SystemClock.elapsedRealtime()
            if (remainingMs <= 0L) return
            Thread.sleep(minOf(remainingMs, 250L))
        }
    }

    /**
     * Both minimum-value sentinels become null, so unsupported properties turn into empty CSV
     * fields and JSON nulls.
     */
    private fun batteryProperty(propertyId: Int): Long? {
        val value = batteryManager.getLongProperty(propertyId)
        return value.takeIf {
            it != Long.MIN_VALUE && it != Int.MIN_VALUE.toLong()
        }
    }

    private fun updateBatteryState(intent: Intent) {
        // The extra is in tenths of a degree, so 312 becomes 31.2.
        val rawTemperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE)
        val temperatureC = rawTemperature
            .takeIf { it != Int.MIN_VALUE }
            ?.div(10.0)
        val voltageMv = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, Int.MIN_VALUE)
            .takeIf { it != Int.MIN_VALUE }
        val plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, Int.MIN_VALUE)
            .takeIf { it != Int.MIN_VALUE }
        batteryState = BatteryState(
            temperatureC = temperatureC,
            voltageMv = voltageMv,
            plugged = plugged
        )
    }

    /**
     * Null fields become empty strings. Locale.US forces a dot decimal separator so numbers never
     * add extra commas to the row.
     */
    private fun Sample.toCsv(): String {
        return listOf(
            String.format(Locale.US, "%.3f", elapsedMs / 1000.0),
            appCpuMs.toString(),
            String.format(Locale.US, "%.2f", appCpuPercent),
            capacityPercent.orEmpty(),
            chargeCounterUah.orEmpty(),
            energyCounterNwh.orEmpty(),
            currentNowUa.orEmpty(),
            temperatureC?.let { String.format(Locale.US, "%.1f", it) }.orEmpty(),
            voltageMv.orEmpty(),
            plugged.orEmpty(),
            thermalStatus.toString()
        ).joinToString(",")
    }

    private fun Any?.orEmpty(): String = this?.toString() ?: ""

    /**
     * Derives its totals from the first and last samples, taking a snapshot under the samples
     * lock.
     */
    private fun writeSummary() {
        val sampleSnapshot = synchronized(samples) { samples.toList() }
        val first = sampleSnapshot.firstOrNull()
        val last = sampleSnapshot.lastOrNull()
        val summary = JSONObject().apply {
            put("session", sessionName)
            put("role", role)
            put("warmup_seconds", warmupMs / 1000.0)
            put("requested_duration_seconds", durationMs / 1000.0)
            put("samples", sampleSnapshot.size)
            put("measured_duration_seconds", last?.elapsedMs?.div(1000.0) ?: 0.0)
            putNullable(
                "app_process_cpu_ms",
                if (first != null && last != null) last.appCpuMs - first.appCpuMs else null
            )
            // Skips the first sample, whose percentage covers only the gap between the baseline
            // and the first reading.
            putNullable(
                "average_app_cpu_core_equivalent_percent",
                sampleSnapshot
                    .drop(1)
                    .map { it.appCpuPercent }
                    .takeIf { it.isNotEmpty() }
                    ?.average()
            )
            putNullable("battery_capacity_start_percent", first?.capacityPercent)
            putNullable("battery_capacity_end_percent", last?.capacityPercent)
            // Start minus end, so a draining battery gives a positive value. Example: 80 then 77
            // gives 3.
            putNullable(
                "battery_capacity_used_percent",
                difference(first?.capacityPercent, last?.capacityPercent)
            )
            // Example: a charge counter falling from 3000000 to 2950000 µAh gives 50000.
            putNullable("charge_used_uah", difference(first?.chargeCounterUah, last?.chargeCounterUah))
            putNullable(
                "energy_used_nwh",
                difference(first?.energyCounterNwh, last?.energyCounterNwh)
            )
            putNullable("battery_temperature_start_c", first?.temperatureC)
            putNullable("battery_temperature_end_c", last?.temperatureC)
            putNullable("battery_temperature_max_c", sampleSnapshot.mapNotNull { it.temperatureC }.maxOrNull())
            // With no samples, the current listener value is used instead.
            put(
                "maximum_thermal_status",
                sampleSnapshot.maxOfOrNull { it.thermalStatus } ?: thermalStatus
            )
            put(
                "usb_power_caveat",
                "Battery and energy results are valid only when the phone is unplugged during the measured interval."
            )
            put(
                "cpu_scope",
                "app process only; use the connected ADB sampler to include media codec, audio, and Bluetooth processes"
            )
        }
        // A failed write is only logged; the summary is still logged below.
        runCatching {
            summaryFile.writeText(summary.toString(2) + "\n")
        }.onFailure { error ->
            Log.e(TAG, "Could not write telemetry summary", error)
        }
        Log.i(TAG, "Session resource telemetry finished: ${summaryFile.absolutePath}\n$summary")
    }

    private fun JSONObject.putNullable(key: String, value: Any?) {
        put(key, value ?: JSONObject.NULL)
    }

    /**
     * Null when either endpoint is missing, e.g. when the property is unsupported.
     */
    private fun difference(start: Long?, end: Long?): Long? {
        return if (start != null && end != null) start - end else null
    }

    /**
     * Each call is wrapped separately, so a failure to unregister one observer does not skip the
     * other.
     */
    private fun unregisterObservers() {
        runCatching { context.unregisterReceiver(batteryReceiver) }
        runCatching { powerManager.removeThermalStatusListener(thermalListener) }
    }

    /**
     * Wakes the worker and waits up to 2 s for its finally block to write the summary. It skips
     * the join when called on the worker itself, because a thread cannot usefully wait on itself.
     */
    override fun close() {
        if (!running.compareAndSet(true, false)) return
        worker.interrupt()
        if (Thread.currentThread() != worker) {
            runCatching { worker.join(2000L) }
        }
    }

    companion object {
        private const val TAG = "BluetoothVideo"

        /**
         * Returns null unless the test_session_metrics extra is true. Warmup is clamped to 0–3600
         * s, duration to 5–86400 s and interval to 1–60 s. Characters outside letters, digits,
         * underscore, dot and dash become underscores, so "my run#1" becomes "my_run_1".
         */
        fun startIfRequested(
            context: Context,
            intent: Intent,
            role: String
        ): DebugSessionTelemetry? {
            if (!intent.getBooleanExtra("test_session_metrics", false)) return null
            val sessionName = intent.getStringExtra("test_session_name")
                ?: "session-${System.currentTimeMillis()}"
            val safeSessionName = sessionName.replace(Regex("[^A-Za-z0-9_.-]"), "_")
            return DebugSessionTelemetry(
                context = context.applicationContext,
                sessionName = safeSessionName,
                role = role,
                warmupMs = intent.getIntExtra(
                    "test_metrics_warmup_seconds",
                    10
                ).coerceIn(0, 3600) * 1000L,
                durationMs = intent.getIntExtra(
                    "test_metrics_duration_seconds",
                    900
                ).coerceIn(5, 86400) * 1000L,
                sampleIntervalMs = intent.getIntExtra(
                    "test_metrics_interval_seconds",
                    1
                ).coerceIn(1, 60) * 1000L
            )
        }
    }
}
