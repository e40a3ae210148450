/*
 * Runs a one-way Bluetooth LE GATT throughput test between two devices. Either side can be the
 * GATT server, which advertises a service and then receives writes or sends notifications, or the
 * GATT client, which connects and then writes or subscribes. A start method sets running and the
 * role, PHY and duration fields that the framework callbacks read later. The client chain goes
 * connect, MTU request, service discovery, then a sender thread or a subscription; the server
 * waits for data writes or a CCCD enable. Each stream is a start packet, data packets and an end
 * packet, tagged by a leading type byte; sender threads block per packet on a latch released by
 * the matching callback, and every ending funnels into finish or close, which release resources
 * and call onFinished.
 */
package com.example.bluetoothtest

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import java.io.Closeable
import java.io.IOException
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/**
 * finished and notificationStarted are never cleared, so onFinished and the notification sender
 * thread fire at most once per instance, even if a start method is called again after a run ends.
 */
class BleGattBenchmark(
    context: Context,
    private val adapter: BluetoothAdapter,
    private val reportStatus: (String) -> Unit,
    private val onFinished: () -> Unit,
    val config: GattBenchmarkConfig = GattBenchmarkConfig(),
) : Closeable {
    /**
     * openGattServer and connectGatt both use the application context, so the instance does not
     * keep the passed context itself.
     */
    private val appContext = context.applicationContext
    private val bluetoothManager = appContext.getSystemService(BluetoothManager::class.java)
    /**
     * True from a start method until finish or close; the sender loops poll it, and fail only
     * prints its message while it is set.
     */
    val running = AtomicBoolean(false)
    /**
     * Lets finish and close together invoke onFinished at most once.
     */
    private val finished = AtomicBoolean(false)
    /**
     * The client connection, set by startClient and disconnected and closed in closeResources.
     */
    @Volatile
    private var gatt: BluetoothGatt? = null
    @Volatile
    var gattServer: BluetoothGattServer? = null
    /**
     * Sender thread; closeResources interrupts it, which ends a sleep in pace or a latch wait
     * early.
     */
    var worker: Thread? = null
    /**
     * Handshake for client writes: write installs a fresh one-count latch, onCharacteristicWrite
     * stores writeStatus and counts down, and the worker reads writeStatus after the wait.
     */
    @Volatile
    var writeLatch: CountDownLatch? = null
    @Volatile
    var writeStatus = BluetoothGatt.GATT_FAILURE
    /**
     * Same handshake for server notifications; closeResources also counts it down, so a blocked
     * notify wakes, finds GATT_FAILURE and throws.
     */
    @Volatile
    var notifyLatch: CountDownLatch? = null
    @Volatile
    var notifyStatus = BluetoothGatt.GATT_FAILURE
    /**
     * Last MTU reported by either side's callback; each sender reads it once when it starts, so a
     * later change does not resize a running stream.
     */
    @Volatile
    var mtu = DEFAULT_MTU
    val notificationStarted = AtomicBoolean(false)
    /**
     * Set in startServer and read by the notification sender thread only once the peer subscribes.
     */
    @Volatile
    var notificationDurationSeconds = 0
    @Volatile
    var clientReceivesNotifications = false
    @Volatile
    var serverSendsNotifications = false
    /**
     * Assigned before the server opens or the client connects, because the connection callbacks
     * read it.
     */
    lateinit var requestedPhy: BlePhyPreference

    /**
     * Receiver timing; it stays 0 until a start packet arrives, so data packets before that are
     * not counted.
     */
    @Volatile
    private var startedNs = 0L

    /**
     * Window for the periodic RX rate line; reset after each report.
     */
    @Volatile
    private var reportNs = 0L

    @Volatile
    private var reportBytes = 0L

    /**
     * Data bytes since the last start packet, used for the totals and the FINAL line.
     */
    @Volatile
    private var totalBytes = 0L

    /**
     * Prefixes every status line with config.label.
     */
    private val onStatus = { message: String -> reportStatus(config.label + message) }

    /**
     * Server-side callbacks; the framework calls them on its own threads, so values reach the
     * worker through the volatile fields above.
     */
    private val serverCallback = object : BluetoothGattServerCallback() {
        override fun onConnectionStateChange(
            device: BluetoothDevice,
            status: Int,
            newState: Int,
        ) {
            // Only a successful connect applies the PHY preference; readPhy then reports the PHY
            // in use through onPhyRead.
            if (status == BluetoothGatt.GATT_SUCCESS &&
                newState == BluetoothProfile.STATE_CONNECTED
            ) {
                gattServer?.setPreferredPhy(
                    device,
                    requestedPhy.mask,
                    requestedPhy.mask,
                    requestedPhy.option,
                )
                gattServer?.readPhy(device)
            }
        }

        // Fires when the client asks for a new MTU; the notification sender sizes its packets from
        // this value.
        override fun onMtuChanged(device: BluetoothDevice, newMtu: Int) {
            mtu = newMtu
            onStatus("GATT ${if (serverSendsNotifications) "NOTIFY TX" else "RX"} MTU $newMtu")
        }

        override fun onPhyUpdate(
            device: BluetoothDevice,
            txPhy: Int,
            rxPhy: Int,
            status: Int,
        ) {
            reportPhy(if (serverSendsNotifications) "NOTIFY TX" else "RX", txPhy, rxPhy, status)
        }

        override fun onPhyRead(
            device: BluetoothDevice,
            txPhy: Int,
            rxPhy: Int,
            status: Int,
        ) {
            reportPhy(if (serverSendsNotifications) "NOTIFY TX" else "RX", txPhy, rxPhy, status)
        }

        // Passes connection parameter updates to LeConnectionParameterLog, tagged as the
        // peripheral side.
        @Suppress("OPT_IN_USAGE")
        @OptIn(ExperimentalLeConnectionParametersApi::class)
        override fun onConnectionUpdated(
            device: BluetoothDevice,
            interval: Int,
            latency: Int,
            timeout: Int,
            status: Int,
        ) {
            LeConnectionParameterLog.record(
                "gatt-benchmark",
                LeLinkRole.PERIPHERAL,
                device.address,
                interval,
                latency,
                timeout,
                status,
            )
        }

        // Data writes without response need no reply, while the start, fence and end writes use
        // the default type and are answered here; that answer is what the client's write call
        // waits for.
        override fun onCharacteristicWriteRequest(
            device: BluetoothDevice,
            requestId: Int,
            characteristic: BluetoothGattCharacteristic,
            preparedWrite: Boolean,
            responseNeeded: Boolean,
            offset: Int,
            value: ByteArray,
        ) {
            // Accepts only whole, non-prepared, non-empty writes to the data characteristic; the
            // non-empty check matters because handleIncoming reads value[0] without checking the
            // length.
            val valid = characteristic.uuid == DATA_UUID &&
                !preparedWrite &&
                offset == 0 &&
                value.isNotEmpty()
            // handleIncoming returns true only for the end packet, and it runs before the response
            // below.
            val finished = valid && handleIncoming(value)
            if (responseNeeded) {
                gattServer?.sendResponse(
                    device,
                    requestId,
                    if (valid) BluetoothGatt.GATT_SUCCESS else BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED,
                    0,
                    null,
                )
            }
            // Keeps the connection open for END_GRACE_MS after the end packet before finish runs
            // on the main looper.
            if (finished) {
                Handler(Looper.getMainLooper()).postDelayed({ finish() }, END_GRACE_MS)
            }
        }

        override fun onDescriptorWriteRequest(
            device: BluetoothDevice,
            requestId: Int,
            descriptor: BluetoothGattDescriptor,
            preparedWrite: Boolean,
            responseNeeded: Boolean,
            offset: Int,
            value: ByteArray,
        ) {
            // Only a notification-transmitter server accepts the CCCD write, and only with the
            // exact enable-notifications value; a disable or indications value is refused.
            val valid = serverSendsNotifications &&
                descriptor.uuid == CCCD_UUID &&
                !preparedWrite &&
                offset == 0 &&
                value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
            if (responseNeeded) {
                gattServer?.sendResponse(
                    device,
                    requestId,
                    if (valid) BluetoothGatt.GATT_SUCCESS else BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED,
                    0,
                    null,
                )
            }
            // compareAndSet lets only the first valid subscription start the sender; a later
            // re-subscription is answered but starts nothing.
            if (valid && notificationStarted.compareAndSet(false, true)) {
                val characteristic = descriptor.characteristic
                worker = thread(name = "BleGattNotificationSender") {
                    // Any exception from the sender, including the IOException from a rejected or
                    // timed-out notification, becomes a fail call.
                    runCatching {
                        sendNotifications(
                            device,
                            characteristic,
                            notificationDurationSeconds,
                        )
                    }.onFailure { failure -> fail(failure.message ?: failure.javaClass.simpleName) }
                }
            }
        }

        // Releases the notify call that is waiting for this packet.
        override fun onNotificationSent(device: BluetoothDevice, status: Int) {
            notifyStatus = status
            notifyLatch?.countDown()
        }
    }

    /**
     * Only a start failure is handled; it ends the run through fail.
     */
    private val advertiseCallback = object : AdvertiseCallback() {
        override fun onStartFailure(errorCode: Int) {
            fail("GATT advertising failed (code $errorCode)")
        }
    }

    /**
     * A server that counts written data; duration 0 because the client sender carries its own
     * duration in the start packet.
     */
    @SuppressLint("MissingPermission")
    fun startReceiver(phyPreference: BlePhyPreference) {
        startServer(phyPreference, sendsNotifications = false, durationSeconds = 0)
    }

    /**
     * The duration is clamped to 1..120 seconds, so 0 becomes 1 and 300 becomes 120.
     */
    @SuppressLint("MissingPermission")
    fun startNotificationTransmitter(
        durationSeconds: Int,
        phyPreference: BlePhyPreference,
    ) {
        startServer(
            phyPreference,
            sendsNotifications = true,
            durationSeconds = durationSeconds.coerceIn(1, 120),
        )
    }

    @SuppressLint("MissingPermission")
    private fun startServer(
        phyPreference: BlePhyPreference,
        sendsNotifications: Boolean,
        durationSeconds: Int,
    ) {
        // Throws IllegalStateException while a run is already in progress.
        check(running.compareAndSet(false, true)) { "GATT benchmark is already running" }
        // Set before the server opens, because its callbacks read these fields.
        requestedPhy = phyPreference
        serverSendsNotifications = sendsNotifications
        notificationDurationSeconds = durationSeconds
        val server = bluetoothManager.openGattServer(appContext, serverCallback)
            ?: throw IOException("Could not open GATT benchmark server")
        gattServer = server
        // One characteristic serves both directions: client writes with or without response, and
        // server notifications enabled through the descriptor below.
        val characteristic = BluetoothGattCharacteristic(
            DATA_UUID,
            BluetoothGattCharacteristic.PROPERTY_WRITE or
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE or
                BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_WRITE,
        )
        // The standard Client Characteristic Configuration Descriptor, where the client enables
        // notifications; onDescriptorWriteRequest checks writes to it.
        characteristic.addDescriptor(
            BluetoothGattDescriptor(
                CCCD_UUID,
                BluetoothGattDescriptor.PERMISSION_READ or
                    BluetoothGattDescriptor.PERMISSION_WRITE,
            ),
        )
        val service = BluetoothGattService(
            SERVICE_UUID,
            BluetoothGattService.SERVICE_TYPE_PRIMARY,
        )
        service.addCharacteristic(characteristic)
        // close clears running and calls onFinished before this exception reaches the caller.
        if (!server.addService(service)) {
            close()
            throw IOException("Could not register GATT benchmark service")
        }
        val advertiser = adapter.bluetoothLeAdvertiser
            ?: run {
                close()
                throw IOException("BLE advertising is unavailable")
            }
        // Connectable advertising, so a scanner from findReceiver can connect, in low-latency mode
        // at high transmit power.
        val settings = AdvertiseSettings.Builder()
            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
            .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
            .setConnectable(true)
            .build()
        // With a tag, the service UUID is sent as service data carrying one tag byte, matching
        // findReceiver's targetTag filter; toByte keeps only the low 8 bits, so tags 1 and 257
        // look the same. Without a tag, only the service UUID is advertised.
        val tag = config.advertiseTag
        val data = if (tag != null) {
            AdvertiseData.Builder()
                .addServiceData(ParcelUuid(SERVICE_UUID), byteArrayOf(tag.toByte()))
                .build()
        } else {
            AdvertiseData.Builder()
                .addServiceUuid(ParcelUuid(SERVICE_UUID))
                .build()
        }
        // Returns without waiting for a result; a failure arrives later through advertiseCallback.
        advertiser.startAdvertising(settings, data, advertiseCallback)
        val role = if (sendsNotifications) "NOTIFY TX" else "RX"
        onStatus("GATT $role ready; requested ${phyPreference.label} PHY")
    }

    /**
     * The duration is clamped to 1..120 seconds, as in startNotificationTransmitter.
     */
    @SuppressLint("MissingPermission")
    fun startSender(
        device: BluetoothDevice,
        durationSeconds: Int,
        phyPreference: BlePhyPreference,
    ) {
        startClient(
            device,
            durationSeconds.coerceIn(1, 120),
            phyPreference,
            receivesNotifications = false,
        )
    }

    /**
     * Duration 0 because the server side carries its own duration in its start notification.
     */
    @SuppressLint("MissingPermission")
    fun startNotificationReceiver(
        device: BluetoothDevice,
        phyPreference: BlePhyPreference,
    ) {
        startClient(
            device,
            durationSeconds = 0,
            phyPreference = phyPreference,
            receivesNotifications = true,
        )
    }

    @SuppressLint("MissingPermission")
    private fun startClient(
        device: BluetoothDevice,
        durationSeconds: Int,
        phyPreference: BlePhyPreference,
        receivesNotifications: Boolean,
    ) {
        // Throws IllegalStateException while a run is already in progress; the role fields are set
        // before connecting because the callbacks read them.
        check(running.compareAndSet(false, true)) { "GATT benchmark is already running" }
        requestedPhy = phyPreference
        clientReceivesNotifications = receivesNotifications
        val role = if (receivesNotifications) "NOTIFY RX" else "TX"
        onStatus("GATT $role connecting to ${device.name ?: device.address}")
        // autoConnect false asks for a direct connection, and TRANSPORT_LE forces LE on dual-mode
        // devices; a new callback object per connection starts with its refresh flag false.
        val opened = device.connectGatt(
            appContext,
            false,
            clientCallback(durationSeconds),
            BluetoothDevice.TRANSPORT_LE,
        ) ?: throw IOException("Could not start GATT benchmark connection")
        gatt = opened
    }

    /**
     * durationSeconds is captured for the sender thread started after service discovery.
     */
    private fun clientCallback(durationSeconds: Int) = object : BluetoothGattCallback() {
        // Limits the cache refresh and retry in onServicesDiscovered to one attempt per
        // connection.
        private var refreshedServiceCache = false

        @SuppressLint("MissingPermission")
        override fun onConnectionStateChange(
            activeGatt: BluetoothGatt,
            status: Int,
            newState: Int,
        ) {
            // Any non-success status fails the run whatever newState is, so a disconnect with an
            // error status ends here.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                fail("GATT connection failed (status $status)")
                return
            }
            // After connecting, the client requests priority and PHY, reads the PHY, then asks for
            // the largest MTU.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                val priorityQueued = activeGatt.requestConnectionPriority(
                    config.connectionPriority.requestValue,
                )
                val role = if (clientReceivesNotifications) "NOTIFY RX" else "TX"
                onStatus(
                    "GATT $role requested ${config.connectionPriority.label} priority " +
                        if (priorityQueued) "queued" else "failed",
                )
                activeGatt.setPreferredPhy(
                    requestedPhy.mask,
                    requestedPhy.mask,
                    requestedPhy.option,
                )
                activeGatt.readPhy()
                // If the MTU request cannot be queued, discovery starts here; otherwise
                // onMtuChanged starts it, so discovery is started once either way.
                if (!activeGatt.requestMtu(MAX_MTU)) activeGatt.discoverServices()
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED && running.get()) {
                fail("GATT benchmark peer disconnected")
            }
        }

        override fun onMtuChanged(
            activeGatt: BluetoothGatt,
            newMtu: Int,
            status: Int,
        ) {
            // A failed exchange falls back to DEFAULT_MTU, which makes the sender use 19-byte
            // payloads.
            mtu = if (status == BluetoothGatt.GATT_SUCCESS) newMtu else DEFAULT_MTU
            val role = if (clientReceivesNotifications) "NOTIFY RX" else "TX"
            onStatus("GATT $role MTU $mtu")
            if (!activeGatt.discoverServices()) {
                fail("Could not discover GATT benchmark service")
            }
        }

        override fun onPhyUpdate(
            activeGatt: BluetoothGatt,
            txPhy: Int,
            rxPhy: Int,
            status: Int,
        ) {
            reportPhy(if (clientReceivesNotifications) "NOTIFY RX" else "TX", txPhy, rxPhy, status)
        }

        override fun onPhyRead(
            activeGatt: BluetoothGatt,
            txPhy: Int,
            rxPhy: Int,
            status: Int,
        ) {
            reportPhy(if (clientReceivesNotifications) "NOTIFY RX" else "TX", txPhy, rxPhy, status)
        }

        @Suppress("OPT_IN_USAGE")
        @OptIn(ExperimentalLeConnectionParametersApi::class)
        override fun onConnectionUpdated(
            activeGatt: BluetoothGatt,
            interval: Int,
            latency: Int,
            timeout: Int,
            status: Int,
        ) {
            // Passes connection parameter updates to LeConnectionParameterLog, tagged as the
            // central side.
            LeConnectionParameterLog.record(
                "gatt-benchmark",
                LeLinkRole.CENTRAL,
                activeGatt.device?.address,
                interval,
                latency,
                timeout,
                status,
            )
        }

        @SuppressLint("MissingPermission")
        override fun onServicesDiscovered(activeGatt: BluetoothGatt, status: Int) {
            val service = activeGatt.getService(SERVICE_UUID)
            val characteristic = service?.getCharacteristic(DATA_UUID)
            // Only a successful discovery that lacks the data characteristic, on its first miss,
            // takes the refresh-and-retry path.
            if (status == BluetoothGatt.GATT_SUCCESS &&
                characteristic == null &&
                !refreshedServiceCache
            ) {
                refreshedServiceCache = true
                // Clears the stale GATT cache through the hidden refresh() method.
                val refreshed = runCatching {
                    // Any reflection failure or non-Boolean result gives false; the retry runs
                    // either way, and the flag only feeds the status line.
                    activeGatt.javaClass.getMethod("refresh").invoke(activeGatt) as Boolean
                }.getOrDefault(false)
                onStatus("GATT benchmark service missing from cached database; refresh=$refreshed")
                // Rediscovery runs SERVICE_REFRESH_DELAY_MS later on the main looper, and its
                // result comes back through this same callback.
                Handler(Looper.getMainLooper()).postDelayed(
                    {
                        if (!activeGatt.discoverServices()) {
                            fail("Could not rediscover GATT benchmark service")
                        }
                    },
                    SERVICE_REFRESH_DELAY_MS,
                )
                return
            }
            // A second miss after the retry, or any failed status, ends the run.
            if (status != BluetoothGatt.GATT_SUCCESS || characteristic == null) {
                fail("GATT benchmark service discovery failed (status $status)")
                return
            }
            if (clientReceivesNotifications) {
                subscribeToNotifications(activeGatt, characteristic)
            } else {
                // Writes block on latches, so they run on their own thread instead of in this
                // callback.
                worker = thread(name = "BleGattBenchmarkSender") {
                    runCatching { sendPayload(activeGatt, characteristic, durationSeconds) }
                        .onFailure { failure -> fail(failure.message ?: failure.javaClass.simpleName) }
                }
            }
        }

        override fun onCharacteristicWrite(
            activeGatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            status: Int,
        ) {
            // The status is stored before countDown, so the waiting write reads it once await
            // returns.
            writeStatus = status
            writeLatch?.countDown()
        }

        @SuppressLint("MissingPermission")
        override fun onDescriptorWrite(
            activeGatt: BluetoothGatt,
            descriptor: BluetoothGattDescriptor,
            status: Int,
        ) {
            // Descriptor writes outside the notification-receiver role, or to other descriptors,
            // are ignored.
            if (!clientReceivesNotifications || descriptor.uuid != CCCD_UUID) return
            if (status == BluetoothGatt.GATT_SUCCESS) {
                onStatus("GATT NOTIFY RX subscribed")
            } else {
                fail("GATT notification subscription failed (status $status)")
            }
        }

        // Android 13 and later deliver through the value-carrying overload below, so the SDK check
        // limits this one to older versions and no packet is counted twice.
        @Suppress("DEPRECATION")
        override fun onCharacteristicChanged(
            activeGatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
        ) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                // A null value becomes an empty array, which receiveNotification drops.
                receiveNotification(characteristic.value ?: ByteArray(0))
            }
        }

        override fun onCharacteristicChanged(
            activeGatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray,
        ) {
            receiveNotification(value)
        }
    }

    /**
     * Runs in two steps: setCharacteristicNotification enables local delivery, and the CCCD write
     * asks the server to send; the result arrives in onDescriptorWrite.
     */
    @SuppressLint("MissingPermission")
    internal fun subscribeToNotifications(
        activeGatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
    ) {
        val descriptor = characteristic.getDescriptor(CCCD_UUID)
        if (descriptor == null || !activeGatt.setCharacteristicNotification(characteristic, true)) {
            fail("Could not enable GATT benchmark notifications")
            return
        }
        // Android 13 and later take the value in the call and return a status code; older versions
        // set the value on the descriptor and return a Boolean.
        val queued = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activeGatt.writeDescriptor(
                descriptor,
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
            ) == BluetoothGatt.GATT_SUCCESS
        } else {
            @Suppress("DEPRECATION")
            descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            @Suppress("DEPRECATION")
            activeGatt.writeDescriptor(descriptor)
        }
        if (!queued) fail("Could not subscribe to GATT benchmark notifications")
    }

    /**
     * Drops notifications outside the receiver role and empty ones, because handleIncoming reads
     * value[0].
     */
    internal fun receiveNotification(value: ByteArray) {
        if (!clientReceivesNotifications || value.isEmpty()) return
        // Only the end packet schedules finish, after END_GRACE_MS.
        if (handleIncoming(value)) {
            Handler(Looper.getMainLooper()).postDelayed({ finish() }, END_GRACE_MS)
        }
    }

    /**
     * Runs on the worker thread. Every write waits for its callback, so packets go one at a time:
     * start, then data with a fence every config.dataPacketsPerFence packets, then end. Then it
     * calls finish itself.
     */
    @SuppressLint("MissingPermission")
    internal fun sendPayload(
        activeGatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        durationSeconds: Int,
    ) {
        // The start write uses a response, and the server handles the packet before responding, so
        // the receiver has reset its counters before any data arrives.
        write(activeGatt, characteristic, startPacket(durationSeconds), BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
        // An ATT value carries MTU - ATT_OVERHEAD bytes, one of which is the packet type.
        val dataSize = (mtu - ATT_OVERHEAD - 1).coerceIn(1, MAX_ATTRIBUTE_BYTES - 1)
        // Examples: MTU 247 gives a dataSize of 243 and a 244-byte packet; MTU 517 gives 513,
        // clamped to 511, so the packet is 512 bytes.
        val packet = ByteArray(dataSize + 1)
        packet[0] = TYPE_DATA
        // Fills the payload with xorshift noise.
        var seed = 0x1357_9BDF
        // The seed is fixed, so every run sends the same bytes; each step keeps only the low byte
        // of the xorshift state.
        for (index in 1 until packet.size) {
            seed = seed xor (seed shl 13)
            seed = seed xor (seed ushr 17)
            seed = seed xor (seed shl 5)
            packet[index] = seed.toByte()
        }
        onStatus("GATT TX payload $dataSize B x ${config.dataPacketsPerFence}; priority ${config.connectionPriority.label}")
        val startedAt = System.nanoTime()
        var sentBytes = 0L
        var burstPackets = 0
        while (running.get() &&
            System.nanoTime() - startedAt < durationSeconds * 1_000_000_000L
        ) {
            // Even without a response, write waits for onCharacteristicWrite before the next
            // packet.
            write(activeGatt, characteristic, packet, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE)
            // Counts dataSize without the type byte, which matches what handleIncoming counts on
            // the receiving side.
            sentBytes += dataSize
            pace(startedAt, sentBytes)
            burstPackets++
            if (burstPackets == config.dataPacketsPerFence) {
                // A fence is a write with response, so the sender waits for the server's reply
                // each time, and handleIncoming ignores it. If dataPacketsPerFence is 0 or
                // negative, the counter never equals it and no fence is sent.
                write(activeGatt, characteristic, byteArrayOf(TYPE_FENCE), BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
                burstPackets = 0
            }
        }
        // The server handles the end packet, printing its FINAL line and scheduling finish, before
        // it answers this write.
        write(activeGatt, characteristic, byteArrayOf(TYPE_END), BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
        val elapsedSeconds = (System.nanoTime() - startedAt) / 1_000_000_000.0
        // Example: 30,000,000 bytes in 10 s gives 240,000,000 bits per 10 s, or 24.000 Mbps.
        val finalMbps = sentBytes * 8 / elapsedSeconds / 1_000_000.0
        onStatus(
            "GATT TX FINAL %.3f Mbps, %.1f MB in %.1fs"
                .format(finalMbps, sentBytes / 1_000_000.0, elapsedSeconds),
        )
        // Returns at once if running was already cleared.
        finish()
    }

    /**
     * Sleeps until the moment when sentBytes would have gone out at config.rateKbps, so the
     * average never runs ahead of the rate; a rate of 0 or less means no pacing. Example: at 1000
     * kbps with 244 bytes sent, dueAt is startedAt + 1,952,000 ns, about 1.95 ms.
     */
    private fun pace(startedAt: Long, sentBytes: Long) {
        if (config.rateKbps <= 0) return
        val dueAt = startedAt + 8L * sentBytes * 1_000_000 / config.rateKbps
        val sleepNs = dueAt - System.nanoTime()
        // Thread.sleep takes milliseconds plus a nanosecond remainder below 1,000,000; an
        // interrupt from closeResources throws out of the sender loop.
        if (sleepNs > 0) Thread.sleep(sleepNs / 1_000_000, (sleepNs % 1_000_000).toInt())
    }

    /**
     * Server-side counterpart of sendPayload, also on the worker thread: start, data until the
     * duration ends, then end. There are no fences; each notification waits for
     * onNotificationSent.
     */
    @SuppressLint("MissingPermission")
    internal fun sendNotifications(
        device: BluetoothDevice,
        characteristic: BluetoothGattCharacteristic,
        durationSeconds: Int,
    ) {
        notify(device, characteristic, startPacket(durationSeconds))
        // Uses the MTU from the server's onMtuChanged, or DEFAULT_MTU if the client never changed
        // it.
        val dataSize = (mtu - ATT_OVERHEAD - 1).coerceIn(1, MAX_ATTRIBUTE_BYTES - 1)
        val packet = ByteArray(dataSize + 1)
        packet[0] = TYPE_DATA
        // Same seed and fill as sendPayload, so both directions carry the same payload bytes.
        var seed = 0x1357_9BDF
        for (index in 1 until packet.size) {
            seed = seed xor (seed shl 13)
            seed = seed xor (seed ushr 17)
            seed = seed xor (seed shl 5)
            packet[index] = seed.toByte()
        }
        onStatus(
            "GATT NOTIFY TX payload $dataSize B; priority requested by client",
        )
        val startedAt = System.nanoTime()
        var sentBytes = 0L
        // The same duration check as sendPayload, with the same Long arithmetic.
        while (running.get() && System.nanoTime() - startedAt < durationSeconds * 1_000_000_000L) {
            notify(device, characteristic, packet)
            sentBytes += dataSize
            pace(startedAt, sentBytes)
        }
        notify(device, characteristic, byteArrayOf(TYPE_END))
        val elapsedSeconds = (System.nanoTime() - startedAt) / 1_000_000_000.0
        onStatus(
            "GATT NOTIFY TX FINAL %.3f Mbps, %.1f MB in %.1fs"
                .format(sentBytes * 8 / elapsedSeconds / 1_000_000.0, sentBytes / 1_000_000.0, elapsedSeconds),
        )
        // Keeps the connection open for END_GRACE_MS after the end notification, then finish runs
        // on the main looper.
        Handler(Looper.getMainLooper()).postDelayed({ finish() }, END_GRACE_MS)
    }

    /**
     * Sends one notification, with confirm false so it is not an indication, and blocks until
     * onNotificationSent or until WRITE_TIMEOUT_SECONDS pass. A rejection, timeout or failed
     * status throws IOException, which the sender thread turns into fail.
     */
    @SuppressLint("MissingPermission")
    private fun notify(
        device: BluetoothDevice,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray,
    ) {
        val server = gattServer ?: throw IOException("GATT notification server closed")
        val latch = CountDownLatch(1)
        // The latch is published before queueing, so an early onNotificationSent always finds it.
        notifyLatch = latch
        // Reset so that a latch released by closeResources reads as a failure.
        notifyStatus = BluetoothGatt.GATT_FAILURE
        val queued = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            server.notifyCharacteristicChanged(device, characteristic, false, value) ==
                BluetoothStatusCodes.SUCCESS
        } else {
            @Suppress("DEPRECATION")
            characteristic.value = value
            @Suppress("DEPRECATION")
            server.notifyCharacteristicChanged(device, characteristic, false)
        }
        // A rejected notification throws without waiting.
        if (!queued) throw IOException("GATT notification queue rejected a packet")
        if (!latch.await(WRITE_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
            throw IOException("GATT notification timed out")
        }
        notifyLatch = null
        if (notifyStatus != BluetoothGatt.GATT_SUCCESS) {
            throw IOException("GATT notification failed (status $notifyStatus)")
        }
    }

    /**
     * Same latch pattern as notify for client writes; it waits for onCharacteristicWrite for both
     * write types.
     */
    @SuppressLint("MissingPermission")
    private fun write(
        activeGatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray,
        writeType: Int,
    ) {
        val latch = CountDownLatch(1)
        writeLatch = latch
        writeStatus = BluetoothGatt.GATT_FAILURE
        // Android 13 and later pass the value and type in the call and return a status code; older
        // versions set both on the characteristic object first.
        val queued = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activeGatt.writeCharacteristic(characteristic, value, writeType) ==
                BluetoothGatt.GATT_SUCCESS
        } else {
            @Suppress("DEPRECATION")
            characteristic.writeType = writeType
            @Suppress("DEPRECATION")
            characteristic.value = value
            @Suppress("DEPRECATION")
            activeGatt.writeCharacteristic(characteristic)
        }
        if (!queued) throw IOException("GATT write queue rejected a packet")
        if (!latch.await(WRITE_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
            throw IOException("GATT write timed out")
        }
        writeLatch = null
        if (writeStatus != BluetoothGatt.GATT_SUCCESS) {
            throw IOException("GATT write failed (status $writeStatus)")
        }
    }

    /**
     * Shared by the server write path and the client notification path. It dispatches on the type
     * byte and returns true only for the end packet, which tells the caller to schedule finish.
     * Unknown types return false, and callers must pass a non-empty array.
     */
    internal fun handleIncoming(value: ByteArray): Boolean {
        when (value[0]) {
            TYPE_START -> {
                // A start packet resets every counter, so a repeated start begins a fresh
                // measurement; its duration bytes are not read here.
                startedNs = System.nanoTime()
                reportNs = startedNs
                reportBytes = 0
                totalBytes = 0
            }
            TYPE_DATA -> {
                // Data before any start packet is ignored.
                if (startedNs == 0L) return false
                val received = (value.size - 1).toLong()
                totalBytes += received
                reportBytes += received
                val now = System.nanoTime()
                // Reports only when a data packet arrives and at least REPORT_NS has passed since
                // the last report.
                if (now - reportNs >= REPORT_NS) {
                    // Bits times 1000 divided by nanoseconds gives Mbps: 250,000 bytes over
                    // 1,000,000,000 ns gives 2.000 Mbps.
                    val mbps = reportBytes * 8.0 * 1_000.0 / (now - reportNs)
                    onStatus(
                        "GATT RX %.3f Mbps, %.1f MB total"
                            .format(mbps, totalBytes / 1_000_000.0),
                    )
                    reportNs = now
                    reportBytes = 0
                }
                return false
            }
            // Fences carry nothing to count.
            TYPE_FENCE -> return false
            TYPE_END -> {
                // coerceAtLeast(1) keeps the divisor above zero when the end packet follows the
                // start packet within the same nanosecond.
                val elapsedSeconds = (System.nanoTime() - startedNs).coerceAtLeast(1) /
                    1_000_000_000.0
                onStatus(
                    "GATT RX FINAL %.3f Mbps, %.1f MB in %.1fs"
                        .format(totalBytes * 8 / elapsedSeconds / 1_000_000.0, totalBytes / 1_000_000.0, elapsedSeconds),
                )
                return true
            }
        }
        return false
    }

    /**
     * Prints the PHY names on success, or only the status code when the PHY read or update failed.
     */
    internal fun reportPhy(side: String, txPhy: Int, rxPhy: Int, status: Int) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            onStatus("GATT $side PHY TX ${phyName(txPhy)} / RX ${phyName(rxPhy)}")
        } else {
            onStatus("GATT $side PHY unavailable (status $status)")
        }
    }

    /**
     * Failures while stopping advertising are swallowed, so closeResources goes on.
     */
    @SuppressLint("MissingPermission")
    private fun stopAdvertising() {
        runCatching { adapter.bluetoothLeAdvertiser?.stopAdvertising(advertiseCallback) }
    }

    /**
     * The message is shown only while running, so failures raised by threads that cleanup woke
     * after finish stay silent.
     */
    internal fun fail(message: String) {
        if (running.get()) onStatus("GATT benchmark failed: $message")
        finish()
    }

    /**
     * getAndSet lets only the first caller close resources; later calls from callbacks or threads
     * do nothing.
     */
    internal fun finish() {
        if (!running.getAndSet(false)) return
        closeResources()
        if (finished.compareAndSet(false, true)) onFinished()
    }

    /**
     * Unlike finish, this always closes resources, even after the run has ended or without any
     * start, and onFinished still fires at most once.
     */
    override fun close() {
        running.set(false)
        closeResources()
        if (finished.compareAndSet(false, true)) onFinished()
    }

    /**
     * Each step is wrapped or null-safe, so one failure does not skip the rest. The interrupt and
     * the notifyLatch countDown wake a blocked sender, which then throws and calls fail; that is a
     * no-op once running is false.
     */
    @SuppressLint("MissingPermission")
    private fun closeResources() {
        stopAdvertising()
        runCatching { gatt?.disconnect() }
        runCatching { gatt?.close() }
        gatt = null
        runCatching { gattServer?.close() }
        gattServer = null
        worker?.interrupt()
        worker = null
        notifyLatch?.countDown()
        notifyLatch = null
    }

    companion object {
        /**
         * Advertised by startServer and used by findReceiver's scan filter, so both sides must
         * agree on it.
         */
        val SERVICE_UUID: UUID = UUID.fromString("4ea6f201-13ee-41eb-99b4-63aaf69a495a")
        private val DATA_UUID: UUID = UUID.fromString("4ea6f202-13ee-41eb-99b4-63aaf69a495a")

        /**
         * The standard Client Characteristic Configuration Descriptor UUID.
         */
        private val CCCD_UUID: UUID =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        /**
         * The first byte of every packet selects its handling in handleIncoming.
         */
        private const val TYPE_START = 1.toByte()
        private const val TYPE_DATA = 2.toByte()
        private const val TYPE_END = 3.toByte()
        private const val TYPE_FENCE = 4.toByte()
        /**
         * Largest MTU requested by the client; after ATT_OVERHEAD the payload is still clamped to
         * MAX_ATTRIBUTE_BYTES.
         */
        private const val MAX_MTU = 517
        private const val ATT_OVERHEAD = 3
        /**
         * The ATT MTU before any exchange, used whenever no exchange succeeded.
         */
        private const val DEFAULT_MTU = 23
        private const val MAX_ATTRIBUTE_BYTES = 512
        private const val SCAN_TIMEOUT_MS = 8_000L
        private const val SERVICE_REFRESH_DELAY_MS = 600L
        private const val REPORT_NS = 1_000_000_000L
        private const val END_GRACE_MS = 500L
        /**
         * Applies to every write and notification wait.
         */
        private const val WRITE_TIMEOUT_SECONDS = 5L

        /**
         * A type byte followed by the duration as a big-endian Int, which is ByteBuffer's default
         * order; 10 seconds becomes 01 00 00 00 0A.
         */
        private fun startPacket(durationSeconds: Int): ByteArray =
            ByteBuffer.allocate(5).put(TYPE_START).putInt(durationSeconds).array()

        /**
         * Unrecognized values keep their number in the name.
         */
        private fun phyName(phy: Int): String = when (phy) {
            BluetoothDevice.PHY_LE_1M -> "1M"
            BluetoothDevice.PHY_LE_2M -> "2M"
            BluetoothDevice.PHY_LE_CODED -> "Coded"
            else -> "unknown($phy)"
        }

        /**
         * Scans for a benchmark server and reports the first match through onFound, or an error on
         * scan failure or after SCAN_TIMEOUT_MS. The closed flag lets at most one of result,
         * failure, timeout or the returned Closeable act, and onFound receives the device without
         * any check beyond the filter.
         */
        @SuppressLint("MissingPermission")
        fun findReceiver(
            adapter: BluetoothAdapter,
            onFound: (BluetoothDevice) -> Unit,
            onError: (String) -> Unit,
            targetTag: Int? = null,
        ): Closeable {
            val scanner = adapter.bluetoothLeScanner
                ?: throw IOException("BLE scanning is unavailable")
            val closed = AtomicBoolean(false)
            val handler = Handler(Looper.getMainLooper())
            val callback = object : ScanCallback() {
                override fun onScanResult(callbackType: Int, result: ScanResult) {
                    // Later results after the first, or after a timeout or close, are ignored.
                    if (!closed.compareAndSet(false, true)) return
                    // Cancels the pending timeout.
                    handler.removeCallbacksAndMessages(null)
                    scanner.stopScan(this)
                    onFound(result.device)
                }

                override fun onScanFailed(errorCode: Int) {
                    if (!closed.compareAndSet(false, true)) return
                    handler.removeCallbacksAndMessages(null)
                    onError("GATT scan failed (code $errorCode)")
                }
            }
            // A target tag matches the one-byte service data from startServer; without one, any
            // advertiser of the service UUID matches.
            val filter = if (targetTag != null) {
                ScanFilter.Builder()
                    .setServiceData(ParcelUuid(SERVICE_UUID), byteArrayOf(targetTag.toByte()))
                    .build()
            } else {
                ScanFilter.Builder()
                    .setServiceUuid(ParcelUuid(SERVICE_UUID))
                    .build()
            }
            val settings = ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build()
            scanner.startScan(listOf(filter), settings, callback)
            // Fires only if nothing else has claimed closed first.
            handler.postDelayed({
                if (!closed.compareAndSet(false, true)) return@postDelayed
                scanner.stopScan(callback)
                onError("GATT benchmark receiver not found")
            }, SCAN_TIMEOUT_MS)

            // Closing after a result, failure or timeout only clears the handler; the scan is
            // stopped here only if nothing has claimed closed yet.
            return Closeable {
                handler.removeCallbacksAndMessages(null)
                if (closed.compareAndSet(false, true)) {
                    scanner.stopScan(callback)
                }
            }
        }
    }
}
