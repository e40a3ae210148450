package com.example.bluetoothtest

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Build
import android.os.ParcelUuid
import java.util.Locale
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

/**
 * The dialling half of the inbound probe: finds an [InboundProbeServer] by its service UUID,
 * then dials it [InboundProbeConfig.dials] times, [InboundProbeConfig.gapMs] apart. Each dial
 * connects, subscribes to the notify characteristic and writes at the offered rate for the hold
 * time; [InboundProbeVerdict] classifies it and one result line is emitted, then a tally.
 * [run] blocks its thread; every deadline is on [InboundProbe.nowMs].
 */
@SuppressLint("MissingPermission")
internal class InboundProbeDialer(
    private val context: Context,
    private val config: InboundProbeConfig,
    private val emit: (String) -> Unit,
) {
    /** One dial's GATT events, handed to the dialling thread through permits. */
    private class Dial : BluetoothGattCallback() {
        val connected = Semaphore(0)
        val discovered = Semaphore(0)
        val mtuChanged = Semaphore(0)
        val subscribed = Semaphore(0)
        val acked = Semaphore(0)
        val ackedBytes = AtomicLong(0)
        @Volatile var up = false
        @Volatile var everUp = false
        @Volatile var connectStatus: Int? = null
        /** The status of a drop while the link was up, not of our own disconnect. */
        @Volatile var linkStatus: Int? = null
        @Volatile var closing = false
        @Volatile var mtu = 23
        @Volatile var pendingBytes = 0
        /** When the server was last heard from: a write acknowledged or a notification. */
        @Volatile var lastHeardMs = 0L

        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                up = true
                everUp = true
                connectStatus = status
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                if (up && !closing) linkStatus = status
                if (!everUp) connectStatus = status
                up = false
                // Wakes a write waiting for its acknowledgement.
                acked.release()
            }
            connected.release()
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            discovered.release()
        }

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) this.mtu = mtu
            mtuChanged.release()
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            subscribed.release()
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                ackedBytes.addAndGet(pendingBytes.toLong())
                lastHeardMs = InboundProbe.nowMs()
            }
            acked.release()
        }

        // The value-carrying form (API 33) calls this one by default.
        @Deprecated("Deprecated in Java")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            lastHeardMs = InboundProbe.nowMs()
        }
    }

    /** Runs the whole sweep, then emits the tally. */
    fun run() {
        val adapter = InboundProbe.adapter(context)
        if (adapter == null) {
            emit(InboundProbeLog.dial("scan", 0, null, now(), "found=false | reason=no adapter"))
            return
        }
        val tally = LinkedHashMap<InboundProbeResult, Int>()
        var target: BluetoothDevice? = null
        var timeoutsInRow = 0
        var done = 0
        while (true) {
            val delay = InboundProbeSchedule.nextDelayMs(config, done) ?: break
            pause(delay)
            if (target == null || InboundProbeSchedule.shouldRescan(timeoutsInRow)) {
                target = scan(adapter) ?: break
                timeoutsInRow = 0
            }
            done++
            val result = dial(done, target)
            timeoutsInRow = if (result == InboundProbeResult.CONNECT_TIMEOUT) timeoutsInRow + 1 else 0
            tally[result] = (tally[result] ?: 0) + 1
        }
        val counts = tally.entries.map { "${it.key.label}=${it.value}" }
        emit(InboundProbeLog.dial("summary", 0, target?.address, now(), (listOf("dials=$done") + counts).joinToString(" | ")))
    }

    /** The first device advertising the probe service, or null when none shows within [SCAN_TIMEOUT_MS]. */
    private fun scan(adapter: BluetoothAdapter): BluetoothDevice? {
        val scanner = adapter.bluetoothLeScanner
        if (scanner == null) {
            emit(InboundProbeLog.dial("scan", 0, null, now(), "found=false | reason=no scanner"))
            return null
        }
        val found = AtomicReference<BluetoothDevice?>()
        val failure = AtomicReference<Int?>()
        val seen = Semaphore(0)
        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                if (found.compareAndSet(null, result.device)) seen.release()
            }

            override fun onScanFailed(errorCode: Int) {
                failure.set(errorCode)
                seen.release()
            }
        }
        val started = now()
        EncoderBenchGuard.check("InboundProbe.scan")
        val filter = ScanFilter.Builder().setServiceUuid(ParcelUuid(InboundProbe.SERVICE_UUID)).build()
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        scanner.startScan(listOf(filter), settings, callback)
        await(seen, SCAN_TIMEOUT_MS)
        runCatching { scanner.stopScan(callback) }
        val device = found.get()
        emit(
            InboundProbeLog.dial(
                "scan", 0, device?.address, now(),
                "found=${device != null} | scanMs=${now() - started}" + (failure.get()?.let { " | code=$it" } ?: ""),
            ),
        )
        return device
    }

    /** One dial: connect, find the service, subscribe, then hold the link writing at the offered rate. */
    private fun dial(index: Int, device: BluetoothDevice): InboundProbeResult {
        val d = Dial()
        EncoderBenchGuard.check("InboundProbe.dial")
        val gatt = device.connectGatt(context, false, d, BluetoothDevice.TRANSPORT_LE)
        var serviceFound = false
        var heldMs = 0L
        var silentMs = 0L
        if (gatt != null && await(d.connected, CONNECT_TIMEOUT_MS) && d.up) {
            gatt.discoverServices()
            val service = if (await(d.discovered, STEP_TIMEOUT_MS)) gatt.getService(InboundProbe.SERVICE_UUID) else null
            val write = service?.getCharacteristic(InboundProbe.WRITE_UUID)
            val notify = service?.getCharacteristic(InboundProbe.NOTIFY_UUID)
            if (write != null && notify != null) {
                serviceFound = true
                if (gatt.requestMtu(InboundProbe.MTU_REQUEST)) await(d.mtuChanged, STEP_TIMEOUT_MS)
                subscribe(gatt, notify, d)
                val start = now()
                silentMs = hold(gatt, write, d, start)
                heldMs = now() - start
            }
        }
        // Our own disconnect is no link status.
        d.closing = true
        gatt?.disconnect()
        gatt?.close()
        val acked = d.ackedBytes.get()
        val result = InboundProbeVerdict.classify(
            connected = d.everUp,
            connectStatus = d.connectStatus,
            serviceFound = serviceFound,
            linkStatus = d.linkStatus,
            silentMs = silentMs,
            heldMs = heldMs,
            targetHoldMs = config.holdMs,
            ackedBytes = acked,
            offeredKbps = config.kbps,
        )
        val kbps = InboundProbeVerdict.achievedKbps(acked, heldMs)
        emit(
            InboundProbeLog.dial(
                "result", index, device.address, now(),
                "result=${result.label} | heldMs=$heldMs | bytes=$acked | " +
                    "kbps=${"%.1f".format(Locale.US, kbps)} | mtu=${d.mtu} | silentMs=$silentMs",
            ),
        )
        return result
    }

    @Suppress("DEPRECATION")
    private fun subscribe(gatt: BluetoothGatt, notify: BluetoothGattCharacteristic, d: Dial) {
        gatt.setCharacteristicNotification(notify, true)
        val cccd = notify.getDescriptor(InboundProbe.CCCD_UUID) ?: return
        val enable = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        val sent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            gatt.writeDescriptor(cccd, enable) == BluetoothStatusCodes.SUCCESS
        } else {
            cccd.value = enable
            gatt.writeDescriptor(cccd)
        }
        if (sent) await(d.subscribed, STEP_TIMEOUT_MS)
    }

    /**
     * Writes one chunk at a time (each acknowledged before the next) while the bytes offered stay
     * within [InboundProbeSchedule.allowedBytes], until the hold time ends or the link drops.
     * Returns the longest time the server went unheard.
     */
    @Suppress("DEPRECATION")
    private fun hold(gatt: BluetoothGatt, write: BluetoothGattCharacteristic, d: Dial, start: Long): Long {
        val payload = ByteArray(InboundProbeSchedule.chunkBytes(d.mtu)) { 87 }
        d.pendingBytes = payload.size
        d.lastHeardMs = start
        var offered = 0L
        var inFlight = false
        var longestSilence = 0L
        while (d.up) {
            val elapsed = now() - start
            longestSilence = maxOf(longestSilence, now() - d.lastHeardMs)
            if (elapsed >= config.holdMs) break
            if (inFlight) {
                if (d.acked.tryAcquire(POLL_MS, TimeUnit.MILLISECONDS)) inFlight = false
                continue
            }
            if (offered >= InboundProbeSchedule.allowedBytes(config.kbps, elapsed)) {
                Thread.sleep(POLL_MS)
                continue
            }
            // Marked before the call: the acknowledgement may arrive inside it.
            inFlight = true
            val sent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                gatt.writeCharacteristic(write, payload, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) ==
                    BluetoothStatusCodes.SUCCESS
            } else {
                write.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                write.value = payload
                gatt.writeCharacteristic(write)
            }
            if (sent) {
                offered += payload.size
            } else {
                // A busy stack gives no callback; try again on the next poll.
                inFlight = false
                Thread.sleep(POLL_MS)
            }
        }
        return longestSilence
    }

    private fun now(): Long = InboundProbe.nowMs()

    /** Waits for one permit until [timeoutMs] has passed on the probe's clock. */
    private fun await(permit: Semaphore, timeoutMs: Long): Boolean {
        val deadline = now() + timeoutMs
        while (true) {
            if (permit.tryAcquire(POLL_MS, TimeUnit.MILLISECONDS)) return true
            if (now() >= deadline) return false
        }
    }

    private fun pause(ms: Long) {
        val until = now() + ms
        while (now() < until) Thread.sleep(POLL_MS)
    }

    private companion object {
        const val SCAN_TIMEOUT_MS = 30_000L
        const val CONNECT_TIMEOUT_MS = 15_000L
        /** Service discovery, MTU exchange and subscription each. */
        const val STEP_TIMEOUT_MS = 5_000L
        const val POLL_MS = 20L
    }
}
