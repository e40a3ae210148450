/*
 * Runs an unfiltered low-latency BLE scan, passes each advertisement's address and hex-encoded
 * record to a RawObserverCore, and logs a detailed line whenever the core returns one. start()
 * fixes a deadline on its first call, starts the scan and posts a main-looper tick. That tick logs
 * a core summary about once a minute and calls stop(final = true) at the deadline. The callback
 * field doubles as the running flag: the tick, start and stop all check or clear it, and finished
 * blocks any later start.
 */
package com.example.bluetoothtest

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

/**
 * Observation-only diagnostic. Keeps an unfiltered BLE scan running for up
 * to [durationMs], logs results accepted by the shared [RawObserverCore]
 * (dedupe + summaries), and stops itself at the deadline.
 */
class DebugRawObserver(
    private val adapter: BluetoothAdapter?,
    match: String,
    private val durationMs: Long,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    private val core = RawObserverCore(match)
    private var callback: ScanCallback? = null
    // Zero means unset. Only the first start that reaches a scanner sets it, so a restart after
    // stop() keeps the original deadline instead of extending it.
    private var deadlineMs = 0L
    private var finished = false
    private val handler by lazy { Handler(Looper.getMainLooper()) }

    private val summaryTick = object : Runnable {
        override fun run() {
            // A null callback means the scan was stopped or failed, so the tick ends without
            // rescheduling itself.
            if (callback == null) return
            if (clock() >= deadlineMs) {
                stop(final = true)
                return
            }
            Log.i(TAG, core.summaryLine(clock()))
            // The next tick is capped at the remaining time so it lands on the deadline. For
            // example, with 15000 ms left the delay is 15000. coerceAtLeast(1) keeps a remainder
            // that shrank to zero or below between the two clock reads from posting a non-positive
            // delay.
            handler.postDelayed(this, SUMMARY_MS.coerceAtMost(deadlineMs - clock()).coerceAtLeast(1L))
        }
    }

    fun start() {
        // Ignored while a scan is running or after a final stop. With no adapter or LE scanner it
        // returns without fixing a deadline.
        if (finished || callback != null) return
        val scanner = adapter?.bluetoothLeScanner ?: return
        val now = clock()
        if (deadlineMs == 0L) deadlineMs = now + durationMs
        // A restart after the deadline has passed marks the observer finished instead of scanning.
        if (now >= deadlineMs) {
            finished = true
            return
        }
        // An exception or a null from the capability query counts as unsupported, which keeps the
        // scan to legacy advertising.
        val extended = runCatching { adapter?.isLeExtendedAdvertisingSupported }.getOrNull() == true
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .setLegacy(!extended)
            .setPhy(ScanSettings.PHY_LE_ALL_SUPPORTED)
            .build()
        val cb = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) = handle(result)
            override fun onBatchScanResults(results: MutableList<ScanResult>) {
                results.forEach { handle(it) }
            }
            override fun onScanFailed(errorCode: Int) {
                Log.w(TAG, "BENCHMARK raw_observer: scan failed code=$errorCode")
                // Clearing the callback makes the summary tick end at its next run. No stopScan is
                // issued here.
                callback = null
            }
        }
        try {
            // No scan filter: every advertiser is passed to the core.
            scanner.startScan(null, settings, cb)
        } catch (se: SecurityException) {
            Log.w(TAG, "BENCHMARK raw_observer: scan not permitted: ${se.message}")
            // callback stays null, so a later start() may try again against the same deadline.
            return
        }
        callback = cb
        Log.i(
            TAG,
            "BENCHMARK raw_observer: started match=${core.match} extended=$extended " +
                "seconds=${(deadlineMs - now) / 1000}",
        )
        // No lower bound is needed here, because now < deadlineMs was checked above and the delay
        // is therefore positive.
        handler.postDelayed(summaryTick, SUMMARY_MS.coerceAtMost(deadlineMs - now))
    }

    fun stop(final: Boolean = false) {
        // The tick is removed first so it cannot run against a cleared callback. The summary below
        // is logged only when a scan was actually running.
        handler.removeCallbacks(summaryTick)
        val cb = callback
        callback = null
        if (cb != null) {
            // Any exception from stopScan, including a SecurityException, is discarded.
            runCatching { adapter?.bluetoothLeScanner?.stopScan(cb) }
            Log.i(TAG, core.summaryLine(clock()))
        }
        // A non-final stop leaves the observer restartable until the deadline.
        if (final) finished = true
    }

    private fun handle(result: ScanResult) {
        val record = result.scanRecord ?: return
        val scanBytes = record.bytes ?: return
        val now = clock()
        // The core decides what gets logged; a null line suppresses this result.
        val line = core.onResult(result.device.address, RawObserverCore.hex(scanBytes), now) ?: return
        Log.i(
            TAG,
            "BENCHMARK raw_observer: address=${result.device.address}" +
                " | addressType=${addressTypeOf(result)}" +
                " | legacy=${result.isLegacy}" +
                " | connectable=${result.isConnectable}" +
                " | primaryPhy=${result.primaryPhy}" +
                " | secondaryPhy=${result.secondaryPhy}" +
                " | sid=${result.advertisingSid}" +
                " | txPower=${result.txPower}" +
                " | rssi=${result.rssi}" +
                " | raw=$line",
        )
    }

    /**
     * On API 34+ the address type is read through a reflective
     * getAddressType() lookup on the result, then on its device; everywhere
     * else, or when neither answers, it stays "n/a".
     */
    private fun addressTypeOf(result: ScanResult): String {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return "n/a"
        // The result is tried before its device. The first non-null getAddressType() value wins,
        // and any lookup or invoke failure falls through to the next target.
        for (target in listOf(result, result.device)) {
            val value = runCatching {
                target.javaClass.getMethod("getAddressType").invoke(target)
            }.getOrNull()
            if (value != null) return value.toString()
        }
        return "n/a"
    }

    companion object {
        const val DEFAULT_SECONDS = 1800L
        private const val TAG = "BluetoothVideo"
        private const val SUMMARY_MS = 60_000L

        /**
         * Gated factory: returns null (permanent no-op) unless [debug] is true
         * and [match] normalizes to a usable name.
         */
        fun create(
            debug: Boolean,
            adapter: BluetoothAdapter?,
            match: String?,
            seconds: Long?,
        ): DebugRawObserver? {
            if (!debug) return null
            val normalized = RawObserverCore.normalizeMatch(match) ?: return null
            // Null, zero or negative seconds fall back to DEFAULT_SECONDS, so a default run lasts
            // 1800 s = 1,800,000 ms.
            val duration = (seconds?.takeIf { it > 0 } ?: DEFAULT_SECONDS) * 1_000L
            return DebugRawObserver(adapter, normalized, duration)
        }
    }
}
