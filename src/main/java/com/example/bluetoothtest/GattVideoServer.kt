/*
 * Hosts a GATT server carrying one write and one notify characteristic, advertises it through a
 * StableAdvertisingSet, and replaces the server when a connected central stays untracked or never
 * writes in time. start and openAndStart open the server and register the service, then wait on
 * serviceLatch and read serviceStatus; these are internal so the callback built with this instance
 * can fill them in. Advertising state changes under the object monitor, through @Synchronized
 * methods and synchronized(this) blocks. Timed steps run on a main-looper handler, and slow
 * restarts or re-registrations run on their own threads. The closed flag ends everything, and each
 * slow step checks it again.
 */
package com.example.bluetoothtest

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.os.SystemClock
import android.util.Log
import java.io.Closeable
import java.io.IOException
import java.util.HashMap
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/** GATT video endpoint: registers the data service, advertises it and re-registers a stalled server. */
internal class GattVideoServer(
    context: Context,
    private val adapter: BluetoothAdapter,
    private val announcement: DiscoveryAnnouncement,
    private val phyPreference: BlePhyPreference,
    internal val onStatus: (String) -> Unit,
    internal val onConnection: (GattVideoConnection) -> Unit,
) : Closeable {
    /**
     * When false, startAdvertising and reannounce return at once, and startOpened only reports
     * that the CoC control server advertises instead.
     */
    @Volatile
    internal var advertise = true

    /** While this server hosts a call, the idle advert may be held instead of stepping down to balanced. */
    @Volatile
    internal var callEndpoint = false

    /** Start of the current advertising hold; 0 when there is none. Only used by the debug hold log. */
    @Volatile
    private var heldSinceMs = 0L

    /**
     * The application context is used both to look up the BluetoothManager and to open the GATT
     * server.
     */
    private val appContext = context.applicationContext
    private val bluetoothManager = appContext.getSystemService(BluetoothManager::class.java)
    /**
     * The balanced step, the hold log and both watch checks are posted here, so close can cancel
     * all of them with removeCallbacksAndMessages(null).
     */
    private val advertiseHandler = Handler(Looper.getMainLooper())
    /**
     * Set once by close through compareAndSet and never cleared, so a closed instance cannot be
     * started again.
     */
    internal val closed = AtomicBoolean(false)

    /**
     * True only after a set has started successfully; stopAdvertising and onAdvertisingLost clear
     * it.
     */
    @Volatile
    internal var advertising = false

    /**
     * Null after close, and between a re-registration taking the old server and openAndStart
     * storing the fresh one.
     */
    @Volatile
    internal var server: BluetoothGattServer? = null

    /**
     * Stays 0 until the first registration, which registrationSummary reports as serverAgeMs=-1.
     */
    @Volatile
    private var registeredAtMs = 0L

    /**
     * Written by closeConnection only when a device was attached; it feeds serverIdleMs.
     */
    @Volatile
    private var lastLinkEndedAtMs = 0L

    /** Set while [reannounce] waits out the silence before the new ID is advertised. */
    @Volatile
    private var epochSilence = false

    /** Service UUID of the renewal advert; null advertises the regular announcement. */
    @Volatile
    private var renewalServiceUuid: UUID? = null

    /**
     * Rebuilt under the monitor by useRenewalAdvert and reannounce; startAdvertising and
     * stopAdvertising always act on the current instance.
     */
    @Volatile
    private var advertisement = newAdvertisement(announcement)

    /** The renewal advert carries only its service UUID; the regular one also carries the announcement. */
    private fun newAdvertisement(value: DiscoveryAnnouncement) = StableAdvertisingSet(
        adapter, true,
        AdvertiseData.Builder()
            .addServiceUuid(ParcelUuid(renewalServiceUuid ?: BleL2capControlProtocol.SERVICE_UUID))
            .build(),
        if (renewalServiceUuid != null) {
            // The renewal advert's second data block is left empty.
            AdvertiseData.Builder().build()
        } else {
            // The regular advert carries the encoded announcement as manufacturer data.
            AdvertiseData.Builder().addManufacturerData(
                0xFFFF,
                DiscoveryAnnouncementCodec.encode(value),
            ).build()
        },
        if (renewalServiceUuid != null) "GATT renewal" else "GATT video",
        onStatus,
        ::onAdvertisingLost,
        NonDiscoverableAdvertising.forNewSet(true),
        neutralRole = if (renewalServiceUuid != null) null else DiscoverableWhenNeutral.roleOf(value),
    )

    /**
     * The one attached central. Many checks treat a non-null value as a live link and then leave
     * the advert alone.
     */
    @Volatile
    internal var activeDevice: BluetoothDevice? = null
    /**
     * Closed and set to null by closeConnection; heardAny on it is the main signal for the
     * first-write watch.
     */
    @Volatile
    internal var input: GattBytePipe? = null
    @Volatile
    internal var output: GattServerOutputStream? = null
    /**
     * Counts as a first write only while DebugTunables.gattFirstWriteCountsControl is set.
     */
    @Volatile
    internal var controlWriteDelivered = false
    /**
     * Combined with advertise and passed to GattServerLocalClose to decide whether a local close
     * re-advertises.
     */
    @Volatile
    internal var readvertiseOnLocalClose = false
    /**
     * 23 is the default ATT MTU, and closeConnection resets it to that value.
     */
    @Volatile
    internal var mtu = 23
    @Volatile
    internal var currentPhySummary = "PHY pending"

    /**
     * startOpened publishes a fresh latch before addService, then reads serviceStatus once the
     * latch opens.
     */
    internal var serviceLatch: CountDownLatch? = null
    internal var serviceStatus = BluetoothGatt.GATT_FAILURE

    /**
     * Together with setupCentralAtMs, this tracks a central that is still setting up before
     * activeDevice is set.
     */
    @Volatile
    internal var setupCentral: String? = null
    @Volatile
    internal var setupCentralAtMs = 0L

    /** When a central started setting up, or null when there is none or a link is attached. */
    fun setupCentralSinceMs(): Long? =
        if (setupCentral == null || activeDevice != null) null else setupCentralAtMs

    /** A central is setting up or a link is attached, and the server is still open. */
    fun linkInFlight(): Boolean =
        !closed.get() && (setupCentral != null || activeDevice != null)

    /** MTUs negotiated per peer address; cleared once eight are stored. */
    private val mtuByAddress = HashMap<String, Int>()

    /**
     * Created lazily from GattLinkPolicy, timed on elapsedRealtime. A null value disables both the
     * connection watch and the first-write watch, because their arm methods return early.
     */
    internal val connectionWatch: ServerConnectionWatch? by lazy {
        GattLinkPolicy.serverConnectionWatch()?.let { watch ->
            ServerConnectionWatch(
                watch.timeoutMs,
                { SystemClock.elapsedRealtime() },
                GattLinkPolicy.serverFirstWriteWatch()?.timeoutMs,
            )
        }
    }

    /**
     * Requires a connection watch, so keeping the address on re-registration only ever applies
     * while the watches exist.
     */
    private val keepAddressPolicy: Boolean by lazy {
        connectionWatch != null && GattLinkPolicy.serverReregisterKeepsAddress()
    }

    internal val admissionHold = AdmissionAdvertisingHold()

    /**
     * Built with this instance, so GATT events arriving there can update the internal fields
     * above.
     */
    private val callback = GattVideoServerCallback(this)

    /**
     * Kept as one field so removeCallbacks cancels the same Runnable that was posted.
     */
    private val balancedStep = Runnable { switchToBalancedAdvertising() }

    /**
     * Logs once a minute while the advert stays held. Re-arms itself and stops once
     * the hold ends, so nothing has to cancel it.
     */
    private val holdLog: Runnable = Runnable {
        // Ends the log once the hold is over, and resets heldSinceMs so armHoldLog can start a new
        // one.
        if (closed.get() || !advertising || activeDevice != null) {
            heldSinceMs = 0L
            return@Runnable
        }
        // Logs the held time in whole seconds; held since 1,000,000 ms and now 1,120,000 ms gives
        // 120.
        val now = SystemClock.elapsedRealtime()
        android.util.Log.i(
            "BluetoothVideo",
            CallReadyAdvertisingHold.line((now - heldSinceMs) / 1000L, now),
        )
        advertiseHandler.postDelayed(holdLog, 60_000L)
    }

    /**
     * renewalServiceUuid has to be set before newAdvertisement runs, because newAdvertisement
     * reads it. Calling this while advertising throws IllegalStateException.
     */
    internal fun useRenewalAdvert(uuid: UUID) {
        synchronized(this) {
            check(!advertising) { "The renewal advert is chosen before the server starts" }
            renewalServiceUuid = uuid
            advertisement = newAdvertisement(announcement)
        }
    }

    /**
     * Replaces the advertised announcement. When the plan asks for it, the new ID is
     * advertised only after [silenceMs] of silence and only if no link attached meanwhile.
     */
    fun reannounce(next: DiscoveryAnnouncement, silenceMs: Long) {
        if (closed.get() || !advertise) return
        // Under the monitor, ReannounceStep decides from advertising and link state whether to
        // stop the set and whether to restart it after the silence.
        val restart = synchronized(this) {
            val plan = ReannounceStep.plan(advertising, activeDevice != null)
            if (plan.stopRunningSet) stopAdvertising()
            admissionHold.clear()
            advertisement = newAdvertisement(next)
            if (plan.restartAfterSilence) epochSilence = true
            plan.restartAfterSilence
        }
        // The sleep runs outside the monitor, so other synchronized calls are not blocked during
        // the silence.
        if (!restart) return
        try {
            try {
                Thread.sleep(silenceMs)
            } catch (error: InterruptedException) {
                // An interrupt ends the wait without advertising the new ID.
                return
            }
            if (closed.get()) return
            // A link attached during the silence leaves the advert off.
            if (activeDevice != null) return
        } finally {
            // Runs on every path, including the early returns, so re-registration decisions never
            // see a stale silence.
            epochSilence = false
        }
        // Restarts in balanced mode, so no balanced step is scheduled. A failure is reported
        // through onStatus instead of being thrown.
        runCatching { startAdvertising(lowLatency = false) }
            .onFailure { onStatus("GATT video could not advertise the new ID: ${it.message}") }
    }

    internal fun rememberMtu(address: String, value: Int) {
        synchronized(mtuByAddress) {
            // Once 8 entries are stored, any further store empties the map first; the ninth
            // address therefore leaves a map holding only itself.
            if (mtuByAddress.size >= 8) mtuByAddress.clear()
            mtuByAddress[address] = value
        }
    }

    /**
     * Falls back to 23 for an address with no stored value.
     */
    internal fun rememberedMtu(address: String): Int =
        synchronized(mtuByAddress) { mtuByAddress[address] } ?: 23

    /**
     * Both the lazy policy and the debug tunable must hold.
     */
    private fun keepAddress(): Boolean =
        keepAddressPolicy && DebugTunables.gattReregisterKeepAddress

    /**
     * The set is held only when the server advertises, a first-write timeout exists and the
     * address is kept.
     */
    internal fun holdSetUntilFirstWrite(): Boolean =
        advertise && connectionWatch?.firstWriteTimeoutMs != null && keepAddress()

    internal fun releaseAdmissionHold(device: BluetoothDevice) {
        // Stops the advert only when admissionHold reports that this watch ending releases it.
        if (admissionHold.onWatchEnded(device.address)) stopAdvertising()
    }

    private fun prepareReregisterAdvertising(): ReregisterAdvertising.Action {
        // REPLACE_SET stops the current set before the old server is dropped. The returned action
        // later decides whether openAndStart advertises: LEAVE_TO_REANNOUNCE does not.
        val action = ReregisterAdvertising.decide(keepAddress(), advertising, epochSilence)
        if (action == ReregisterAdvertising.Action.REPLACE_SET) stopAdvertising()
        return action
    }

    /**
     * Idle time counts from the later of registration and the last link end. With a registration
     * at 5,000, a link end at 9,000 and now at 12,000, serverAgeMs is 7,000 and serverIdleMs is
     * 3,000; unset times give -1.
     */
    private fun registrationSummary(): String {
        val own = GattResourceRegistry.shared.snapshot()
        val now = SystemClock.elapsedRealtime()
        val registered = registeredAtMs
        val idleSince = maxOf(registered, lastLinkEndedAtMs)
        return "ownRegistrations=${own.registrations} | ownServers=${own.servers} | ownClients=${own.clients}" +
            " | ownScanners=${own.scanners} | foreignRegistrations=unavailable_in_app" +
            " | serverAgeMs=${if (registered == 0L) -1L else now - registered}" +
            " | serverIdleMs=${if (idleSince != 0L) now - idleSince else -1L}"
    }

    internal fun armFirstWriteWatch(device: BluetoothDevice) {
        val watch = connectionWatch ?: return
        // Arms the watch only when it accepts the subscription and a first-write timeout is
        // configured.
        if (!watch.onSubscribed(device.address, advertise)) return
        val timeout = watch.firstWriteTimeoutMs ?: return
        advertiseHandler.postDelayed({ checkFirstWriteWatch(device) }, timeout)
    }

    private fun firstWriteReceived(): Boolean =
        input?.heardAny() == true ||
            (DebugTunables.gattFirstWriteCountsControl && controlWriteDelivered)

    /**
     * Runs on the main handler. It re-registers only when the expired address matches both this
     * device and the active device, ignoring case; otherwise it just releases the admission hold.
     */
    private fun checkFirstWriteWatch(device: BluetoothDevice) {
        val watch = connectionWatch ?: return
        if (closed.get()) return
        val missing = watch.firstWriteExpired(firstWriteReceived())
        if (missing != null && missing.equals(device.address, ignoreCase = true) &&
            missing.equals(activeDevice?.address, ignoreCase = true)
        ) {
            Log.i(
                "BluetoothVideo",
                "BENCHMARK gatt_server_first_write_missing: peer=...${missing.takeLast(5)}" +
                    " | waitedMs=${watch.firstWriteTimeoutMs} | action=cancel_and_reregister | " +
                    registrationSummary(),
            )
            // Runs on a separate thread because reopening may wait up to 8 s for service
            // registration and advertising, which would block the main looper.
            thread(name = "GattVideoServerReregister") { reregisterAfterMissingFirstWrite(device) }
            return
        }
        releaseAdmissionHold(device)
    }

    private fun reregisterAfterMissingFirstWrite(device: BluetoothDevice) {
        // Rechecks under the monitor, since the link may have closed or a write may have arrived
        // after the check was posted.
        val (old, action) = synchronized(this) {
            if (closed.get() || activeDevice?.address != device.address || firstWriteReceived()) {
                releaseAdmissionHold(device)
                return
            }
            // Closing the connection first closes the pipes and clears activeDevice before the
            // server is swapped.
            closeConnection()
            val action = prepareReregisterAdvertising()
            // A null server here means it was already replaced or closed, so nothing is done.
            val current = server ?: return
            server = null
            current to action
        }
        replaceServer(old, device, "gatt_server_first_write_missing", action)
    }

    internal fun armConnectionWatch(device: BluetoothDevice) {
        val watch = connectionWatch ?: return
        // The delayed check is armed only when the watch accepts this connection.
        if (!watch.onConnected(device.address, advertise, activeDevice != null)) return
        advertiseHandler.postDelayed({ checkConnectionWatch(device) }, watch.timeoutMs)
    }

    private fun checkConnectionWatch(device: BluetoothDevice) {
        val watch = connectionWatch ?: return
        if (closed.get()) return
        // Returns unless the watch reports an expired connection that is still untracked, given
        // whether a link is attached.
        val untracked = watch.expired(activeDevice != null) ?: return
        if (!untracked.equals(device.address, ignoreCase = true)) return
        Log.i(
            "BluetoothVideo",
            "BENCHMARK gatt_server_connection_untracked: peer=...${untracked.takeLast(5)}" +
                " | waitedMs=${watch.timeoutMs} | action=cancel_and_reregister | ${registrationSummary()}",
        )
        thread(name = "GattVideoServerReregister") { reregisterAfterUntrackedConnection(device) }
    }

    private fun reregisterAfterUntrackedConnection(device: BluetoothDevice) {
        val (old, action) = synchronized(this) {
            // A link that attached in the meantime cancels the re-registration.
            if (closed.get() || activeDevice != null) return
            val action = prepareReregisterAdvertising()
            val current = server ?: return
            server = null
            current to action
        }
        replaceServer(old, device, "gatt_server_connection_untracked", action)
    }

    /** Drops [old] together with its connection to [device] and registers a fresh server. */
    private fun replaceServer(
        old: BluetoothGattServer,
        device: BluetoothDevice,
        event: String,
        action: ReregisterAdvertising.Action,
    ) {
        // Each release step is wrapped, so a failed cancel or close cannot stop the fresh server
        // from being registered.
        runCatching { old.cancelConnection(device) }
        GattResourceRegistry.shared.releaseObject(old)
        runCatching { old.close() }
        try {
            if (closed.get()) return
            // A failure inside startOpened has already closed this whole instance through
            // openAndStart before it reaches the catch below.
            openAndStart(action != ReregisterAdvertising.Action.LEAVE_TO_REANNOUNCE)
            Log.i(
                "BluetoothVideo",
                "BENCHMARK $event: event=reregistered | advertising=${action.name.lowercase(Locale.ROOT)}" +
                    " | advertisingNow=$advertising",
            )
        } catch (error: Exception) {
            Log.w("BluetoothVideo", "BENCHMARK $event: event=reregister_failed | reason=${error.message}")
            onStatus("GATT video receiver could not register again: ${error.message}")
        }
    }

    fun start() {
        // Throws IllegalStateException on a closed instance, because closed never resets.
        if (closed.get()) throw IllegalStateException("GATT video server is closed")
        openAndStart()
    }

    /**
     * Opens the GATT server and registers the video service on it.
     *
     * [advertiseAfter] false registers the service without starting the advert; the
     * new ID is then advertised later through [reannounce].
     */
    private fun openAndStart(advertiseAfter: Boolean = true) {
        EncoderBenchGuard.check("GattVideoTransport.gattServer")
        val opened = bluetoothManager.openGattServer(appContext, callback)
        // A backoff failure is recorded only while the adapter is enabled.
        if (opened == null) {
            if (adapter.isEnabled) {
                GattPoolBackoff.recordFailure(PoolSource.SERVER, null, "gatt-video-server")
            }
            throw IOException("Could not open GATT video server")
        }
        GattPoolBackoff.recordSuccess(PoolSource.SERVER)
        synchronized(this) {
            // If close ran while the server was opening, the new server is closed here rather than
            // stored.
            if (closed.get()) {
                runCatching { opened.close() }
                throw IOException("GATT video server is closed")
            }
            server = opened
            registeredAtMs = SystemClock.elapsedRealtime()
            GattResourceRegistry.shared.registerObject(opened, "gatt-video-server", GattResourceRegistry.Kind.SERVER)
        }
        try {
            startOpened(opened, advertiseAfter)
        } catch (error: Throwable) {
            // This sets closed for good, so the caller cannot retry on the same instance.
            close()
            throw error
        }
    }

    // Any failure in here closes the server again in openAndStart.
    @Throws(IOException::class, InterruptedException::class)
    private fun startOpened(
        opened: BluetoothGattServer,
        advertiseAfter: Boolean,
    ) {
        // Accepts both write with response and write without response.
        val writeCharacteristic = BluetoothGattCharacteristic(
            WRITE_UUID,
            BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
            BluetoothGattCharacteristic.PERMISSION_WRITE,
        )
        val notifyCharacteristic = BluetoothGattCharacteristic(
            NOTIFY_UUID,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_READ,
        )
        // The CCCD lets centrals subscribe to notifications.
        notifyCharacteristic.addDescriptor(BluetoothGattDescriptor(
            CCCD_UUID,
            BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE,
        ))
        val service = BluetoothGattService(
            GATT_DATA_SERVICE_UUID,
            BluetoothGattService.SERVICE_TYPE_PRIMARY,
        ).apply {
            addCharacteristic(writeCharacteristic)
            addCharacteristic(notifyCharacteristic)
        }

        // The latch is published before addService so the callback can count it down. A rejected
        // addService or an 8-second timeout both fail the registration.
        val latch = CountDownLatch(1)
        serviceLatch = latch
        if (!opened.addService(service) || !latch.await(8, TimeUnit.SECONDS)) {
            throw IOException("Could not register GATT video service")
        }
        serviceLatch = null
        // serviceStatus is read only after the latch has opened.
        if (serviceStatus != BluetoothGatt.GATT_SUCCESS) {
            throw IOException("GATT video service failed to register (status $serviceStatus)")
        }
        if (!advertise) {
            // The CoC control server advertises instead.
            onStatus("GATT video service is ready (the CoC control server advertises)")
            return
        }
        if (!advertiseAfter) {
            onStatus("GATT video service is registered again; the new ID is advertised after its silence")
            return
        }
        startAdvertising()
        onStatus("GATT video receiver is advertising")
    }

    @Throws(IOException::class)
    fun startAdvertising() = startAdvertising(lowLatency = true)

    @SuppressLint("MissingPermission")
    @Synchronized
    @Throws(IOException::class)
    private fun startAdvertising(lowLatency: Boolean) {
        // Returns without doing anything when closed, already advertising or not allowed to
        // advertise. A null result from start means the 8-second start timed out.
        if (closed.get() || advertising || !advertise) return
        val failure = advertisement.start(lowLatency, timeoutSeconds = 8)
            ?: throw IOException("Timed out advertising GATT video")
        if (failure != AdvertiseCallback.ADVERTISE_SUCCESS) {
            throw IOException("GATT video advertising failed (code $failure)")
        }
        // close() could finish while the set was starting; then the set is stopped again.
        if (closed.get()) {
            advertisement.stop()
            return
        }
        advertising = true
        // Only a low-latency start schedules the step down to balanced.
        if (lowLatency && !closed.get()) scheduleBalancedStep()
    }

    /** Steps the low-latency advert down to balanced after ten seconds. */
    @SuppressLint("MissingPermission")
    private fun scheduleBalancedStep() {
        // Removing the pending step first keeps only one queued, so each call restarts the
        // ten-second window.
        advertiseHandler.removeCallbacks(balancedStep)
        advertiseHandler.postDelayed(balancedStep, 10_000)
    }

    /**
     * Brings an idle advert back to low latency while a boost is held. Switches the
     * running set in place when allowed, otherwise restarts it on a thread.
     */
    fun boostAdvertising() {
        // The boost applies only to an idle, advertising-enabled server while AdvertisingBoost is
        // holding.
        if (closed.get() || !advertise || activeDevice != null) return
        if (!AdvertisingBoost.holding()) return
        if (AdvertisingSwitches.inPlaceBoost && DebugTunables.stableAdvertisingAddress) {
            // The in-place switch is tried under the monitor, and only on a running set with no
            // link attached.
            val switched = synchronized(this) {
                !closed.get() && activeDevice == null && advertising &&
                    advertisement.switchMode(lowLatency = true)
            }
            if (switched) {
                // A fresh ten-second boost measured from the switch.
                scheduleBalancedStep()
                return
            }
        }
        // The fallback stops and restarts the set on a thread, because the start may wait up to 8
        // s.
        thread(name = "GattVideoAdvertiseBoost") {
            try {
                synchronized(this) {
                    if (closed.get() || activeDevice != null || !advertising) return@synchronized
                    stopAdvertising()
                    startAdvertising(lowLatency = true)
                }
            } catch (error: Throwable) {
                onStatus("GATT video boosted advertising failed: ${error.message}")
            }
        }
    }

    /**
     * The system dropped the advert on its own. The restart goes onto a thread
     * because starting a set may wait for up to 8 s.
     */
    internal fun onAdvertisingLost(reason: String) {
        // advertising is cleared even when the set will not be restarted, so a later
        // startAdvertising is not skipped.
        advertising = false
        if (closed.get() || activeDevice != null) return
        thread(name = "GattVideoReadvertise") {
            try {
                startAdvertising(lowLatency = false)
            } catch (error: Throwable) {
                onStatus("GATT video is not advertising ($reason); restart failed: ${error.message}")
            }
        }
    }

    private fun switchToBalancedAdvertising() {
        // CallReadyAdvertisingHold chooses the action from the debug switch, call role, closed and
        // advertising state, link state and boost state.
        val action = CallReadyAdvertisingHold.decide(
            enabled = DebugTunables.callAdvIdleFast,
            callEndpoint = callEndpoint,
            closed = closed.get(),
            advertising = advertising,
            linkActive = activeDevice != null,
            boostHolding = AdvertisingBoost.holding(),
        )
        when (action) {
            CallReadyAdvertisingHold.Action.IGNORE -> return
            // Asks again in another ten seconds.
            CallReadyAdvertisingHold.Action.RETRY_LATER -> scheduleBalancedStep()
            // The advert stays at low latency; no re-arm, the end of the hold triggers its own boost.
            CallReadyAdvertisingHold.Action.HOLD -> {
                advertisement.noteBalancedHeld()
                armHoldLog()
            }
            CallReadyAdvertisingHold.Action.STEP -> {
                // Keep the same AdvertisingSet and only switch its mode.
                if (DebugTunables.stableAdvertisingAddress && advertisement.switchToBalanced()) {
                    return
                }
                // Otherwise restart the advert in balanced mode.
                thread(name = "GattVideoAdvertiseBalance") {
                    try {
                        // Stop and start each take the monitor separately here.
                        stopAdvertising()
                        startAdvertising(lowLatency = false)
                    } catch (error: Throwable) {
                        onStatus("GATT video balanced advertising failed: ${error.message}")
                    }
                }
            }
        }
    }

    private fun armHoldLog() {
        // Only debug builds log the hold, and only one log runs per hold because heldSinceMs is
        // non-zero while it is armed.
        if (!BuildConfig.DEBUG || heldSinceMs != 0L) return
        heldSinceMs = SystemClock.elapsedRealtime()
        advertiseHandler.postDelayed(holdLog, 60_000L)
    }

    internal fun stopAdvertisingNow() {
        // Cancelling the pending step first keeps it from switching a set that was just stopped.
        advertiseHandler.removeCallbacks(balancedStep)
        stopAdvertising()
    }

    @SuppressLint("MissingPermission")
    @Synchronized
    internal fun stopAdvertising() {
        // Returns at once when no set is running, so repeated stops are harmless.
        if (!advertising) return
        advertisement.stop()
        advertising = false
    }

    internal fun onLocalClose(address: String) {
        // GattServerLocalClose decides from the active and closing addresses, the re-advertise
        // setting, and closed and advertising state. The connection is closed under the monitor.
        val steps = synchronized(this) {
            val steps = GattServerLocalClose.steps(
                activeDevice?.address,
                address,
                advertise && readvertiseOnLocalClose,
                closed.get(),
                advertising,
            )
            if (steps.closeConnection) closeConnection()
            steps
        }
        if (steps.readvertise) {
            // Re-advertises at low latency through the public startAdvertising, on a thread
            // because the start may wait.
            thread(name = "GattVideoReadvertise") {
                try {
                    startAdvertising()
                } catch (error: Throwable) {
                    onStatus("GATT video could not advertise again: ${error.message}")
                }
            }
        }
    }

    internal fun closeConnection() {
        // The link end is recorded only when a device was attached.
        activeDevice?.let {
            admissionHold.onLinkEnded(it.address)
            lastLinkEndedAtMs = SystemClock.elapsedRealtime()
        }
        GattResourceRegistry.shared.dropServerLink(activeDevice?.address)
        input?.close()
        input = null
        output?.close()
        output = null
        activeDevice = null
        // Resets the per-link MTU and PHY summary, so the next link starts from the defaults.
        mtu = 23
        currentPhySummary = "PHY pending"
    }

    override fun close() {
        // Only the first call does anything. Handler callbacks are cancelled first so no balanced
        // step or watch check runs during teardown, then the advert stops, the link is cancelled,
        // and finally the server is released and closed under the monitor.
        if (!closed.compareAndSet(false, true)) return
        advertiseHandler.removeCallbacksAndMessages(null)
        stopAdvertising()
        activeDevice?.let { runCatching { server?.cancelConnection(it) } }
        closeConnection()
        synchronized(this) {
            server?.let { GattResourceRegistry.shared.releaseObject(it) }
            runCatching { server?.close() }
            server = null
        }
    }

}
