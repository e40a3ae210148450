/*
 * Runs the client side of one GATT video link setup as a chain of Bluetooth callbacks, mostly on
 * shared atomics and refs handed in by the caller. The path runs connected, then an optional
 * settle delay, an MTU request, service discovery, enabling notifications and writing the CCCD,
 * then a deferred priority and PHY request, and finally a GattVideoConnection handed to
 * GattVideoClient.finish. Each step is started from the callback of the one before, and link
 * procedures are queued through the gate. The cancelled flag mutes most callbacks. The complete
 * flag stops setup work from running again once finish has been reached.
 */
package com.example.bluetoothtest

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.example.bluetoothtest.GattVideoClient.adaptivePhy
import com.example.bluetoothtest.GattVideoClient.cleanUpStaleConnected
import com.example.bluetoothtest.GattVideoClient.discoverServicesOnce
import com.example.bluetoothtest.GattVideoClient.logSetup
import com.example.bluetoothtest.LinkSilence.Stage

import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

import kotlin.jvm.internal.Ref

/**
 * Holds no state of its own beyond these constructor values; the atomics and Ref holders are
 * shared with the code that built the callback, so writes here (output, mtu, phySummary, result,
 * error, the started and configured flags) are what that code later reads.
 */
internal class GattOpenOnceCallback(
    private val teardown: GattTeardownSignal,
    private val disconnectStatus: AtomicInteger,
    private val gate: LlProcedureGate,
    private val lastNonSuccessStatus: AtomicInteger,
    private val cancelled: AtomicBoolean,
    private val input: GattBytePipe,
    private val output: Ref.ObjectRef<GattClientOutputStream?>,
    private val complete: AtomicBoolean,
    private val connectionSetupStarted: AtomicBoolean,
    private val activeGattRef: AtomicReference<BluetoothGatt?>,
    private val deferPriority: Boolean,
    private val connectionPriority: BleConnectionPriority,
    private val priorityKeeper: LeConnectionPriorityKeeper,
    private val linkDiag: LeLinkDiagnostics,
    private val onStatus: (String) -> Unit,
    private val silence: LinkSilence,
    private val setupStage: AtomicReference<String>?,
    private val setupLogCount: AtomicInteger?,
    private val setupAttemptId: String,
    private val setupStartedNs: Long,
    private val result: AtomicReference<GattVideoConnection?>,
    private val error: AtomicReference<String?>,
    private val latch: CountDownLatch,
    private val mtuRequestedAtNs: AtomicLong,
    private val mtuWait: GattMtuWait,
    private val device: BluetoothDevice,
    private val serviceDiscoveryStarted: AtomicBoolean,
    private val mtu: Ref.IntRef,
    private val phySummary: Ref.ObjectRef<String>,
    private val adaptivePhyRef: AtomicReference<AdaptivePhyLink?>,
    private val onPhyMove: () -> Unit,
    private val startSplit: GattPhySplit?,
    private val serviceConfigured: AtomicBoolean,
    private val cacheRefreshAttempted: AtomicBoolean,
    private val acknowledgedWrites: Boolean,
    private val onWriteTiming: ((String) -> Unit)?,
    private val recovery: GattChunkRecovery?,
    private val deferredPriorityRequested: AtomicBoolean?,
    private val deferPhy: Boolean,
    private val phyPreference: BlePhyPreference,
    private val phyHold: PhyAfterPriority,
) : BluetoothGattCallback() {
    // Builds the output stream and subscribes to the notify characteristic once the data service
    // is found, or schedules one cache refresh and rediscovery when it is not.
    override fun onServicesDiscovered(activeGatt: BluetoothGatt, status: Int) {
        if (cancelled.get()) return
        // The gate hears the discovery result before anything else, including the refresh branch,
        // so its bookkeeping for the discovery procedure is closed out either way.
        gate.onServicesDiscovered(status)
        logSetup(
            setupStage,
            complete,
            setupLogCount,
            setupAttemptId,
            setupStartedNs,
            "services_callback",
            "status=$status",
        )
        silence.complete(Stage.DISCOVERY)
        // Only the first callback to flip serviceConfigured goes on; repeated discovery callbacks
        // return here unless the refresh branch below clears the flag again.
        if (!serviceConfigured.compareAndSet(false, true)) return
        val gattService = activeGatt.getService(GATT_DATA_SERVICE_UUID)
        val write = gattService?.getCharacteristic(WRITE_UUID)
        val notify = gattService?.getCharacteristic(NOTIFY_UUID)
        val cccd = notify?.getDescriptor(CCCD_UUID)
        // The conditions are evaluated left to right, so cacheRefreshAttempted is consumed only
        // when discovery succeeded but the write, notify or CCCD handle is missing, and
        // refreshGattServices runs only on that first attempt. If it returns false, control falls
        // through to the final failure.
        if (status == BluetoothGatt.GATT_SUCCESS &&
            (write == null || notify == null || cccd == null) &&
            cacheRefreshAttempted.compareAndSet(false, true) &&
            refreshGattServices(activeGatt)
        ) {
            onStatus("Refreshing a stale GATT service cache")
            logSetup(
                setupStage,
                complete,
                setupLogCount,
                setupAttemptId,
                setupStartedNs,
                "cache_refresh",
                "scheduled=true",
            )
            // Clearing the flag lets the callback from the coming rediscovery pass the
            // compareAndSet above and configure the service.
            serviceConfigured.set(false)
            // Rediscovery is posted to the main looper 300 ms later instead of being issued from
            // inside this callback.
            Handler(Looper.getMainLooper()).postDelayed(
                {
                    // The link may have been cancelled or setup finished during the 300 ms wait,
                    // so both flags are checked again before any new procedure is queued.
                    if (cancelled.get() || complete.get()) return@postDelayed
                    logSetup(
                        setupStage,
                        complete,
                        setupLogCount,
                        setupAttemptId,
                        setupStartedNs,
                        "services_request",
                        "cacheRefresh=true",
                    )
                    silence.begin(Stage.DISCOVERY)
                    // The discovery call runs only if the gate accepts the procedure; the accepted
                    // flag, not the discoverServices result, decides success here.
                    val queued = gate.submit(
                        LlProcedure.SERVICE_DISCOVERY,
                        "gatt_video_rediscovery",
                    ) {
                        activeGatt.discoverServices()
                    }.accepted
                    logSetup(
                        setupStage,
                        complete,
                        setupLogCount,
                        setupAttemptId,
                        setupStartedNs,
                        "services_return",
                        "cacheRefresh=true queued=$queued",
                    )
                    // A rejected rediscovery ends setup with a failure, because no later callback
                    // would arrive to continue it.
                    if (!queued) {
                        GattVideoClient.finish(
                            cancelled,
                            complete,
                            result,
                            error,
                            latch,
                            setupStage,
                            setupLogCount,
                            setupAttemptId,
                            setupStartedNs,
                            failure = "Could not rediscover the GATT video service",
                        )
                    }
                },
                300L,
            )
            // Returning here keeps the failure path below from running while rediscovery is
            // pending.
            return
        }
        // All three handles must be present and discovery must have succeeded; any other
        // combination reaches the failure at the end of the method.
        if (status == BluetoothGatt.GATT_SUCCESS && write != null && notify != null && cccd != null) {
            // The stream takes the MTU value current at this moment, which is the value
            // onMtuChanged stored (23 when that request failed).
            output.element = GattClientOutputStream(
                activeGatt,
                write,
                mtu.element,
                acknowledgedWrites,
                onWriteTiming,
                activeGatt.device?.address,
                recovery,
                onWedged = { reason ->
                    GattVideoClient.onClientWedged(activeGatt, reason)
                },
            )
            logSetup(
                setupStage,
                complete,
                setupLogCount,
                setupAttemptId,
                setupStartedNs,
                "notification_request",
                "enabled=true",
            )
            // Turning on local notification delivery has to succeed before the CCCD write, or
            // setup fails right away.
            val enabled = activeGatt.setCharacteristicNotification(notify, true)
            logSetup(
                setupStage,
                complete,
                setupLogCount,
                setupAttemptId,
                setupStartedNs,
                "notification_return",
                "enabled=$enabled",
            )
            if (!enabled) {
                GattVideoClient.finish(
                    cancelled,
                    complete,
                    result,
                    error,
                    latch,
                    setupStage,
                    setupLogCount,
                    setupAttemptId,
                    setupStartedNs,
                    failure = "Could not enable GATT video notifications",
                )
                return
            }
            logSetup(
                setupStage,
                complete,
                setupLogCount,
                setupAttemptId,
                setupStartedNs,
                "descriptor_request",
                "cccd=true",
            )
            // This SUBSCRIBE stage is closed in onDescriptorWrite when the CCCD write callback
            // arrives.
            silence.begin(Stage.SUBSCRIBE)
            // From API 33 writeDescriptor takes the value and returns a status code, which is
            // compared to GATT_SUCCESS; older releases need the value stored on the descriptor
            // first and return a boolean.
            val queued = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                activeGatt.writeDescriptor(
                    cccd,
                    BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                ) == BluetoothGatt.GATT_SUCCESS
            } else {
                @Suppress("DEPRECATION")
                run {
                    cccd.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    activeGatt.writeDescriptor(cccd)
                }
            }
            logSetup(
                setupStage,
                complete,
                setupLogCount,
                setupAttemptId,
                setupStartedNs,
                "descriptor_return",
                "queued=$queued",
            )
            // If the write could not be queued, no descriptor callback will arrive, so setup is
            // failed here instead of waiting.
            if (!queued) {
                GattVideoClient.finish(
                    cancelled,
                    complete,
                    result,
                    error,
                    latch,
                    setupStage,
                    setupLogCount,
                    setupAttemptId,
                    setupStartedNs,
                    failure = "Could not subscribe to GATT video data",
                )
            }
            // On a queued write the next step happens in onDescriptorWrite, so this method
            // finishes nothing on success.
            return
        }
        // Reached when discovery failed or a handle is still missing after the refresh was spent;
        // for example status 0 with notify absent and cacheRefreshAttempted already true gives
        // "failed (status 0)".
        GattVideoClient.finish(
            cancelled,
            complete,
            result,
            error,
            latch,
            setupStage,
            setupLogCount,
            setupAttemptId,
            setupStartedNs,
            failure = "GATT video service discovery failed (status $status)",
        )
    }

    // Tracks link state for teardown and the gate on every call, and starts setup on the first
    // successful connect.
    override fun onConnectionStateChange(activeGatt: BluetoothGatt, status: Int, newState: Int) {
        // Teardown signals run before the cancelled check, so a cancelled attempt still records
        // its connect and disconnect events.
        teardown.onCallback()
        if (newState == BluetoothProfile.STATE_CONNECTED) teardown.onConnected()
        if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // Only the first disconnect status is kept while the value is still -1; a disconnect
            // with status 8 followed by one with status 19 leaves 8.
            disconnectStatus.compareAndSet(-1, status)
            teardown.onDisconnected()
            gate.onLinkClosed(status)
        }
        // Any non-success status is recorded even for cancelled attempts or non-disconnect states.
        if (status != BluetoothGatt.GATT_SUCCESS) lastNonSuccessStatus.set(status)
        if (cancelled.get()) {
            // A connect that arrives after cancellation is handed to cleanUpStaleConnected so the
            // late link is not left open.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                cleanUpStaleConnected(teardown, activeGatt)
            }
            return
        }
        logSetup(
            setupStage,
            complete,
            setupLogCount,
            setupAttemptId,
            setupStartedNs,
            "connection_callback",
            "status=$status state=$newState",
        )
        // A disconnect closes both streams whether or not setup finished, but reports a failure
        // only while setup is still in progress.
        if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            input.close()
            output.element?.close()
            if (!complete.get()) {
                GattVideoClient.finish(
                    cancelled,
                    complete,
                    result,
                    error,
                    latch,
                    setupStage,
                    setupLogCount,
                    setupAttemptId,
                    setupStartedNs,
                    failure = "GATT video receiver disconnected (status $status)",
                )
            }
        } else if (status != BluetoothGatt.GATT_SUCCESS) {
            // A non-success status with a state other than disconnected ends setup as a failed
            // connection.
            GattVideoClient.finish(
                cancelled,
                complete,
                result,
                error,
                latch,
                setupStage,
                setupLogCount,
                setupAttemptId,
                setupStartedNs,
                failure = "GATT video connection failed (status $status)",
            )
        } else if (newState == BluetoothProfile.STATE_CONNECTED) {
            // Repeated CONNECTED callbacks for this attempt do nothing after the first, so the MTU
            // request and priority request are not issued twice.
            if (!connectionSetupStarted.compareAndSet(false, true)) return
            activeGattRef.set(activeGatt)
            // When priority is deferred, the request is made in onDescriptorWrite after the
            // subscription instead of here.
            if (!deferPriority) {
                logSetup(
                    setupStage,
                    complete,
                    setupLogCount,
                    setupAttemptId,
                    setupStartedNs,
                    "priority_request",
                    "value=${connectionPriority.requestValue} placement=connected",
                )
                val ok = priorityKeeper.request(connectionPriority)
                linkDiag.onPriority(connectionPriority, ok)
                logSetup(
                    setupStage,
                    complete,
                    setupLogCount,
                    setupAttemptId,
                    setupStartedNs,
                    "priority_return",
                    "queued=$ok",
                )
                onStatus(
                    "GATT video requested ${connectionPriority.label} priority " +
                        if (ok) "queued" else "failed",
                )
            }
            silence.onConnected()
            // Kept as a lambda so the same MTU step can run at once or after the settle delay.
            val startAttSetup = {
                if (!cancelled.get() && !complete.get()) {
                    // The base is the tunable or 517, lowered by any stored MTU cap for this peer:
                    // base 517 with a cap of 185 gives 185, and a cap of 600 stays at 517 because
                    // of coerceAtMost.
                    val requestedMtu = (DebugTunables.gattRequestMtu ?: 517)
                        .let { base ->
                            LinkChangeRollbacks.mtuCap(AdaptivePhyMemory.peerKey(device.address))
                                ?.coerceAtMost(base) ?: base
                        }
                    logSetup(
                        setupStage,
                        complete,
                        setupLogCount,
                        setupAttemptId,
                        setupStartedNs,
                        "mtu_request",
                        "requested=$requestedMtu",
                    )
                    linkDiag.requestedMtu = requestedMtu
                    // The nanosecond mark stays non-zero while an MTU request is outstanding and
                    // is cleared to 0 when the callback arrives or the request is not queued.
                    mtuRequestedAtNs.set(System.nanoTime())
                    mtuWait.onRequested(System.nanoTime() / 1_000_000L)
                    silence.begin(Stage.MTU)
                    val queued = gate.submit(
                        LlProcedure.MTU,
                        "gatt_video_mtu",
                    ) {
                        activeGatt.requestMtu(requestedMtu)
                    }.accepted
                    logSetup(
                        setupStage,
                        complete,
                        setupLogCount,
                        setupAttemptId,
                        setupStartedNs,
                        "mtu_return",
                        "queued=$queued",
                    )
                    // If the gate rejects the MTU request, setup skips it and goes straight to
                    // service discovery, so the link keeps the default MTU.
                    if (!queued) {
                        mtuRequestedAtNs.set(0L)
                        discoverServicesOnce(
                            cancelled,
                            serviceDiscoveryStarted,
                            silence,
                            gate,
                            setupStage,
                            complete,
                            setupLogCount,
                            setupAttemptId,
                            setupStartedNs,
                            result,
                            error,
                            latch,
                            activeGatt,
                        )
                    }
                }
            }
            // A brief quiet window after CONNECTED before the MTU request;
            // with no settle time the request starts right away.
            val settleMs = GattSwitches.settleMs
            if (settleMs > 0) {
                logSetup(
                    setupStage,
                    complete,
                    setupLogCount,
                    setupAttemptId,
                    setupStartedNs,
                    "settle_wait",
                    "ms=$settleMs",
                )
                // With a positive settle time the MTU step is posted to the main looper after that
                // many milliseconds.
                Handler(Looper.getMainLooper()).postDelayed({ startAttSetup() }, settleMs.toLong())
            } else {
                startAttSetup()
            }
        }
    }

    // Stores the effective MTU and moves setup on to service discovery.
    override fun onMtuChanged(activeGatt: BluetoothGatt, newMtu: Int, status: Int) {
        if (cancelled.get()) return
        gate.onMtuChanged(status)
        // Clearing the request time marks that no MTU request is outstanding any more.
        mtuRequestedAtNs.set(0L)
        mtuWait.onMtuCallback()
        silence.complete(Stage.MTU)
        // A failed exchange falls back to 23, the default ATT MTU, and the reported newMtu is
        // ignored.
        mtu.element = if (status == BluetoothGatt.GATT_SUCCESS) newMtu else 23
        linkDiag.onMtu(mtu.element, status)
        logSetup(
            setupStage,
            complete,
            setupLogCount,
            setupAttemptId,
            setupStartedNs,
            "mtu_callback",
            "status=$status reported=$newMtu effective=${mtu.element}",
        )
        onStatus("GATT video MTU ${mtu.element}")
        // Discovery is started from here on every MTU callback; the shared serviceDiscoveryStarted
        // flag goes along with the call.
        discoverServicesOnce(
            cancelled,
            serviceDiscoveryStarted,
            silence,
            gate,
            setupStage,
            complete,
            setupLogCount,
            setupAttemptId,
            setupStartedNs,
            result,
            error,
            latch,
            activeGatt,
        )
    }

    // Records a PHY change, updates the summary string and passes the transmit PHY and status to
    // the adaptive PHY link.
    override fun onPhyUpdate(activeGatt: BluetoothGatt, txPhy: Int, rxPhy: Int, status: Int) {
        if (cancelled.get()) return
        // Any PHY callback also counts as a platform callback for the MTU wait, timed in
        // milliseconds.
        mtuWait.onPlatformCallback(System.nanoTime() / 1_000_000L)
        logSetup(
            setupStage,
            complete,
            setupLogCount,
            setupAttemptId,
            setupStartedNs,
            "phy_update_callback",
            "status=$status tx=$txPhy rx=$rxPhy",
        )
        linkDiag.onPhy(txPhy, rxPhy, status)
        // The diagnostic snapshot is logged here only after setup completed; during setup it is
        // logged once at the end of onDescriptorWrite.
        if (complete.get()) {
            linkDiag.log("phy_update")
        }
        phySummary.element = phySummary(txPhy, rxPhy, status)
        adaptivePhy(
            adaptivePhyRef,
            connectionPriority,
            onPhyMove,
            gate,
            startSplit,
            input,
            activeGatt,
        ).onPhyUpdate(txPhy, status)
        onStatus("GATT video ${phySummary.element}")
    }

    // Handles a PHY read the same way as an update, but reports it to the adaptive link as a read.
    override fun onPhyRead(activeGatt: BluetoothGatt, txPhy: Int, rxPhy: Int, status: Int) {
        if (cancelled.get()) return
        mtuWait.onPlatformCallback(System.nanoTime() / 1_000_000L)
        logSetup(
            setupStage,
            complete,
            setupLogCount,
            setupAttemptId,
            setupStartedNs,
            "phy_read_callback",
            "status=$status tx=$txPhy rx=$rxPhy",
        )
        linkDiag.onPhy(txPhy, rxPhy, status)
        if (complete.get()) {
            linkDiag.log("phy_read")
        }
        phySummary.element = phySummary(txPhy, rxPhy, status)
        adaptivePhy(
            adaptivePhyRef,
            connectionPriority,
            onPhyMove,
            gate,
            startSplit,
            input,
            activeGatt,
        ).onPhyRead(txPhy, status)
        onStatus("GATT video ${phySummary.element}")
    }

    // Hidden framework callback: not in the public SDK; an override against the full platform
    // classes, so it receives connection parameter updates.
    override fun onConnectionUpdated(
        activeGatt: BluetoothGatt,
        interval: Int,
        latency: Int,
        timeout: Int,
        status: Int,
    ) {
        // The parameter record and the priority keeper update below run even for a cancelled
        // attempt; only the setup log and diagnostics are skipped.
        LeConnectionParameterLog.record(
            "gatt-video",
            LeLinkRole.CENTRAL,
            activeGatt.device?.address,
            interval,
            latency,
            timeout,
            status,
        )
        if (!cancelled.get()) {
            logSetup(
                setupStage,
                complete,
                setupLogCount,
                setupAttemptId,
                setupStartedNs,
                "conn_params_callback",
                "intervalUnits=$interval latency=$latency timeout=$timeout status=$status",
            )
            linkDiag.onParams(interval, latency, timeout, status)
            if (complete.get()) {
                linkDiag.log("conn_params")
            }
        }
        // The priority keeper gets the status and interval of every parameter update.
        priorityKeeper.onConnectionUpdated(status, interval)
    }

    // Completes setup once the CCCD write is confirmed, requesting any deferred priority and the
    // PHY before the connection is delivered.
    override fun onDescriptorWrite(
        activeGatt: BluetoothGatt,
        descriptor: BluetoothGattDescriptor,
        status: Int,
    ) {
        if (cancelled.get()) return
        logSetup(
            setupStage,
            complete,
            setupLogCount,
            setupAttemptId,
            setupStartedNs,
            "descriptor_callback",
            "cccd=${descriptor.uuid == CCCD_UUID} status=$status",
        )
        silence.complete(Stage.SUBSCRIBE)
        // A write to any other descriptor, or a failed CCCD write, ends setup as a subscription
        // failure.
        if (descriptor.uuid != CCCD_UUID || status != BluetoothGatt.GATT_SUCCESS) {
            GattVideoClient.finish(
                cancelled,
                complete,
                result,
                error,
                latch,
                setupStage,
                setupLogCount,
                setupAttemptId,
                setupStartedNs,
                failure = "GATT video subscription failed (status $status)",
            )
            return
        }
        // Without an output stream there is nothing to deliver, so the method returns without
        // finishing.
        val activeOutput = output.element ?: return
        // A deferred connection priority is requested once, only after the
        // CCCD write has completed.
        if (!complete.get() &&
            (deferredPriorityRequested?.compareAndSet(false, true) ?: false)
        ) {
            logSetup(
                setupStage,
                complete,
                setupLogCount,
                setupAttemptId,
                setupStartedNs,
                "priority_request",
                "value=${connectionPriority.requestValue} placement=subscribed",
            )
            val ok = priorityKeeper.request(connectionPriority)
            linkDiag.onPriority(connectionPriority, ok)
            logSetup(
                setupStage,
                complete,
                setupLogCount,
                setupAttemptId,
                setupStartedNs,
                "priority_return",
                "queued=$ok",
            )
            onStatus(
                "GATT video requested ${connectionPriority.label} priority " +
                    if (ok) "queued" else "failed",
            )
        }
        if (!complete.get()) {
            // With deferPhy set no PHY request is made here; only the deferral is logged.
            if (deferPhy) {
                logSetup(
                    setupStage,
                    complete,
                    setupLogCount,
                    setupAttemptId,
                    setupStartedNs,
                    "phy_update_deferred",
                    "mask=${phyPreference.mask} placement=after_auth",
                )
            } else {
                logSetup(
                    setupStage,
                    complete,
                    setupLogCount,
                    setupAttemptId,
                    setupStartedNs,
                    "phy_update_request",
                    "mask=${phyPreference.mask} option=${phyPreference.option} placement=subscribed",
                )
                // A PHY split remembered at start takes precedence over the experimental tunable.
                val requestedSplit = startSplit ?: DebugTunables.experimentalPhySplit
                val phySplit = phyRequestMasks(phyPreference, requestedSplit)
                // The split is logged only when the transmit and receive masks differ.
                if (phySplit.txMask != phySplit.rxMask) {
                    val source = if (startSplit != null) " | source=memory" else ""
                    Log.i(
                        "BluetoothVideo",
                        "BENCHMARK gatt_phy_split: link=gatt-video | " +
                            "requested=${requestedSplit?.debugValue} | " +
                            "txMask=${phySplit.txMask} | rxMask=${phySplit.rxMask}$source",
                    )
                }
                // The hold may run the request later, so isActive checks again that the attempt is
                // not cancelled and the link has not disconnected.
                phyHold.submit("gatt_video_phy", isActive = {
                    !cancelled.get() && !teardown.disconnected
                }) {
                    // The expected transmit PHY is the value for the requested transmit mask; the
                    // fallback asks for 1M in both directions with the same option.
                    gate.submit(
                        LlProcedure.PHY,
                        "gatt_video_phy",
                        expectedTx = LePhy.valueForMask(phySplit.txMask),
                        fallback = {
                            // 1M in both directions, keeping the requested PHY option.
                            activeGatt.setPreferredPhy(
                                BluetoothDevice.PHY_LE_1M_MASK,
                                BluetoothDevice.PHY_LE_1M_MASK,
                                phySplit.option,
                            )
                            true
                        },
                    ) {
                        activeGatt.setPreferredPhy(
                            phySplit.txMask,
                            phySplit.rxMask,
                            phySplit.option,
                        )
                        true
                    }
                }
            }
            // The PHY is read whether or not the request was deferred, so the summary string gets
            // filled in.
            activeGatt.readPhy()
        }
        linkDiag.log("setup")
        // The GATT is marked active in the shared registry before the connection is handed out,
        // and closeAction marks it inactive again.
        GattResourceRegistry.shared.setActive(activeGatt, true)
        // Chunk recovery starts on the raw output stream, before that stream is wrapped in
        // AdaptivePhyOutputStream.
        recovery?.start(activeOutput)
        val connection = GattVideoConnection(
            inputStream = input,
            outputStream = AdaptivePhyOutputStream(
                activeOutput,
                adaptivePhy(
                    adaptivePhyRef,
                    connectionPriority,
                    onPhyMove,
                    gate,
                    startSplit,
                    input,
                    activeGatt,
                ),
            ),
            phySummary = { phySummary.element },
            receiveQueueState = GattVideoClientReceiveQueueState(input),
            requestConnectionPriority = { priorityKeeper.request(it) },
            disconnectStatus = { disconnectStatus.get() },
            requestPhy = { preference ->
                val split = phyRequestMasks(preference, DebugTunables.experimentalPhySplit)
                gate.submit(
                    LlProcedure.PHY,
                    "gatt_video_phy_change",
                    expectedTx = LePhy.valueForMask(split.txMask),
                ) {
                    // runCatching turns an exception from setPreferredPhy into false, and the
                    // caller gets the gate's accepted flag.
                    runCatching {
                        activeGatt.setPreferredPhy(split.txMask, split.rxMask, split.option)
                    }.isSuccess
                }.accepted
            },
            readPhy = {
                cancelled.get().not() &&
                    runCatching { activeGatt.readPhy() }.isSuccess
            },
            closeAction = {
                cancelled.set(true)
                GattResourceRegistry.shared.setActive(activeGatt, false)
                GattClientTeardown.disconnectAndClose(activeGatt, teardown, "gatt-video")
            },
        )
        // Setup ends successfully by passing the built connection to finish.
        GattVideoClient.finish(
            cancelled,
            complete,
            result,
            error,
            latch,
            setupStage,
            setupLogCount,
            setupAttemptId,
            setupStartedNs,
            connection = connection,
        )
    }

    // Write acknowledgements go to the output stream only for the video write characteristic.
    override fun onCharacteristicWrite(
        activeGatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        status: Int,
    ) {
        if (cancelled.get()) return
        if (characteristic.uuid == WRITE_UUID) output.element?.onWrite(status)
    }

    // This is the older callback form, which reads the value from the characteristic object.
    @Deprecated("Deprecated in Android")
    override fun onCharacteristicChanged(
        activeGatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
    ) {
        if (cancelled.get()) return
        if (characteristic.uuid != NOTIFY_UUID) return
        // The value is copied, so the array passed to handleIncoming is a snapshot separate from
        // the characteristic's own field.
        @Suppress("DEPRECATION")
        handleIncoming(input, characteristic.value.copyOf())
    }

    // From API 33 the value comes as its own array and is passed on without a copy.
    override fun onCharacteristicChanged(
        activeGatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray,
    ) {
        if (cancelled.get()) return
        if (characteristic.uuid == NOTIFY_UUID) handleIncoming(input, value)
    }
}
