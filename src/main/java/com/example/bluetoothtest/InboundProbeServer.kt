/*
 * Runs the phone side of the inbound probe: a GATT server that a remote client connects to, writes
 * bytes into and optionally receives notifications from, while a connectable advertisement keeps
 * it findable. After start opens the server and registers the service, onServiceAdded brings up
 * advertising, and each later connect or disconnect stops and restarts it through one restart path
 * that collapses overlapping requests. GATT callbacks on binder threads fill the shared clients
 * map and per-client counters, and a main-looper tick reads them every TICK_MS to emit stats lines
 * and send one notification per subscribed client.
 */
package com.example.bluetoothtest

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * The phone-server half of the inbound probe: a GATT server carrying the probe
 * service, advertised connectable, counting the bytes each client writes and
 * notifying 20-byte payloads back to clients that enabled notifications. A
 * stats line per client is emitted every [TICK_MS].
 */
internal class InboundProbeServer(
    private val context: Context,
    private val emit: (String) -> Unit,
) {
    /**
     * Set once by start; stays null until then, so notifyOne and write responses do nothing before
     * start runs.
     */
    private var server: BluetoothGattServer? = null

    private val handler = Handler(Looper.getMainLooper())
    private var notifyCharacteristic: BluetoothGattCharacteristic? = null

    /** Connected clients keyed by address: the stats tick walks it per client.
     *  [ConcurrentHashMap] because GATT callbacks land on binder threads while
     *  the tick reads it on the main looper. */
    private val clients = ConcurrentHashMap<String, Client>()

    private var advertising = false

    /** Set while a stop-then-start of the advertiser is queued, so overlapping
     *  restarts collapse into one. */
    private var startPending = false

    /**
     * Per-connection state created on connect and discarded on disconnect. A reconnect from the
     * same address gets a fresh Client, so byte counts and connect time restart from zero.
     */
    private class Client(
        val device: BluetoothDevice,
        val connectedAtMs: Long,
    ) {
        /** Bytes written by this client (client → phone). */
        val bytes = AtomicLong(0)
        /**
         * Byte total at the previous tick. It is read and written only on the main looper by the
         * tick, so it needs no atomic or volatile.
         */
        var lastTickBytes: Long = 0

        /**
         * Written from binder-thread descriptor writes and read by the tick on the main looper,
         * hence volatile.
         */
        @Volatile
        var notifyEnabled: Boolean = false

        /** Negotiated ATT MTU; 23 until the client exchanges MTU. */
        @Volatile
        var mtu: Int = 23
    }

    /**
     * Posted first by start, TICK_MS after the server opens, and it re-posts itself at the end of
     * every pass.
     */
    private val tick = object : Runnable {
        override fun run() {
            clients.entries.forEach { (address, client) ->
                val total = client.bytes.get()
                // The delta in bytes times 8 over a tick in ms gives kilobits per second. For
                // example, 5000 new bytes in 2000 ms is 40000 bits / 2000 = 20.0 kbps.
                val kbps = (total - client.lastTickBytes) * 8.0 / TICK_MS
                client.lastTickBytes = total
                emit(
                    InboundProbeLog.server(
                        "stats", address, clients.size, InboundProbe.nowMs(),
                        "bytes=$total | kbps=${"%.1f".format(Locale.US, kbps)} | mtu=${client.mtu}",
                    ),
                )
                // One 20-byte notification per tick per subscribed client, so the phone-to-client
                // direction carries about 0.08 kbps.
                if (client.notifyEnabled) notifyOne(address)
            }
            handler.postDelayed(this, TICK_MS)
        }
    }

    private val advertiseCallback = object : AdvertiseCallback() {
        override fun onStartSuccess(settingsInEffect: AdvertiseSettings) {
            // Only the success callback sets this flag.
            advertising = true
            emit(InboundProbeLog.server("advertising", null, clients.size, InboundProbe.nowMs(), "ok=true"))
        }

        override fun onStartFailure(errorCode: Int) {
            emit(
                InboundProbeLog.server(
                    "advertising", null, clients.size, InboundProbe.nowMs(),
                    "ok=false | code=$errorCode",
                ),
            )
            // Already advertising needs no retry; any other failure is retried.
            if (errorCode != ADVERTISE_FAILED_ALREADY_STARTED) {
                // A retry goes through restartAdvertising, so it waits one second and merges with
                // any restart already queued.
                restartAdvertising(1000L)
            }
        }
    }

    private val callback = object : BluetoothGattServerCallback() {
        override fun onServiceAdded(status: Int, service: BluetoothGattService) {
            emit(InboundProbeLog.server("service", null, 0, InboundProbe.nowMs(), "status=$status"))
            // Advertising starts only after a successful registration. A failed status is logged
            // and leaves the server unadvertised.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Service is registered: bring up the advertiser.
                restartAdvertising(delayMs = 0L)
            }
        }

        override fun onConnectionStateChange(device: BluetoothDevice, status: Int, newState: Int) {
            val msNow = InboundProbe.nowMs()
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    clients[device.address] = Client(device, connectedAtMs = msNow)
                    emit(InboundProbeLog.server("connect", device.address, clients.size, msNow, "status=$status"))
                    // After a connect, advertising is stopped and queued to start again 300 ms
                    // later, so further clients can still find the server.
                    restartAdvertising(300L)
                }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    // remove returns null for an address that was never tracked; the log line then
                    // reports bytes and lifeMs as 0.
                    val gone = clients.remove(device.address)
                    emit(
                        InboundProbeLog.server(
                            "disconnect", device.address, clients.size, msNow,
                            "status=$status | bytes=${gone?.bytes?.get() ?: 0L}" +
                                " | lifeMs=${gone?.let { msNow - it.connectedAtMs } ?: 0L}",
                        ),
                    )
                    restartAdvertising(300L)
                }
            }
        }

        override fun onConnectionUpdated(
            device: BluetoothDevice,
            interval: Int,
            latency: Int,
            timeout: Int,
            status: Int,
        ) {
            // Connection-parameter updates go only to the shared parameter log, tagged with the
            // peripheral role.
            LeConnectionParameterLog.record(
                link = "inbound-probe",
                role = LeLinkRole.PERIPHERAL,
                address = device.address,
                interval = interval,
                latency = latency,
                timeout = timeout,
                status = status,
            )
        }

        /** Records the negotiated ATT MTU for the client. */
        override fun onMtuChanged(device: BluetoothDevice, mtu: Int) {
            // A client missing from the map is logged but not updated. The tick prints this value,
            // and it stays 23 until a change arrives.
            clients[device.address]?.let { it.mtu = mtu }
            emit(InboundProbeLog.server("mtu", device.address, clients.size, InboundProbe.nowMs(), "mtu=$mtu"))
        }

        override fun onCharacteristicWriteRequest(
            device: BluetoothDevice, requestId: Int, characteristic: BluetoothGattCharacteristic,
            preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray?,
        ) {
            // Counts the payload size of every write request on any characteristic, with or
            // without response. Writes from an address not in the map and null values add nothing.
            clients[device.address]?.bytes?.addAndGet((value?.size ?: 0).toLong())
            // The response echoes the offset and value back. Write-without-response requests skip
            // it.
            if (responseNeeded) server?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value)
        }

        /** Client enabling or disabling notifications through the CCCD. */
        override fun onDescriptorWriteRequest(
            device: BluetoothDevice,
            requestId: Int,
            descriptor: BluetoothGattDescriptor,
            preparedWrite: Boolean,
            responseNeeded: Boolean,
            offset: Int,
            value: ByteArray?,
        ) {
            if (descriptor.uuid == InboundProbe.CCCD_UUID) {
                val client = clients[device.address]
                // Only the first CCCD byte decides. For example, 01 00 (notify) and 02 00
                // (indicate) both enable, while 00 00 or an empty value disables.
                val enabled = value != null && value.isNotEmpty() && value[0] != 0.toByte()
                client?.notifyEnabled = enabled
            }
            if (responseNeeded) server?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value)
        }
    }

    /**
     * Expected to be called once. If openGattServer returns null, checkNotNull throws
     * IllegalStateException and nothing else is set up.
     */
    fun start() {
        val manager = context.getSystemService(BluetoothManager::class.java)
        EncoderBenchGuard.check("InboundProbe.gattServer")
        val s = checkNotNull(manager.openGattServer(context, callback)) { "openGattServer returned null" }
        server = s

        // The primary service has a write characteristic that accepts both write types and a
        // notify characteristic with a CCCD for subscription.
        val service = BluetoothGattService(InboundProbe.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(
            BluetoothGattCharacteristic(
                InboundProbe.WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE,
            ),
        )
        // With permissions 0, this characteristic carries data only through notifications.
        val notify = BluetoothGattCharacteristic(
            InboundProbe.NOTIFY_UUID,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            0,
        )
        notify.addDescriptor(
            BluetoothGattDescriptor(
                InboundProbe.CCCD_UUID,
                BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE,
            ),
        )
        service.addCharacteristic(notify)
        // Kept so notifyOne can notify on the same characteristic instance that was added to the
        // service.
        notifyCharacteristic = notify

        // Registration completes asynchronously in onServiceAdded, and that callback starts
        // advertising.
        s.addService(service)
        handler.postDelayed(tick, TICK_MS)
    }

    /**
     * Returns silently if the server, the notify characteristic or the client is absent. A client
     * that disconnected since the tick read it is simply skipped.
     */
    private fun notifyOne(address: String) {
        val s = server ?: return
        val characteristic = notifyCharacteristic ?: return
        val client = clients[address] ?: return
        // 20 bytes is the payload that fits the default 23-byte MTU minus the 3-byte ATT header,
        // so it is sent whatever MTU was negotiated.
        val payload = ByteArray(20) { 90 }
        runCatching {
            // API 33 and later pass the value in the call. Older releases need it set on the
            // characteristic first. runCatching drops any exception from either path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                s.notifyCharacteristicChanged(client.device, characteristic, false, payload)
            } else {
                characteristic.value = payload
                s.notifyCharacteristicChanged(client.device, characteristic, false)
            }
        }
    }

    private fun restartAdvertising(delayMs: Long) {
        // Stop the current advertiser, then start again after [delayMs]; a restart
        // already queued absorbs this one.
        handler.post {
            // All reads and writes of startPending happen on the main looper, so no locking is
            // needed. While a start is pending, later requests are dropped and the earliest delay
            // wins. For example, a connect at t=0 schedules a start at 300 ms, and a disconnect at
            // t=100 does not push it later.
            if (startPending) return@post
            startPending = true
            runCatching {
                InboundProbe.adapter(context)?.bluetoothLeAdvertiser?.stopAdvertising(advertiseCallback)
            }
            advertising = false
            handler.postDelayed({ startAdvertising() }, delayMs)
        }
    }

    private fun startAdvertising() {
        // Cleared first, so any restart requested from here on queues a new cycle, even if this
        // start fails.
        startPending = false
        val advertiser = InboundProbe.adapter(context)?.bluetoothLeAdvertiser
        // With no adapter or advertiser, the failure is logged and no retry is scheduled from
        // here.
        if (advertiser == null) {
            emit(
                InboundProbeLog.server(
                    "advertising", null, clients.size, InboundProbe.nowMs(),
                    "ok=false | reason=no advertiser",
                ),
            )
            return
        }
        // Connectable, high power, no timeout.
        val settings = AdvertiseSettings.Builder()
            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
            .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
            .setConnectable(true)
            .setTimeout(0)
            .build()
        // The advertisement carries only the service UUID and no device name, so a scanner can
        // find the server by filtering on that UUID.
        val data = AdvertiseData.Builder()
            .setIncludeDeviceName(false)
            .addServiceUuid(ParcelUuid(InboundProbe.SERVICE_UUID))
            .build()
        EncoderBenchGuard.check("InboundProbe.advertise")
        // Exceptions thrown synchronously are logged by class name. Asynchronous failures arrive
        // in onStartFailure instead.
        runCatching { advertiser.startAdvertising(settings, data, advertiseCallback) }
            .onFailure { e ->
                emit(
                    InboundProbeLog.server(
                        "advertising", null, clients.size, InboundProbe.nowMs(),
                        "ok=false | reason=${e.javaClass.simpleName}",
                    ),
                )
            }
    }

    private companion object {
        /**
         * Serves both as the stats interval and as the divisor in the tick's kbps calculation.
         */
        const val TICK_MS = 2000L
    }
}
