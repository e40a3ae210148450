/*
 * Runs one BLE discovery session over the platform scanner and reports matching peers. start()
 * asks the shared start gate for a slot, deferring on the main-looper handler if needed, and
 * beginScan() then starts the scan with filters and settings built from DiscoveryScanPlan. Every
 * result goes through addResult(), which decodes one of several advertisement forms, applies
 * acceptAnnouncement, and reports each new address to onPeer. The running flag is the shared
 * state: every runnable this class posts either checks it first or goes through halt(), so later
 * work does nothing once the session stops. Scan failures, stalls and registry pauses restart the
 * scan without ending the session, while a timed session ends in stop(notify = true) with
 * onFinished or onError.
 */
package com.example.bluetoothtest

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.os.SystemClock
import android.util.Log
import java.io.Closeable
import java.util.concurrent.atomic.AtomicBoolean

/**
 * BLE scan for peers announcing the L2CAP control service.
 */
class BleL2capDiscovery(
    private val adapter: BluetoothAdapter,
    private val onPeer: (BleL2capPeer) -> Unit,
    private val onFinished: (Int) -> Unit,
    private val onError: (String) -> Unit,
    private val acceptAnnouncement: (DiscoveryAnnouncement) -> Boolean = { true },
    private val scanDurationMs: Long = DEFAULT_SCAN_DURATION_MS,
    private val reportDuplicates: Boolean = false,
    private val continuousLowLatency: Boolean = false,
    private val startLowLatency: Boolean = true,
    private val acceptRotating: Boolean = false,
    private val lowPower: Boolean = false,
    private val stallRecovery: Boolean = false,
    private val softwareFilter: Boolean = false,
) : Closeable {

    // Code of the latest scan failure that has not been recovered yet. It is cleared by the next
    // delivered result or by a successful beginScan. While it is set, checkStall stands aside and
    // restartAfterFailure has work to do. At stop, it decides between onError and onFinished.
    private var failureCode: Int? = null
    // Set only when failureCode goes from null to a value, so sinceFirstFailureMs in logRecovery
    // measures a whole run of consecutive failures, not just the last one.
    private var firstFailureMs = 0L
    // Time of the last quota-full stall log line. checkStall uses it to write that line at most
    // once every 10 s.
    private var lastQuotaFullLogMs = 0L
    // True while the registry has stopped the platform scan for renewal. The session is still
    // running, but the balanced switch, stall restarts and failure retries all hold off until
    // resumeScan clears it.
    @Volatile private var scanPaused = false

    // Atomically clears running and returns whether it was set. Only the first caller unregisters,
    // and callers use the result so that onError or onFinished fires at most once. It does not
    // stop the platform scan or cancel posted work, so callers do both themselves.
    private fun halt(): Boolean = running.getAndSet(false).also { was ->
        if (was) {
            scanPaused = false
            ScanRegistry.unregister(registryName)
        }
    }
    // Main-looper handler for all deferred work: quota waits, retries, stall checks, the timed
    // stop and stats logging.
    private val handler = Handler(Looper.getMainLooper())
    private val running = AtomicBoolean(false)
    // Addresses already sent to onPeer, kept in insertion order. Its size is the count passed to
    // onFinished, and start() clears it so the count covers a single session.
    private val seenAddresses = linkedSetOf<String>()
    // Caches the name shown for each address, so later results from that address reuse the first
    // name instead of re-reading the device.
    private val deviceNames = mutableMapOf<String, String>()
    // Replaced in beginScan by DiscoveryScanPlan.mode, and changed only by switchToBalancedScan
    // after that. Every restart path reuses it, so a restart keeps the current mode.
    private var activeScanMode = ScanSettings.SCAN_MODE_LOW_LATENCY
    // Opt-in filter, dropped mid-scan if the stack refuses it.
    @Volatile
    private var compactDiscovery = CompactDiscoveryFeature.filterActive()
    // PC wants scanning AND rotating consent AND extended advertising.
    private val pcWanted = PcAnnouncementFeature.filterActive() && acceptRotating
    // True only when PC scanning was wanted but the adapter reports no extended advertising. It is
    // used only to write the unsupported log line in beginScan.
    private val pcUnsupported = pcWanted && !adapter.extendedAdvertisingSupported()
    // Can be turned off during a scan by onScanFailure when the stack refuses the PC filter. Later
    // calls to scanFilters and scanSettings then leave it out.
    @Volatile
    private var pcDiscovery = pcWanted && !pcUnsupported

    // Rate-limit the per-address PC log lines.
    private val pcDecodedLog = PcLogLimiter()
    // A separate limiter from pcDecodedLog, so rejected and decoded announcement lines are
    // throttled independently.
    private val pcRejectedLog = PcLogLimiter()

    // The scanner tag is the hex identity hash of this instance. It tells concurrent scanners
    // apart in every log line and forms the registry name.
    private val stats = ScanStats(
        Integer.toHexString(System.identityHashCode(this)),
        compactDiscovery,
        pcDiscovery,
    )
    private val rejectLog = ScanRejectLog()
    private val backoff = ScanRecoveryBackoff()
    // A single Runnable instance, so removeCallbacks(retryScan) can cancel a pending retry before
    // a new one is posted. This keeps at most one retry queued.
    private val retryScan = Runnable { restartAfterFailure() }
    private val stallWatch = ScanStallWatch()
    private val registryName = "discovery-${stats.scanner}"
    // Also a single instance, so beginScan can remove it before posting and keep a single 2 s
    // polling chain.
    private val stallCheck = Runnable { checkStall() }
    // The same callback object is passed to every startScan and stopScan. Because the platform
    // matches stopScan to the callback, any stop releases whichever scan this session started.
    private val callback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) = addResult(result)
        override fun onBatchScanResults(results: MutableList<ScanResult>) =
            results.forEach(::addResult)
        override fun onScanFailed(errorCode: Int) {
            stats.logIfDebug("failed code=$errorCode")
            // Failures that arrive after halt are ignored, so a late callback from a stopped scan
            // cannot trigger recovery or errors.
            if (!running.get()) return
            // Feed the source-level breaker.
            if (errorCode == ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED) {
                // Only registration failures feed GattPoolBackoff. A later delivered result in
                // addResult records success on the same source.
                GattPoolBackoff.recordFailure(PoolSource.SCANNER, errorCode, "scanner-${stats.scanner}")
            }
            // Recovery off: stop and report the failure.
            if (!DebugTunables.scanRecovery) {
                halt()
                handler.removeCallbacksAndMessages(null)
                onError("BLE scan failed (code $errorCode).")
                return
            }
            onScanFailure(errorCode)
        }
    }
    // Null when the budget can't be obtained.
    private val scanBudget = try {
        // Any throw leaves the budget null. Null is passed to every ScanStartGate call, and
        // logRecovery then reports quotaGate=off.
        BluetoothTransportPolicy.scanBudget()
    } catch (_: Throwable) {
        null
    }
    private val lastAddressByNode = HashMap<String, String>()
    private val lastNodeByAddress = HashMap<String, String>()
    private val scanLock = Any()

    @SuppressLint("MissingPermission")
    fun start() {
        // A second start while the session is already running is ignored.
        if (!running.compareAndSet(false, true)) return
        seenAddresses.clear()
        deviceNames.clear()
        if (ScanEnvironment.guidanceActive(Build.VERSION.SDK_INT, DebugTunables.devicePolicyOff)) {
            scanLog(ScanEnvironment.line(ScanEnvironment.last) + " | scanner=${stats.scanner}")
        }
        // Reserve a slot in the shared scan-start quota; wait if it is full.
        val deferral = ScanStartGate.shared.reserve(scanBudget)
        // A positive deferral means no slot yet. The posted beginScan(false) asks the gate again
        // after the wait and may defer again, and it does nothing if the session was stopped in
        // the meantime.
        if (deferral > 0L) {
            Log.i(
                "BluetoothVideo",
                "BLE scan start deferred $deferral ms: scan quota (5 starts per 30 s) | scanner=${stats.scanner} | reason=quota",
            )
            // Exceptions from the listener are swallowed, so the deferred start below is still
            // scheduled.
            try {
                ScanStartGate.deferralListener?.invoke(deferral)
            } catch (_: Throwable) {
            }
            handler.postDelayed({ if (running.get()) beginScan(false) }, deferral)
            return
        }
        beginScan(true)
    }

    @SuppressLint("MissingPermission")
    private fun beginScan(reserved: Boolean) {
        // reserved is true only from start()'s immediate path, where the slot was already taken.
        // Deferred calls must ask the gate again.
        if (!reserved) {
            val deferral = ScanStartGate.shared.reserve(scanBudget)
            if (deferral > 0L) {
                handler.postDelayed({ if (running.get()) beginScan(false) }, deferral)
                return
            }
        }
        // A null scanner is treated as Bluetooth being off. halt() comes before onError so that
        // nothing posted later can restart the scan.
        val scanner = adapter.bluetoothLeScanner ?: run {
            halt()
            onError("BLE scanning is unavailable while Bluetooth is off.")
            return
        }
        activeScanMode = DiscoveryScanPlan.mode(startLowLatency, lowPower)

        try {
            EncoderBenchGuard.check("BleL2capControl.scan")
            // A stop racing the gate must not start a scan after it.
            synchronized(scanLock) {
                // If stop() took scanLock first, running is already false here, and the return
                // skips the start and all of the registration below.
                if (!running.get()) return
                scanner.startScan(scanFilters(), scanSettings(activeScanMode), callback)
            }
        } catch (_: SecurityException) {
            halt()
            onError("Nearby devices permission is unavailable. Allow it in Android Settings and try again.")
            return
        }
        // These resets happen only after startScan succeeds. A new session therefore begins with
        // zero backoff, no pending failure and fresh counters.
        backoff.reset()
        failureCode = null
        stats.reset()
        scanPaused = false
        ScanRuntime.onScanStart()
        // The last argument is true for continuous sessions (scanDurationMs <= 0). The registry
        // gets pause and resume hooks that call pauseForRenewal and resumeAfterRenewal.
        ScanRegistry.register(registryName, { pauseForRenewal() }, { resumeAfterRenewal() }, scanDurationMs <= 0L)
        logDuty()
        if (compactDiscovery) {
            Log.i("BluetoothVideo", "compact_filter: event=started | scanner=${stats.scanner} | filters=${scanFilters().size} | mode=$activeScanMode")
        }
        if (pcDiscovery) {
            Log.i(
                "BluetoothVideo",
                "pc_scan: event=started | scanner=${stats.scanner} | filters=${scanFilters().size} | extended_supported=true | legacy=false | phy=1M | mode=$activeScanMode",
            )
        } else if (pcUnsupported) {
            Log.i(
                "BluetoothVideo",
                "pc_scan: unsupported reason=no_extended | extended_supported=false | scanner=${stats.scanner}",
            )
        }
        // Debug builds only. logScanStats reposts itself every 10 s until the session stops.
        if (BuildConfig.DEBUG) handler.postDelayed({ logScanStats() }, SCAN_STATS_INTERVAL_MS)
        // Stall polling needs both the constructor option and the debug tunable. It starts 2 s
        // after the scan starts.
        if (stallRecovery && DebugTunables.scanRecovery) {
            stallWatch.onStarted(SystemClock.elapsedRealtime())
            handler.removeCallbacks(stallCheck)
            handler.postDelayed(stallCheck, 2_000L)
        }
        // A timed session ends itself, so the default of 8000 ms stops it and reports at 8 s. With
        // 0, startLowLatency true and continuousLowLatency false, the scan instead drops to
        // balanced mode after LOW_LATENCY_SCAN_BURST_MS (8000 ms).
        if (scanDurationMs > 0L) {
            handler.postDelayed({ stop(notify = true) }, scanDurationMs)
        } else if (startLowLatency && !continuousLowLatency) {
            handler.postDelayed({ switchToBalancedScan() }, LOW_LATENCY_SCAN_BURST_MS)
        }
    }

    @SuppressLint("MissingPermission")
    private fun switchToBalancedScan() {
        // Already being balanced makes a repeated call do nothing. A paused or stopped session is
        // left alone.
        if (!running.get() || scanPaused || activeScanMode == ScanSettings.SCAN_MODE_BALANCED) return
        val scanner = adapter.bluetoothLeScanner ?: return
        // Quota full: keep the low-latency scan running.
        if (!ScanStartGate.shared.tryReserve(scanBudget)) {
            Log.i("BluetoothVideo", "BLE balanced switch skipped: scan quota full; keeping low-latency scan")
            return
        }
        // A failed stop is benign; the start below decides.
        try {
            scanner.stopScan(callback)
        } catch (_: Throwable) {
        }
        // The mode is set before the start so that later restarts (stall, failure, renewal) also
        // use balanced.
        activeScanMode = ScanSettings.SCAN_MODE_BALANCED
        EncoderBenchGuard.check("BleL2capControl.scanRestart")
        val started = try {
            scanner.startScan(scanFilters(), scanSettings(activeScanMode), callback)
            true
        } catch (_: Throwable) {
            false
        }
        if (started) {
            ScanRuntime.onScanStart()
            ScanRegistry.shared.markStarted(registryName)
            stallWatch.onStarted(SystemClock.elapsedRealtime())
            logDuty()
        }
        // If the start fails, halt() is true only for the first caller, so onError fires once. No
        // posted work is cancelled here, and later runnables stop at their running checks.
        if (!started && halt()) {
            onError("BLE balanced scan could not start.")
        }
    }

    @SuppressLint("MissingPermission")
    private fun checkStall() {
        if (!running.get()) return
        // The next check is posted before any early return, so polling continues through pauses
        // and failures. It ends only when the session stops.
        handler.postDelayed(stallCheck, 2_000L)
        // Failure path owns recovery already; registry pause owns its reason.
        if (scanPaused || failureCode != null) return
        val now = SystemClock.elapsedRealtime()
        if (!stallWatch.due(now)) return
        val silentMs = stallWatch.silentMs(now)
        val scanner = adapter.bluetoothLeScanner ?: return
        // Throttle the quota-full log line.
        if (!ScanStartGate.shared.tryReserve(scanBudget)) {
            // Example: a quota-full line at time 0 suppresses further ones until now is at least
            // 10000 ms. The stall check itself keeps running every 2 s.
            if (now - lastQuotaFullLogMs >= 10_000L) {
                lastQuotaFullLogMs = now
                logStall(silentMs, "quota_full")
            }
            return
        }
        try {
            scanner.stopScan(callback)
        } catch (_: Throwable) {
        }
        EncoderBenchGuard.check("BleL2capControl.scanStall")
        val restarted = try {
            scanner.startScan(scanFilters(), scanSettings(activeScanMode), callback)
            true
        } catch (_: Throwable) {
            false
        }
        // Called whether or not the restart succeeded. Only a successful start marks the registry
        // and records a scan start.
        stallWatch.onRestarted(now)
        if (restarted) {
            ScanRuntime.onScanStart()
            ScanRegistry.shared.markStarted(registryName)
        }
        logStall(silentMs, if (restarted) "yes" else "failed")
    }

    private fun logStall(silentMs: Long, restarted: String) {
        Log.i(
            "BluetoothVideo",
            (if (BuildConfig.DEBUG) "BENCHMARK " else "") + ScanStallWatch.line(
                stats.scanner,
                silentMs,
                restarted,
                ScanStartGate.shared.used(scanBudget),
            ),
        )
    }

    // Debug-only duty-cycle line.
    private fun logDuty() {
        // The phy suffix shows "1M" when scanOnLe1m() is true, otherwise "all".
        if (BuildConfig.DEBUG) scanLog(
            ScanDutyCycle.line(
                Build.VERSION.SDK_INT,
                activeScanMode,
                ScanRuntime.screenOnHint,
                stats.scanner,
            ) + " | phy=${if (scanOnLe1m()) "1M" else "all"}",
        )
    }

    @SuppressLint("MissingPermission")
    internal fun pauseForRenewal() {
        if (!running.get()) return
        // Set before stopping so that the stall, balanced-switch and retry paths see the pause at
        // once.
        scanPaused = true
        // A pending failure retry is cancelled. resumeScan restarts the scan instead, with the
        // same mode and filters.
        handler.removeCallbacks(retryScan)
        // Not halt(): only the platform scan stops, the session stays running.
        try {
            adapter.bluetoothLeScanner?.stopScan(callback)
        } catch (_: Throwable) {
        }
    }

    internal fun resumeAfterRenewal() {
        // Posted to the main handler, so the resume runs on the same thread as the other restart
        // paths.
        handler.post { resumeScan() }
    }

    @SuppressLint("MissingPermission")
    private fun resumeScan() {
        // Does nothing unless the session is running and actually paused, so a stray resume or one
        // after stop is ignored.
        if (!running.get() || !scanPaused) return
        // Wait for a quota slot before restarting.
        val deferral = ScanStartGate.shared.reserve(scanBudget)
        // Re-posts itself until the gate has a slot. scanPaused stays true during the wait.
        if (deferral > 0L) {
            handler.postDelayed({ resumeScan() }, deferral)
            return
        }
        val scanner = adapter.bluetoothLeScanner ?: run {
            // With no scanner, the session stays paused and the registry is told it is paused
            // again. running stays true.
            ScanRegistry.shared.markPausedAgain(registryName)
            return
        }
        // Cleared before the start attempt. If the start fails, halt() ends the session anyway.
        scanPaused = false
        EncoderBenchGuard.check("BleL2capControl.scanRenew")
        val renewed = try {
            scanner.startScan(scanFilters(), scanSettings(activeScanMode), callback)
            true
        } catch (_: Throwable) {
            false
        }
        if (renewed) {
            ScanRuntime.onScanStart()
            ScanRegistry.shared.markStarted(registryName)
            stallWatch.onStarted(SystemClock.elapsedRealtime())
        }
        // A failed renewal ends the session, cancels every posted runnable and reports once.
        if (!renewed && halt()) {
            handler.removeCallbacksAndMessages(null)
            onError("BLE scan could not restart.")
        }
    }

    @SuppressLint("MissingPermission")
    private fun onScanFailure(errorCode: Int) {
        // enforcement point for android10-scanner-leak-on-process-death
        if (ScanPolicy.enabled("android10-scanner-leak-on-process-death")) {
            // Only logs a classification. Recovery below does not depend on it.
            ScanLeakClassifier.classify(Build.VERSION.SDK_INT, errorCode, null, ScanRuntime.uncleanExits)?.let { classification ->
                scanLog(
                    "scan_leak: event=scan_failed | classification=$classification | code=$errorCode | uncleanExits=${ScanRuntime.uncleanExits} | scanner=${stats.scanner}",
                )
            }
        }
        // Filter refused: drop it and restart without it.
        if (PcFilterGuard.dropFor(errorCode, pcDiscovery, compactDiscovery) == PcFilterGuard.Drop.PC) {
            // The PC filter is checked before the compact filter. Clearing pcDiscovery removes it
            // from the next scanFilters and scanSettings. failureCode is set because
            // restartAfterFailure returns early when it is null. The retry is posted right away,
            // with no backoff.
            pcDiscovery = false
            PcAnnouncementFeature.filterRejected = true
            Log.w("BluetoothVideo", "pc_filter: event=dropped | scanner=${stats.scanner} | code=$errorCode | name=${ScanFailurePolicy.name(errorCode)} | action=restart_without_pc_filter")
            failureCode = errorCode
            handler.removeCallbacks(retryScan)
            try { adapter.bluetoothLeScanner?.stopScan(callback) } catch (_: Throwable) {}
            handler.post(retryScan)
            return
        }
        // Same handling for the compact filter. Each filter can be dropped once, because its flag
        // stays false for the rest of the session.
        if (compactDiscovery && CompactFilterGuard.refusesFilter(errorCode)) {
            compactDiscovery = false
            CompactDiscoveryFeature.filterRejected = true
            Log.w("BluetoothVideo", "compact_filter: event=dropped | scanner=${stats.scanner} | code=$errorCode | name=${ScanFailurePolicy.name(errorCode)} | action=restart_without_compact_filter")
            failureCode = errorCode
            handler.removeCallbacks(retryScan)
            try { adapter.bluetoothLeScanner?.stopScan(callback) } catch (_: Throwable) {}
            handler.post(retryScan)
            return
        }
        val now = SystemClock.elapsedRealtime()
        // firstFailureMs starts only at the first failure of a run. Later failures just replace
        // the code.
        if (failureCode == null) firstFailureMs = now
        failureCode = errorCode
        handler.removeCallbacks(retryScan)
        // The policy uses the error code, the shared backoff and whether the session is
        // continuous. handBack ends the session, while any other step schedules retryScan after
        // delayMs.
        val step = ScanFailurePolicy.step(errorCode, backoff, scanDurationMs <= 0L)
        if (step.handBack) {
            logRecovery(if (step.action == ScanFailureAction.REPORT) "reported" else "handed_back", errorCode, step)
            halt()
            handler.removeCallbacksAndMessages(null)
            try { adapter.bluetoothLeScanner?.stopScan(callback) } catch (_: Throwable) {}
            onError(ScanFailurePolicy.userMessage(errorCode))
            return
        }
        if (step.action == ScanFailureAction.RESTART) {
            // Release the current scan before the restart.
            try { adapter.bluetoothLeScanner?.stopScan(callback) } catch (_: Throwable) {}
        }
        Log.w("BluetoothVideo", "BLE scan failed (code $errorCode, ${ScanFailurePolicy.name(errorCode)}); retrying in ${step.delayMs} ms")
        logRecovery("failed", errorCode, step)
        // removeCallbacks above ensures that only this retry is queued, even if failures arrive
        // close together.
        handler.postDelayed(retryScan, step.delayMs)
    }

    @SuppressLint("MissingPermission")
    private fun restartAfterFailure() {
        if (!running.get() || scanPaused) return
        // Null means there is no failure left to recover from.
        val code = failureCode ?: return
        // Built only for the log lines. The delay and handBack values here do not affect control
        // flow.
        val step = ScanRecoveryStep(
            ScanFailurePolicy.action(code),
            0L,
            false,
        )
        val scanner = adapter.bluetoothLeScanner ?: run {
            halt()
            handler.removeCallbacksAndMessages(null)
            onError("BLE scanning is unavailable while Bluetooth is off.")
            return
        }
        // Another consumer may have spent the quota meanwhile.
        val deferral = ScanStartGate.shared.reserve(scanBudget)
        if (deferral > 0L) {
            logRecovery("deferred", code, step.copy(delayMs = deferral))
            handler.postDelayed(retryScan, deferral)
            return
        }
        // The old scan is stopped right before the new start. A throw from stopScan is ignored.
        try { scanner.stopScan(callback) } catch (_: Throwable) {}
        EncoderBenchGuard.check("BleL2capControl.scanRecover")
        val restarted = try {
            scanner.startScan(scanFilters(), scanSettings(activeScanMode), callback)
            true
        } catch (_: Throwable) {
            false
        }
        if (restarted) {
            ScanRuntime.onScanStart()
            ScanRegistry.shared.markStarted(registryName)
            logRecovery("restarted", code, step)
        } else {
            // A delayMs of -1 marks in the log that no further retry follows.
            logRecovery("restart_failed", code, step.copy(delayMs = -1))
            if (halt()) {
                handler.removeCallbacksAndMessages(null)
                onError(ScanFailurePolicy.userMessage(code))
            }
        }
    }

    // Debug builds prefix PC lines with "BENCHMARK ".
    private fun pcLogPrefix(): String = if (BuildConfig.DEBUG) "BENCHMARK " else ""

    private fun logPcDecoded(result: ScanResult, decoded: PcAnnouncement) {
        // Logs each address only when its limiter allows at the current elapsed time.
        if (!pcDecodedLog.allow(result.device.address, SystemClock.elapsedRealtime())) return
        Log.i(
            "BluetoothVideo",
            pcLogPrefix() + "pc_announcement: scanner=${stats.scanner} | rdi=${decoded.rdi.hex()} | relay=${decoded.relayCapable} | consent=${decoded.relayConsent} | codecs=${decoded.codecs} | cost=${decoded.cost} | rssi=${result.rssi}" +
                if (BuildConfig.DEBUG) " | addr=${result.device.address}" else "",
        )
    }

    private fun logPcRejected(result: ScanResult, error: PcAnnouncementError, data: ByteArray?) {
        if (!pcRejectedLog.allow(result.device.address, SystemClock.elapsedRealtime())) return
        Log.i(
            "BluetoothVideo",
            pcLogPrefix() + "pc_announcement_rejected: scanner=${stats.scanner} | error=$error | len=${data?.size ?: -1} | rssi=${result.rssi}" +
                if (BuildConfig.DEBUG) " | addr=${result.device.address}" else "",
        )
    }

    // Two lowercase hex digits per byte, for example bytes 0x0A, 0xFF give "0aff".
    private fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }

    // All recovery lines are written in debug builds only.
    private fun logRecovery(event: String, code: Int, step: ScanRecoveryStep) {
        if (!BuildConfig.DEBUG) return
        Log.i(
            "BluetoothVideo",
            "BENCHMARK scan_recovery: scanner=${stats.scanner} | event=$event | code=$code | name=${ScanFailurePolicy.name(code)} | action=${step.action.label} | attempt=${backoff.failures} | delayMs=${step.delayMs} | continuous=${scanDurationMs <= 0L} | quotaGate=${if (scanBudget == null) "off" else "on"} | sinceFirstFailureMs=${SystemClock.elapsedRealtime() - firstFailureMs}",
        )
    }

    // Built fresh for each start, so changes to compactDiscovery or pcDiscovery during the session
    // take effect on the next restart.
    private fun scanFilters(): List<ScanFilter> {
        val specs = DiscoveryScanPlan.filters(
            ScanFilterFallback.softwareFor(softwareFilter),
            compactDiscovery,
            pcDiscovery,
        )
        // Map the plan's specs to platform filters.
        return specs.map { spec ->
            when (spec) {
                is ScanFilterSpec.ServiceUuid -> ScanFilter.Builder().apply {
                    // A null mask matches the exact UUID. Otherwise only the masked bits are
                    // compared.
                    if (spec.mask == null) {
                        setServiceUuid(ParcelUuid(spec.uuid))
                    } else {
                        setServiceUuid(ParcelUuid(spec.uuid), ParcelUuid(spec.mask))
                    }
                }.build()
                // Empty data: any service data under this UUID matches.
                is ScanFilterSpec.ServiceDataAny ->
                    ScanFilter.Builder().setServiceData(ParcelUuid(spec.uuid), ByteArray(0)).build()
            }
        }
    }

    private fun scanSettings(mode: Int): ScanSettings {
        // The settings follow the mode passed in, the 1M-PHY tunable and whether PC discovery is
        // still on.
        val spec = DiscoveryScanPlan.settings(mode, scanOnLe1m(), pcDiscovery)
        return ScanSettings.Builder().apply {
            setScanMode(spec.mode)
            // A null legacy or phy leaves the builder default in place.
            spec.legacy?.let { setLegacy(it) }
            spec.phy?.let { setPhy(it) }
        }.build()
    }

    // False when the adapter can't answer.
    private fun BluetoothAdapter.extendedAdvertisingSupported(): Boolean = try {
        // Any throw from the platform property counts as not supported.
        isLeExtendedAdvertisingSupported
    } catch (_: Throwable) {
        false
    }

    // Whether scans run on the LE 1M PHY only.
    private fun scanOnLe1m(): Boolean = DebugTunables.scanLe1mOnly

    // Handles each delivered result in this order: software filter, recovery bookkeeping, relay
    // pages, title pages, name pages, announcement decoding, acceptAnnouncement, side records, and
    // finally one onPeer per new address.
    private fun addResult(result: ScanResult) {
        // Results that arrive after stop are dropped before they are counted.
        if (!running.get()) return
        // raw counts every result, including ones the software filter then drops.
        stats.raw++
        stallWatch.onResult(SystemClock.elapsedRealtime())
        // Software filter: drop results the hardware filter would have excluded.
        if (ScanFilterFallback.softwareFor(softwareFilter)) {
            val uuids = result.scanRecord?.serviceUuids?.map { it.uuid }
            // A result is kept if it matches the control service UUID, a compact candidate UUID
            // while compact discovery is on, or PC service data while PC discovery is on.
            val wanted = ScanFilterFallback.matchesService(uuids, BleL2capControlProtocol.SERVICE_UUID) ||
                (compactDiscovery && CompactDiscoveryAnnouncement.firstCandidate(uuids) != null) ||
                (pcDiscovery && result.scanRecord?.getServiceData(ParcelUuid(PcAnnouncement.UUID)) != null)
            if (!wanted) return
        }
        // Result delivery proves the radio state works.
        ScanRuntime.onScanResult()
        // Only results that pass the filter count as success for the scanner breaker.
        if (GattPoolBackoff.scannerFailing) {
            GattPoolBackoff.recordSuccess(PoolSource.SCANNER)
        }
        // Any wanted result ends a pending failure, so a later stall check and stop() no longer
        // treat the session as failing.
        failureCode?.let { code ->
            logRecovery("recovered", code, ScanRecoveryStep(ScanFailurePolicy.action(code), 0, false))
            failureCode = null
        }
        backoff.reset()

        // Only manufacturer data under key 0xFFFF is read. Every manufacturer-data path below uses
        // this value.
        val manufacturerData = result.scanRecord?.getManufacturerSpecificData(0xFFFF)
        // Relayed-call pages are consumed here and go no further.
        if (manufacturerData != null && RelayedCallsFeature.enabled) {
            // Relay pages are passed to RelayedCallsRuntime, and the result stops here only when
            // it reports the page as consumed.
            if (RelayedCallsRuntime.onScanPage(manufacturerData, result.device.address)) {
                return
            }
        }
        // Stream title pages; a page that fails to decode is dropped.
        if (PeerLabelFeature.titlePagesEnabled && TitlePageCodec.isTitlePage(manufacturerData)) {
            // A throw from the decoder becomes null.
            val page = runCatching { TitlePageCodec.decode(requireNotNull(manufacturerData)) }.getOrNull()
            if (page != null) {
                StreamTitles.pagesReceived++
                val full = StreamTitles.board.add(page)
                // onNewTitle fires only when the board has put together a full title that
                // StreamTitles.isNew reports as new for that route token.
                if (full != null && StreamTitles.isNew(page.routeToken, full)) StreamTitles.onNewTitle?.invoke()
                if (BuildConfig.DEBUG && full != null) {
                    Log.i(
                        "BluetoothVideo",
                        "BENCHMARK title_page_rx: token=%08x | chars=%d | pages=%d".format(
                            page.routeToken, full.length, StreamTitles.pagesReceived,
                        ),
                    )
                }
            }
            // Title pages never reach announcement decoding, whether or not they decoded.
            return
        }
        // Name pages feed the name window board.
        val names = NamingFeatures.visibleByNameOn()
        if (names && NamePageCodec.isNamePage(manufacturerData)) {
            // A null decode is simply ignored, but the result still stops here.
            NamePageCodec.decode(requireNotNull(manufacturerData))?.let(NameWindowBoard::onPage)
            return
        }
        // Set only in the compact branch, for private-call offers whose record AdvertTwinAds can
        // compare.
        var twinForm: AdvertTwinForm? = null
        // When manufacturer data is present, the compact and PC service forms are never consulted.
        val announcement = if (manufacturerData != null) {
            // Foreign advertisers' bytes may throw in the decoder; guard it.
            runCatching {
                DiscoveryAnnouncementCodec.decode(manufacturerData, acceptRotating, names)
            }.getOrNull() ?: run {
                // A decoder throw and a null decode are both counted as undecodable.
                stats.undecodable++
                return
            }
        } else {
            val compact = if (compactDiscovery) {
                CompactDiscoveryAnnouncement.firstCandidate(result.scanRecord?.serviceUuids?.map { it.uuid })
            } else null
            val pcData = if (pcDiscovery) {
                result.scanRecord?.getServiceData(ParcelUuid(PcAnnouncement.UUID))
            } else null
            // Each outcome either supplies the announcement or increments its counter and drops
            // the result.
            when (val announcementFormOutcome = ScanRecordForms.resolve(compact, pcData, acceptRotating)) {
                ScanRecordForms.Outcome.None -> {
                    stats.withoutAnnouncement++
                    return
                }
                ScanRecordForms.Outcome.CompactInvalid -> {
                    stats.compactInvalid++
                    return
                }
                is ScanRecordForms.Outcome.Compact -> {
                    stats.compact++
                    if (announcementFormOutcome.announcement.isPrivateCallOffer()) {
                        twinForm = AdvertTwinAds.compared(result.scanRecord?.bytes)?.let {
                            // The secondary PHY is checked only for non-legacy results, so legacy
                            // results always record false there.
                            AdvertTwinForm(result.isLegacy, !result.isLegacy && result.secondaryPhy != 0, it)
                        }
                    }
                    announcementFormOutcome.announcement
                }
                is ScanRecordForms.Outcome.Pc -> {
                    stats.pc++
                    PcCallTargets.record(announcementFormOutcome.announcement.nodeIdPrefix, SystemClock.elapsedRealtime())
                    logPcDecoded(result, announcementFormOutcome.decoded)
                    announcementFormOutcome.announcement
                }
                is ScanRecordForms.Outcome.PcStream -> {
                    stats.pc++
                    announcementFormOutcome.announcement
                }
                ScanRecordForms.Outcome.PcDisabled -> {
                    stats.pcDisabled++
                    return
                }
                is ScanRecordForms.Outcome.PcInvalid -> {
                    stats.pcInvalid++
                    logPcRejected(result, announcementFormOutcome.error, pcData)
                    return
                }
            }
        }
        // Rejected announcements are counted, and in debug builds they are logged when rejectLog
        // returns a line.
        if (!acceptAnnouncement(announcement)) {
            stats.rejected++
            if (BuildConfig.DEBUG) rejectLog.line(stats.scanner, result.device.address, announcement, result.rssi)
                ?.let { Log.i("BluetoothVideo", "BENCHMARK " + it) }
            return
        }
        stats.accepted++
        if (announcement.isWindowOffer) NameWindowBoard.onOffer(announcement)

        val device = result.device
        val address = device.address
        // The bonded check is a lambda, so the device's bond state is read only when a log line is
        // actually written.
        logAddressChurn(announcement, address, result.rssi) {
            @SuppressLint("MissingPermission")
            val bonded = runCatching { device.bondState == BluetoothDevice.BOND_BONDED }.getOrDefault(false)
            bonded
        }
        // Only direct offers (routeCost 0) that are private-call offers go to the relay runtime.
        if (RelayedCallsFeature.enabled && announcement.routeCost == 0 && announcement.isPrivateCallOffer()) {
            RelayedCallsRuntime.onScanOffer(
                BleL2capPeer(device, "", announcement),
                address,
                result.rssi,
            )
        }
        // This record and the relay offer above run before the duplicate check, so repeated
        // results from a known address still update them.
        if (PeerAddressBook.enabled()) PeerAddressBook.shared.record(PeerAddressBook.prefixKey(announcement.nodeIdPrefix), address, announcement.routeCost)
        // One card per address unless duplicates are requested.
        if (!seenAddresses.add(address) && !reportDuplicates) return

        // The name is fixed by the first result from an address: scan-record name, then device
        // name, then "Nearby device".
        val deviceName = deviceNames.getOrPut(address) {
            result.scanRecord?.deviceName ?: runCatching { device.name }.getOrNull() ?: "Nearby device"
        }
        // Rotating announcements carry no stable node ID to show.
        val idStrength = if (announcement.rotating) "rotating ID" else announcement.nodeIdPrefix.hex()
        // The label looks like "Nearby device [rotating ID] (address)". advertisedName is null
        // whenever the name equals the placeholder.
        onPeer(BleL2capPeer(
            device = device,
            label = "$deviceName [$idStrength] ($address)",
            announcement = announcement,
            advertisedName = deviceName.takeUnless { it == "Nearby device" },
            twinForm = twinForm,
        ))
    }

    private fun logAddressChurn(
        announcement: DiscoveryAnnouncement,
        address: String,
        rssi: Int,
        bonded: () -> Boolean,
    ) {
        // Debug builds only. This tracks both directions between addresses and node prefixes.
        if (!BuildConfig.DEBUG) return
        val node = announcement.nodeIdPrefix.hex()
        if (announcement.rotating) {
            // When the map passes 2000 entries it is cleared completely, not trimmed.
            if (lastNodeByAddress.size > 2_000) lastNodeByAddress.clear()
            // A change of node behind the same address is logged only for rotating announcements.
            val reused = lastNodeByAddress.put(address, node)
            if (reused != null && reused != node) {
                Log.i(
                    "BluetoothVideo",
                    "BENCHMARK rotid_address_reuse: event=observed | scanner=${stats.scanner} | address=$address | node=$node | previousNode=$reused | wallMs=${System.currentTimeMillis()} | bonded=${bonded()}",
                )
            }
        }
        val previous = lastAddressByNode.put(node, address)
        // An unchanged address for a node writes nothing. A new or first address writes one line.
        if (previous == address) return
        Log.i(
            "BluetoothVideo",
            "BENCHMARK adv_address_seen: scanner=${stats.scanner} | node=$node | version=${announcement.version} | address=$address | previous=${previous ?: "none"} | elapsedMs=${SystemClock.elapsedRealtime()} | wallMs=${System.currentTimeMillis()} | rssi=$rssi | bonded=${bonded()}",
        )
    }

    private fun logScanStats() {
        // Stops reposting once the session is no longer running.
        if (!running.get()) return
        stats.logIfDebug("running mode=$activeScanMode")
        handler.postDelayed({ logScanStats() }, SCAN_STATS_INTERVAL_MS)
    }

    @SuppressLint("MissingPermission")
    private fun stop(notify: Boolean) {
        // scanLock makes halt plus stopScan atomic against beginScan's start. halt() makes sure
        // only the first stop goes on.
        val shouldStop = synchronized(scanLock) {
            halt().also { if (it) try { adapter.bluetoothLeScanner?.stopScan(callback) } catch (_: Throwable) {} }
        }
        if (!shouldStop) return
        stats.logIfDebug("stopped")
        // Cancels every posted runnable: retries, stall checks, deferrals, the timed stop and
        // stats.
        handler.removeCallbacksAndMessages(null)
        if (notify) {
            val code = failureCode
            // An unrecovered failure with no peers seen is reported as an error. If peers were
            // seen, onFinished gets their count even with a failure pending.
            if (code != null && seenAddresses.isEmpty()) {
                logRecovery("gave_up", code, ScanRecoveryStep(ScanFailurePolicy.action(code), -1, true))
                onError(ScanFailurePolicy.userMessage(code))
                return
            }
            onFinished(seenAddresses.size)
        }
    }

    /** Whether the running scan is in low-latency mode. */
    fun isLowLatency(): Boolean = running.get() && activeScanMode == ScanSettings.SCAN_MODE_LOW_LATENCY

    /** Human-readable scan mode for headline logs. */
    fun scanModeLabel(): String = when {
        // Checked first, so a stopped session reports "none" whatever mode was last set.
        !running.get() -> "none"
        activeScanMode == ScanSettings.SCAN_MODE_LOW_LATENCY -> "low_latency"
        activeScanMode == ScanSettings.SCAN_MODE_BALANCED -> "balanced"
        activeScanMode == ScanSettings.SCAN_MODE_LOW_POWER -> "low_power"
        else -> "other($activeScanMode)"
    }

    // Stops without calling onFinished or onError.
    override fun close() = stop(notify = false)

    private companion object {
        // Length of a timed session when the caller passes no duration.
        const val DEFAULT_SCAN_DURATION_MS = 8_000L
        // Time spent in low latency before a continuous session switches to balanced.
        const val LOW_LATENCY_SCAN_BURST_MS = 8_000L
        // Interval between debug scan-stats lines.
        const val SCAN_STATS_INTERVAL_MS = 10_000L
    }

}
