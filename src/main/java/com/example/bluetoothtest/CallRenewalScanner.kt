package com.example.bluetoothtest

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.ParcelUuid
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

/**
 * BLE discovery for the offerer leg of a call renewal, registered under its
 * own scan registry name.
 */
class CallRenewalScanner(private val adapter: BluetoothAdapter) {
    @Volatile
    private var callback: ScanCallback? = null
    private val running = AtomicBoolean(false)

    /**
     * Start scanning for [uuid]. Returns true when already running or the
     * scan started; false when the adapter has no scanner, no scan start
     * could be reserved, or starting the scan threw.
     */
    fun start(
        uuid: UUID,
        onFound: (BluetoothDevice) -> Unit,
    ): Boolean {
        // Checked before claiming running, so a missing scanner leaves no flag to reset.
        val scanner = adapter.bluetoothLeScanner ?: return false
        // Only one caller flips running to true. A concurrent or repeated start reports success
        // without starting a second scan.
        if (!running.compareAndSet(false, true)) return true
        // Reserve a scan start, waiting at most two seconds.
        if (!ScanPolicy.reserveBlocking(
                ScanStartGate.shared,
                runCatching { BluetoothTransportPolicy.scanBudget() }.getOrNull(),
                2000L,
            )
        ) {
            // Release the flag so a later start can try again.
            running.set(false)
            return false
        }
        val cb =
            object : ScanCallback() {
                override fun onScanResult(
                    callbackType: Int,
                    result: ScanResult,
                ) {
                    // Drops results that arrive after stop has cleared running.
                    if (running.get()) onFound(result.device)
                }
            }
        // Stored before startScan so stop can find the callback as soon as the scan exists.
        callback = cb
        val filter =
            ScanFilter
                .Builder()
                .setServiceUuid(ParcelUuid(uuid))
                .build()
        val settings =
            ScanSettings
                .Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build()
        EncoderBenchGuard.check("CallRenewalScanner.start")
        return try {
            scanner.startScan(listOf(filter), settings, cb)
            // Registered so a revoke stops this scan; there is no keepalive
            // to reclaim.
            ScanRegistry.register(
                name = REGISTRY_NAME,
                stop = { stop() },
                start = {},
                renewable = false,
                restartable = false,
            )
            // A stop that ran before the scan started or registered found nothing to undo,
            // so the scan and registration it missed are undone here.
            if (!running.get() || callback !== cb) {
                runCatching { scanner.stopScan(cb) }
                if (!running.get()) ScanRegistry.unregister(REGISTRY_NAME)
            }
            true
        } catch (e: RuntimeException) {
            // The scan did not start and nothing was registered, so only the flag is undone.
            running.set(false)
            false
        }
    }

    fun stop() {
        // Only the call that flips running to false stops and unregisters. A revoke arriving after
        // stop does nothing.
        if (!running.compareAndSet(true, false)) return
        // Errors from stopScan are swallowed, for example when the adapter is already off.
        callback?.let { cb -> runCatching { adapter.bluetoothLeScanner?.stopScan(cb) } }
        callback = null
        ScanRegistry.unregister(REGISTRY_NAME)
    }

    private companion object {
        const val REGISTRY_NAME = "call-renewal-scan"
    }
}
