/*
 * Opens a BLE GATT link to a receiver as central and returns an L2CAP CoC PSM, either by
 * discovering a service and reading one characteristic or by taking a PSM the caller already
 * knows. open and attach both lead to openWithRetries, which calls openOnce in a loop and asks
 * ConnectAttempts after each IOException whether to wait and dial again or to give up. attach can
 * instead make a single openOnce call when DebugTunables.cocAttachSingle is set. openOnce starts
 * the GATT connect and blocks the calling thread on a CountDownLatch while the GATT callback moves
 * through connection, optional priority/PHY/MTU requests, discovery and the read. Callback
 * outcomes pass through finishOpen, which records one PSM or one error message and releases the
 * latch. On success the GATT and its helpers are wrapped in a BleL2capControlConnection; on any
 * exception the GATT is disconnected and closed.
 */
package com.example.bluetoothtest

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread

/**
 * The object holds only constants and functions. All per-attempt state is created as locals inside
 * openOnce and handed to the helpers as parameters, so separate calls do not share setup flags.
 */
internal object BleL2capPsmReader {
    // Opens the BLE control link and reads the receiver's L2CAP CoC PSM over GATT.
    fun open(
        context: Context,
        device: BluetoothDevice,
        onLinkStatus: (String) -> Unit,
        phyPreference: BlePhyPreference = BlePhyPreference.TWO_M,
        connectionPriority: BleConnectionPriority = BleConnectionPriority.HIGH,
        primeGattMtuForCoc: Boolean = true,
        establishBudget: Boolean = false,
        deadline: SetupDeadline? = null,
        quietLink: Boolean = false,
    ): BleL2capControlConnection = openWithRetries(
        context,
        device,
        onLinkStatus,
        phyPreference,
        connectionPriority,
        primeGattMtuForCoc = primeGattMtuForCoc,
        knownPsm = null,
        establishBudget = establishBudget,
        deadline = deadline,
        quietLink = quietLink,
    )

    // Connects to a receiver whose PSM is already known, so no service
    // discovery or PSM read is needed.
    fun attach(
        context: Context,
        device: BluetoothDevice,
        psm: Int,
        onLinkStatus: (String) -> Unit,
        phyPreference: BlePhyPreference = BlePhyPreference.TWO_M,
        connectionPriority: BleConnectionPriority = BleConnectionPriority.HIGH,
        deadline: SetupDeadline? = null,
    ): BleL2capControlConnection =
        if (DebugTunables.cocAttachSingle) {
            // Single-attempt attach: there is no retry loop, deadline is not used, and the whole
            // ATTACH_TIMEOUT_MS of 3 s is spent in one latch wait because no connect phase is
            // passed.
            openOnce(
                context = context,
                device = device,
                onLinkStatus = onLinkStatus,
                phyPreference = phyPreference,
                connectionPriority = connectionPriority,
                primeGattMtuForCoc = false,
                knownPsm = psm,
                timeoutMs = ATTACH_TIMEOUT_MS,
            )
        } else {
            // Retrying attach: primeGattMtuForCoc is false, so no MTU is requested, and
            // establishBudget and quietLink keep their false defaults.
            openWithRetries(
                context,
                device,
                onLinkStatus,
                phyPreference,
                connectionPriority,
                primeGattMtuForCoc = false,
                knownPsm = psm,
                deadline = deadline,
            )
        }

    /**
     * Loops until openOnce returns, or until ConnectAttempts answers GiveUp. Only IOException is
     * caught, so any other exception from openOnce ends the loop at once.
     */
    private fun openWithRetries(
        context: Context,
        device: BluetoothDevice,
        onLinkStatus: (String) -> Unit,
        phyPreference: BlePhyPreference,
        connectionPriority: BleConnectionPriority,
        primeGattMtuForCoc: Boolean,
        knownPsm: Int?,
        establishBudget: Boolean = false,
        deadline: SetupDeadline? = null,
        config: ConnectRetryConfig = ConnectRetryConfig.current(),
        quietLink: Boolean = false,
    ): BleL2capControlConnection {
        // Becomes true once any attempt's failure reports that the GATT link was reached.
        var linkReached = false
        // Start of the whole retry sequence. ConnectAttempts measures its overall budget from
        // here, together with the optional deadline.
        val startedMs = SystemClock.elapsedRealtime()
        // Only the last five characters of the device address are passed as peerTail.
        val attempts = ConnectAttempts(
            link = ConnectAttempts.Link.BLE_CONTROL,
            config = config,
            deadline = deadline,
            startedMs = startedMs,
            establishBudget = establishBudget,
            peerTail = device.address.takeLast(5),
        )
        // The loop has no exit condition of its own. It ends by the return on success or by the
        // throw in the GiveUp branch.
        while (true) {
            // Per-attempt start time. It sizes this attempt's timeout and later gives the elapsed
            // time that failure classification and the wedge tracker receive.
            val attemptStartedMs = SystemClock.elapsedRealtime()
            try {
                // ConnectAttempts sizes both the overall timeout for this attempt and the connect
                // phase. awaitControlSetup uses the connect phase to stop early when the link
                // never reaches CONNECTED.
                return openOnce(
                    context = context,
                    device = device,
                    onLinkStatus = onLinkStatus,
                    phyPreference = phyPreference,
                    connectionPriority = connectionPriority,
                    primeGattMtuForCoc = primeGattMtuForCoc,
                    knownPsm = knownPsm,
                    timeoutMs = attempts.attemptTimeoutMs(attemptStartedMs),
                    connectPhaseMs = attempts.connectPhaseMs(),
                    quietLink = quietLink,
                ).also {
                    // Logs the ConnectAttempts success lines, which get this attempt's start and
                    // end times, before the connection is returned.
                    attempts.successLines(attemptStartedMs, SystemClock.elapsedRealtime()).forEach { line ->
                        Log.i("BluetoothVideo", line)
                    }
                    // A success is reported to the backoff tracker only after the connection
                    // exists, so attempts that fail never count as successes.
                    GattPoolBackoff.recordSuccess(PoolSource.CLIENT)
                }
            } catch (error: IOException) {
                // The flag is sticky. Once any attempt fails after reaching the link, later
                // attempts report linkReached = true even if they fail before connecting.
                if (error is LinkReachedSetupFailure) linkReached = true
                // Every failed attempt is reported to both the pool backoff and the native wedge
                // tracker before the retry decision, so those trackers see each failure, including
                // the last one.
                GattPoolBackoff.noteConnectFailure(error.message, owner = "ble-control-client")
                GattNativeClientWedge.onCentralConnectFailure(
                    error.message,
                    SystemClock.elapsedRealtime() - attemptStartedMs,
                    owner = "ble-control-client",
                )
                // If the policy lookup throws, only GATT_ERROR counts as a retryable connect
                // status.
                val retryable = runCatching { BluetoothTransportPolicy.retryableConnectStatuses() }
                    .getOrDefault(setOf(GATT_ERROR))
                // One timestamp serves both the failure class (elapsed time for this attempt) and
                // the decision, so the two agree.
                val now = SystemClock.elapsedRealtime()
                val decision = attempts.onFailure(
                    error = error,
                    failureClass = attempts.classify(error.message, now - attemptStartedMs),
                    attemptStartedMs = attemptStartedMs,
                    nowMs = now,
                    classifiedRetryable = isRetryableBleControlFailure(error.message, retryable),
                    linkReached = linkReached,
                )
                // Decision lines are logged whether the result is to retry or to give up.
                decision.lines.forEach { Log.i("BluetoothVideo", it) }
                // GiveUp rethrows the error chosen by ConnectAttempts. Dial shows its notice, then
                // sleeps on the calling thread. An interrupt during the sleep throws
                // InterruptedException, which this catch does not handle.
                when (decision) {
                    is ConnectAttempts.Decision.GiveUp -> throw decision.error
                    is ConnectAttempts.Decision.Dial -> {
                        onLinkStatus(decision.notice)
                        // The delay blocks the caller, so open and attach can take several attempt
                        // timeouts plus delays before they return.
                        Thread.sleep(decision.delayMs)
                    }
                }
            }
        }
    }

    /**
     * One connect attempt. It dials GATT, lets the callback below drive setup, and waits on
     * setupComplete for at most timeoutMs. It returns the connection or throws IOException, and it
     * closes the GATT on every failure path.
     */
    private fun openOnce(
        context: Context,
        device: BluetoothDevice,
        onLinkStatus: (String) -> Unit,
        phyPreference: BlePhyPreference,
        connectionPriority: BleConnectionPriority,
        primeGattMtuForCoc: Boolean,
        knownPsm: Int?,
        timeoutMs: Long = ConnectAttempts.Link.BLE_CONTROL.attemptTimeoutMs,
        connectPhaseMs: Long? = null,
        quietLink: Boolean = false,
    ): BleL2capControlConnection {
        // Which link requests (priority, PHY, MTU) this leg may make.
        val requests = PsmReadLinkQuiet.requests(
            quiet = quietLink,
            knownPsm = knownPsm != null,
            primeMtu = primeGattMtuForCoc,
        )
        // The PSM to return. finishOpen writes it once, together with error, before releasing the
        // latch.
        val result = AtomicReference<Int?>()
        // Failure text. If set, it wins over result when the waiting thread reads them.
        val error = AtomicReference<String?>()
        // Set by the first finishOpen. Later completions, disconnect reports and the MTU fallback
        // check it to do nothing.
        val complete = AtomicBoolean(false)
        // Count of one. The first finishOpen releases it, and both the waiting thread and the MTU
        // fallback thread wait on it.
        val setupComplete = CountDownLatch(1)
        val phyStatus = BlePhyStatus(onLinkStatus)
        // Keeps discoverServices from submitting a second discovery. It is cleared only before the
        // single cache-refresh rediscovery.
        val serviceDiscoveryStarted = AtomicBoolean(false)
        // Limits the GATT cache refresh to at most one per attempt.
        val cacheRefreshAttempted = AtomicBoolean(false)
        // Holds the decoded PSM while an MTU request is outstanding, so onMtuChanged can finish
        // with it.
        val pendingPsm = AtomicReference<Int?>()
        val attempt = GattAttempt()
        // Makes sure requestSequencedPhy submits the PHY request at most once per attempt, even
        // though several paths call it.
        val phyRequested = AtomicBoolean(false)
        // Set once the GATT link reaches CONNECTED; read by the setup wait and
        // carried into setup failures.
        val linkConnected = AtomicBoolean(false)
        // Read once per attempt. The same value picks the at-connect PHY branch, the status text,
        // the sequenced-PHY check, and is passed to the returned connection.
        val phyDeferred = CocPhyAfterConnect.enabled()

        // Stays null until CONNECTED, so priority requests made earlier return false instead of
        // touching a GATT.
        val activeGattRef = AtomicReference<BluetoothGatt?>()
        // PHY, MTU and discovery requests are submitted through this gate. Its accepted result
        // decides whether setup goes on or fails. The gate is also told about link close, MTU
        // results and discovery results.
        val gate = newLinkGate(
            link = "ble-control",
            role = LeLinkRole.CENTRAL,
            address = device.address,
        )
        val linkDiag = LeLinkDiagnostics.create("ble-control", device.address)
        linkDiag.requestedPhy = phyPreference.label
        // Holds the sequenced PHY request with delayed work posted to the main looper and a wall
        // clock from elapsedRealtime.
        val phyHold = PhyAfterPriority(
            link = "ble-control",
            schedule = { delayMs, work -> Handler(Looper.getMainLooper()).postDelayed({ work() }, delayMs) },
            nowMs = { SystemClock.elapsedRealtime() },
            log = { Log.i("BluetoothVideo", it) },
        )
        // Sends a request only while the GATT is known and the attempt is active and not torn
        // down. Retries are scheduled on the main looper.
        val priorityKeeper = LeConnectionPriorityKeeper(
            link = "ble-control",
            sendRequest = { priority ->
                activeGattRef.get()?.requestConnectionPriority(priority.requestValue) == true
            },
            schedule = { delayMs, work -> Handler(Looper.getMainLooper()).postDelayed({ work() }, delayMs) },
            active = { attempt.active && !attempt.teardown.disconnected },
            log = { Log.i("BluetoothVideo", it) },
            gate = gate,
            phyHold = phyHold,
        )
        // Created on first use and kept for the rest of the attempt, so PHY callbacks and the
        // returned connection share one AdaptivePhyLink.
        val adaptivePhyRef = AtomicReference<AdaptivePhyLink?>()

        // Lazy get-or-create. If two threads race, compareAndSet keeps the first instance and the
        // other one is dropped. Both then return the stored instance, which is never reset, so the
        // !! cannot fail after the CAS.
        fun adaptivePhy(gatt: BluetoothGatt): AdaptivePhyLink {
            adaptivePhyRef.get()?.let { return it }
            adaptivePhyRef.compareAndSet(
                null,
                AdaptivePhyLink(
                    "coc",
                    gatt.device?.address,
                    gatt,
                    restorePriority = connectionPriority,
                    gate = gate,
                ),
            )
            return adaptivePhyRef.get()!!
        }

        // GATT callbacks can arrive on other threads. All cross-thread state is in the atomics
        // above, and setup results go only through finishOpen.
        val callback = object : BluetoothGattCallback() {
            // Quiet path: discovery only. Known PSM: finish after a delay. Unknown PSM: request
            // priority (and maybe PHY), then discovery. Later callbacks that GattAttempt does not
            // accept are dropped.
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
                // Ignores callbacks the attempt does not accept.
                if (!attempt.onConnectionState(
                        disconnected = newState == BluetoothProfile.STATE_DISCONNECTED,
                        connected = newState == BluetoothProfile.STATE_CONNECTED,
                    )
                ) return
                // The gate hears about every accepted disconnect, with its status, before any
                // failure handling.
                if (newState == BluetoothProfile.STATE_DISCONNECTED) gate.onLinkClosed(status)
                // A status other than GATT_SUCCESS fails the setup whatever newState is, including
                // a CONNECTED report with an error status. If setup already finished, finishOpen
                // does nothing.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    finishOpen(
                        complete,
                        result,
                        error,
                        setupComplete,
                        message = "BLE control connection failed (status $status)",
                    )
                } else if (newState == BluetoothProfile.STATE_CONNECTED)
                    {
                        // Set before any request is made, so awaitControlSetup's connect-phase
                        // check sees the link as connected even if later steps fail.
                        linkConnected.set(true)
                        activeGattRef.set(gatt)
                        // When the quiet requests turn off priority, this branch also skips every
                        // PHY and MTU request and goes straight to discovery.
                        if (!requests.priority) {
                            // Quiet link: no priority, PHY or MTU request; go straight to discovery.
                            Log.i("BluetoothVideo", PsmReadLinkQuiet.line(gatt.device?.address?.takeLast(5)))
                            onLinkStatus(
                                "BLE PSM-read link: no priority, PHY or MTU request (closed for a fresh ACL)",
                            )
                            discoverServices(
                                attempt,
                                serviceDiscoveryStarted,
                                gate,
                                complete,
                                result,
                                error,
                                setupComplete,
                                gatt,
                            )
                            return
                        }
                        // The returned flag only says whether the keeper could send the request.
                        // The status line shows it as queued or failed.
                        val priorityRequested = priorityKeeper.request(connectionPriority)
                        linkDiag.onPriority(connectionPriority, priorityRequested)
                        onLinkStatus(
                            "${
                                if (phyDeferred) {
                                    "BLE deferred ${phyPreference.label} PHY until after connect"
                                } else {
                                    "BLE requested ${phyPreference.label} PHY"
                                }
                            } / ${connectionPriority.label} priority ${if (priorityRequested) "queued" else "failed"}",
                        )
                        // PHY is requested at connect only when neither sequenced PHY nor deferral
                        // is on. Otherwise requestSequencedPhy handles it later, after the PSM is
                        // known.
                        if (!DebugTunables.cocSequencedPhy && !phyDeferred) {
                            val mask = phyPreference.mask
                            gate.submit(
                                LlProcedure.PHY,
                                "ble_control_phy_at_connect",
                                LePhy.valueForMask(mask),
                            ) {
                                gatt.setPreferredPhy(mask, mask, phyPreference.option)
                                gatt.readPhy()
                                true
                            }
                        }
                        // With a known PSM, no discovery or read happens. The single-attempt mode
                        // finishes at once and asks for the PHY 600 ms later. The retry mode waits
                        // 600 ms and then finishes through finishWithPsm, which asks for the PHY
                        // first. In the retry mode, an attempt that becomes inactive during the
                        // delay never finishes, so the wait runs to its timeout.
                        if (knownPsm != null) {
                            if (DebugTunables.cocAttachSingle) {
                                // Reports the known PSM at once and asks for the PHY after a short delay.
                                linkDiag.log("setup")
                                finishOpen(complete, result, error, setupComplete, knownPsm = knownPsm)
                                thread(name = "BleCocAttachPhy", isDaemon = true) {
                                    // An interrupted sleep is swallowed, so the PHY request can
                                    // still go out early.
                                    runCatching { Thread.sleep(ATTACH_PHY_DELAY_MS) }
                                    if (attempt.active) {
                                        requestSequencedPhy(
                                            requests,
                                            phyDeferred,
                                            attempt,
                                            phyRequested,
                                            phyHold,
                                            gate,
                                            phyPreference,
                                            gatt,
                                        )
                                    }
                                }
                            } else {
                                // Reports the known PSM after the same short delay.
                                thread(name = "BleCocAttachPhy", isDaemon = true) {
                                    runCatching { Thread.sleep(ATTACH_PHY_DELAY_MS) }
                                    if (attempt.active) {
                                        finishWithPsm(
                                            complete,
                                            linkDiag,
                                            requests,
                                            phyDeferred,
                                            attempt,
                                            phyRequested,
                                            phyHold,
                                            gate,
                                            phyPreference,
                                            result,
                                            error,
                                            setupComplete,
                                            gatt,
                                            knownPsm,
                                        )
                                    }
                                }
                            }
                        } else {
                            // Unknown PSM: discovery leads to onServicesDiscovered and then to the
                            // characteristic read.
                            discoverServices(
                                attempt,
                                serviceDiscoveryStarted,
                                gate,
                                complete,
                                result,
                                error,
                                setupComplete,
                                gatt,
                            )
                        }
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED && !complete.get()) {
                        // A clean disconnect (success status) before completion is a failure.
                        // After completion, the complete check makes it a no-op.
                        finishOpen(
                            complete,
                            result,
                            error,
                            setupComplete,
                            message = "BLE receiver disconnected during channel discovery",
                        )
                    }
            }

            // PHY results update the status reporter, the adaptive PHY link and diagnostics. They
            // are logged only after setup completes, so setup-time changes show up in the setup
            // log instead.
            override fun onPhyUpdate(gatt: BluetoothGatt, txPhy: Int, rxPhy: Int, status: Int) {
                if (!attempt.active) return
                phyStatus.update(txPhy, rxPhy, status)
                adaptivePhy(gatt).onPhyUpdate(txPhy, status)
                linkDiag.onPhy(txPhy, rxPhy, status)
                if (complete.get()) linkDiag.log("phy")
            }

            // Same handling as onPhyUpdate, but marked as coming from a readPhy call.
            override fun onPhyRead(gatt: BluetoothGatt, txPhy: Int, rxPhy: Int, status: Int) {
                if (!attempt.active) return
                phyStatus.update(txPhy, rxPhy, status, fromRead = true)
                adaptivePhy(gatt).onPhyRead(txPhy, status)
                linkDiag.onPhy(txPhy, rxPhy, status)
                if (complete.get()) linkDiag.log("phy")
            }

            // The gate hears of the MTU result before the status line. If a PSM is pending, the
            // setup finishes whether the MTU request succeeded or failed.
            override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
                if (!attempt.active) return
                gate.onMtuChanged(status)
                linkDiag.onMtu(mtu, status)
                onLinkStatus(
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        "BLE CoC setup negotiated GATT MTU $mtu"
                    } else {
                        "BLE CoC setup GATT MTU request failed (status $status)"
                    },
                )
                // pendingPsm is never cleared. A late repeat callback is harmless because
                // finishWithPsm returns once complete is set.
                pendingPsm.get()?.let { psm ->
                    finishWithPsm(
                        complete,
                        linkDiag,
                        requests,
                        phyDeferred,
                        attempt,
                        phyRequested,
                        phyHold,
                        gate,
                        phyPreference,
                        result,
                        error,
                        setupComplete,
                        gatt,
                        psm,
                    )
                }
            }

            // Hidden framework callback: an override against the full platform classes.
            override fun onConnectionUpdated(gatt: BluetoothGatt, interval: Int, latency: Int, timeout: Int, status: Int) {
                // Connection parameter updates go to the shared parameter log, diagnostics and the
                // priority keeper. They are dropped once the attempt is inactive.
                if (!attempt.active) return
                LeConnectionParameterLog.record(
                    link = "ble-control",
                    role = LeLinkRole.CENTRAL,
                    address = gatt.device?.address,
                    interval = interval,
                    latency = latency,
                    timeout = timeout,
                    status = status,
                )
                linkDiag.onParams(interval, latency, timeout, status)
                if (complete.get()) linkDiag.log("conn_params")
                // The keeper gets the status and interval to judge whether its requested priority
                // took effect.
                priorityKeeper.onConnectionUpdated(status, interval)
            }

            // Discovery results reach the gate before any status check.
            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
                if (!attempt.active) return
                // Told even on failure, so the gate sees the discovery procedure end.
                gate.onServicesDiscovered(status)
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    finishOpen(
                        complete,
                        result,
                        error,
                        setupComplete,
                        message = "BLE service discovery failed (status $status)",
                    )
                    return
                }
                // A null service or a missing characteristic both give null here.
                val characteristic = gatt.getService(BleL2capControlProtocol.SERVICE_UUID)
                    ?.getCharacteristic(BleL2capControlProtocol.PSM_CHARACTERISTIC_UUID)
                // Only the first time the characteristic is missing, and only if the refresh call
                // returns true. If the refresh returns false, the flag is already set, so the code
                // falls through to the failure below with no second try.
                if (
                    status == BluetoothGatt.GATT_SUCCESS &&
                    characteristic == null &&
                    cacheRefreshAttempted.compareAndSet(false, true) &&
                    refreshGattServices(gatt)
                ) {
                    onLinkStatus("Refreshing a stale BLE control service cache")
                    // Lets the delayed rediscovery start again.
                    serviceDiscoveryStarted.set(false)
                    // Rediscovery runs 500 ms later on the main looper, and only if setup is still
                    // pending and the attempt active. If the caller blocks the main thread, this
                    // stays queued until the wait ends.
                    Handler(Looper.getMainLooper()).postDelayed({
                        if (!complete.get() && attempt.active) {
                            discoverServices(
                                attempt,
                                serviceDiscoveryStarted,
                                gate,
                                complete,
                                result,
                                error,
                                setupComplete,
                                gatt,
                            )
                        }
                    }, GATT_CACHE_REFRESH_DELAY_MS)
                    return
                }
                // A missing characteristic, or a read the stack refuses to start, ends setup. A
                // started read finishes in onCharacteristicRead.
                if (characteristic == null || !gatt.readCharacteristic(characteristic)) {
                    finishOpen(
                        complete,
                        result,
                        error,
                        setupComplete,
                        message = "Receiver did not expose a BLE video channel",
                    )
                }
            }

            @Deprecated("Used on Android 12 and earlier")
            @Suppress("DEPRECATION")
            override fun onCharacteristicRead(
                gatt: BluetoothGatt,
                characteristic: BluetoothGattCharacteristic,
                status: Int,
            ) {
                // On API 33 and later the platform calls the overload that carries the value, so
                // returning here keeps a read from being handled twice. A null value becomes an
                // empty array, and decodePsm decides what that means.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return
                handleRead(
                    attempt,
                    complete,
                    result,
                    error,
                    setupComplete,
                    requests,
                    pendingPsm,
                    linkDiag,
                    gate,
                    onLinkStatus,
                    phyDeferred,
                    phyRequested,
                    phyHold,
                    phyPreference,
                    gatt,
                    characteristic.value ?: byteArrayOf(),
                    status,
                )
            }

            // The value arrives as a parameter here instead of being read from the characteristic.
            override fun onCharacteristicRead(
                gatt: BluetoothGatt,
                characteristic: BluetoothGattCharacteristic,
                value: ByteArray,
                status: Int,
            ) {
                handleRead(
                    attempt,
                    complete,
                    result,
                    error,
                    setupComplete,
                    requests,
                    pendingPsm,
                    linkDiag,
                    gate,
                    onLinkStatus,
                    phyDeferred,
                    phyRequested,
                    phyHold,
                    phyPreference,
                    gatt,
                    value,
                    status,
                )
            }
        }

        // Checked before any GATT dial for this attempt.
        EncoderBenchGuard.check("BleL2capControl.connectGatt")
        // Registry warnings for this address are logged only when there are some.
        GattResourceRegistry.shared.dialWarnings(device.address).takeIf { it.isNotEmpty() }?.let { warnings ->
            Log.i("BluetoothVideo", "BENCHMARK gatt_dial_warning: owner=ble-control | warnings=${warnings.joinToString(",")}")
        }
        // A null GATT throws before any wait. As an IOException it still goes through the retry
        // loop, and there is nothing to close.
        val gatt = GattConnectCompat.connect(
            device,
            context,
            callback,
            BluetoothDevice.TRANSPORT_LE,
            "ble-control",
            initiatingPhys = controlInitiatingPhys(phyPreference),
        ) ?: throw IOException("Could not start BLE channel discovery")
        try {
            // Blocks the calling thread. Delayed work such as the cache rediscovery and keeper
            // retries is posted to the main looper, so this wait should not run on the main
            // thread.
            if (!awaitControlSetup(
                    setupComplete,
                    timeoutMs,
                    connectPhaseMs,
                    linkConnected::get,
                )
            ) {
                // A timeout counts as an IOException, so the catch below closes the GATT and the
                // retry loop may redial.
                throw IOException("Timed out reading the receiver's BLE video channel")
            }
            // finishOpen sets exactly one of PSM or message, and the error is checked first.
            error.get()?.let { throw IOException(it) }
            // Guards a completion that stored neither value.
            val psm = result.get() ?: throw IOException("Receiver returned no BLE video channel")
            // The registry marks the GATT active only after a PSM is in hand. Failed attempts are
            // closed below instead.
            GattResourceRegistry.shared.setActive(gatt, true)
            // The connection gets the same gate, priority keeper, PHY status and adaptive PHY link
            // used during setup, so later link changes continue from the setup state.
            return BleL2capControlConnection(
                psm,
                gatt,
                phyStatus,
                attempt,
                adaptivePhy(gatt),
                phyPreference,
                phyDeferred,
                { priorityKeeper.request(it) },
                gate,
            )
        } catch (throwable: Exception) {
            // Every failure, including timeout and error messages from the callbacks, closes the
            // GATT before rethrowing. This ends the attempt, so late callbacks are dropped.
            attempt.disconnectAndClose(gatt, "ble-control-setup")
            // IOExceptions are wrapped to record whether CONNECTED was reached, which is what sets
            // linkReached in openWithRetries. Other exceptions pass through unchanged.
            throw if (throwable is IOException) carryLinkReached(throwable, linkConnected.get()) else throwable
        }
    }

    // Completes the setup once; later calls are ignored.
    private fun finishOpen(
        complete: AtomicBoolean,
        result: AtomicReference<Int?>,
        error: AtomicReference<String?>,
        setupComplete: CountDownLatch,
        knownPsm: Int? = null,
        message: String? = null,
    ) {
        // Only the first caller wins. For example, an MTU fallback thread racing onMtuChanged
        // stores one PSM and counts down once.
        if (!complete.compareAndSet(false, true)) return
        // Both values are written before countDown. The latch's happens-before then lets the
        // waiting thread read them safely.
        result.set(knownPsm)
        error.set(message)
        setupComplete.countDown()
    }

    // Requests the sequenced PHY, then completes the setup with the PSM.
    private fun finishWithPsm(
        complete: AtomicBoolean,
        linkDiag: LeLinkDiagnostics,
        requests: PsmReadLinkQuiet.Requests,
        phyDeferred: Boolean,
        attempt: GattAttempt,
        phyRequested: AtomicBoolean,
        phyHold: PhyAfterPriority,
        gate: LlProcedureGate,
        phyPreference: BlePhyPreference,
        result: AtomicReference<Int?>,
        error: AtomicReference<String?>,
        setupComplete: CountDownLatch,
        gatt: BluetoothGatt,
        psm: Int,
    ) {
        // A cheap early exit. Two racing callers can both pass it, but finishOpen's compareAndSet
        // and the phyRequested flag each still act only once.
        if (complete.get()) return
        // PHY is requested before completion, so it is queued while the attempt is still active.
        requestSequencedPhy(requests, phyDeferred, attempt, phyRequested, phyHold, gate, phyPreference, gatt)
        linkDiag.log("setup")
        finishOpen(complete, result, error, setupComplete, knownPsm = psm)
    }

    /**
     * Requests the preferred PHY only when requests allow PHY, PHY is not deferred, sequenced PHY
     * is enabled, the attempt is active, and it has not been requested before. The work waits in
     * phyHold and checks the attempt again before running.
     */
    private fun requestSequencedPhy(
        requests: PsmReadLinkQuiet.Requests,
        phyDeferred: Boolean,
        attempt: GattAttempt,
        phyRequested: AtomicBoolean,
        phyHold: PhyAfterPriority,
        gate: LlProcedureGate,
        phyPreference: BlePhyPreference,
        gatt: BluetoothGatt,
    ) {
        if (requests.phy && !phyDeferred && DebugTunables.cocSequencedPhy &&
            attempt.active && phyRequested.compareAndSet(false, true)
        ) {
            // The gate gets two actions: one block that sets both directions to 1M, and the
            // trailing block that sets the chosen mask. Each one calls readPhy so the result comes
            // back through onPhyRead.
            val mask = phyPreference.mask
            phyHold.submit("ble_control_phy", { attempt.active }) {
                gate.submit(
                    LlProcedure.PHY,
                    "ble_control_phy",
                    LePhy.valueForMask(mask),
                    {
                        gatt.setPreferredPhy(
                            BluetoothDevice.PHY_LE_1M_MASK,
                            BluetoothDevice.PHY_LE_1M_MASK,
                            phyPreference.option,
                        )
                        gatt.readPhy()
                        true
                    },
                ) {
                    gatt.setPreferredPhy(mask, mask, phyPreference.option)
                    gatt.readPhy()
                    true
                }
            }
        }
    }

    /**
     * Turns a characteristic read into a finished setup. A failed status or a decode error becomes
     * an error message. Otherwise the PSM is either finished at once or held while an MTU is
     * requested.
     */
    private fun handleRead(
        attempt: GattAttempt,
        complete: AtomicBoolean,
        result: AtomicReference<Int?>,
        error: AtomicReference<String?>,
        setupComplete: CountDownLatch,
        requests: PsmReadLinkQuiet.Requests,
        pendingPsm: AtomicReference<Int?>,
        linkDiag: LeLinkDiagnostics,
        gate: LlProcedureGate,
        onLinkStatus: (String) -> Unit,
        phyDeferred: Boolean,
        phyRequested: AtomicBoolean,
        phyHold: PhyAfterPriority,
        phyPreference: BlePhyPreference,
        gatt: BluetoothGatt,
        value: ByteArray,
        status: Int,
    ) {
        // Reads that arrive after teardown are ignored, so they cannot complete a closed attempt.
        if (!attempt.active) return
        if (status != BluetoothGatt.GATT_SUCCESS) {
            finishOpen(
                complete,
                result,
                error,
                setupComplete,
                message = "BLE channel read failed (status $status)",
            )
            return
        }
        // decodePsm throwing becomes the setup error. Its message is used, with a fixed text when
        // the message is null.
        runCatching { BleL2capControlProtocol.decodePsm(value) }
            .onSuccess { psm ->
                if (!requests.mtu) {
                    finishWithPsm(
                        complete,
                        linkDiag,
                        requests,
                        phyDeferred,
                        attempt,
                        phyRequested,
                        phyHold,
                        gate,
                        phyPreference,
                        result,
                        error,
                        setupComplete,
                        gatt,
                        psm,
                    )
                    return
                }
                // Held until the MTU callback or the fallback timeout finishes the setup.
                pendingPsm.set(psm)
                // The peer's remembered MTU cap, never above the ATT maximum.
                val mtu = LinkChangeRollbacks.mtuCap(AdaptivePhyMemory.peerKey(gatt.device?.address))
                    ?.coerceAtMost(MAX_ATT_MTU) ?: MAX_ATT_MTU
                linkDiag.requestedMtu = mtu
                // The gate's accepted flag decides whether to wait for onMtuChanged or finish at
                // once.
                val accepted = gate.submit(LlProcedure.MTU, "ble_control_mtu") { gatt.requestMtu(mtu) }.accepted
                onLinkStatus("BLE CoC setup requested GATT MTU $mtu ${if (accepted) "queued" else "failed"}")
                // If the request could not be queued, no MTU callback can come, so setup finishes
                // without it.
                if (!accepted) {
                    finishWithPsm(
                        complete,
                        linkDiag,
                        requests,
                        phyDeferred,
                        attempt,
                        phyRequested,
                        phyHold,
                        gate,
                        phyPreference,
                        result,
                        error,
                        setupComplete,
                        gatt,
                        psm,
                    )
                    return
                }
                // A fallback for a missing MTU callback. It waits up to 1500 ms on the same latch.
                // If anything finishes setup first, including a failure, the wait returns true and
                // the thread exits. Unlike the attach threads, it is not a daemon.
                thread(name = "BleCocMtuFallback") {
                    if (!setupComplete.await(MTU_PRIME_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                        onLinkStatus("BLE CoC setup continuing without an MTU callback")
                        finishWithPsm(
                            complete,
                            linkDiag,
                            requests,
                            phyDeferred,
                            attempt,
                            phyRequested,
                            phyHold,
                            gate,
                            phyPreference,
                            result,
                            error,
                            setupComplete,
                            gatt,
                            psm,
                        )
                    }
                }
            }
            .onFailure { error_ ->
                finishOpen(
                    complete,
                    result,
                    error,
                    setupComplete,
                    message = error_.message ?: "Invalid BLE channel response",
                )
            }
    }

    /**
     * Starts discovery at most once per flag setting, and only while the attempt is active. If the
     * gate refuses the request, setup ends with an error.
     */
    private fun discoverServices(
        attempt: GattAttempt,
        serviceDiscoveryStarted: AtomicBoolean,
        gate: LlProcedureGate,
        complete: AtomicBoolean,
        result: AtomicReference<Int?>,
        error: AtomicReference<String?>,
        setupComplete: CountDownLatch,
        gatt: BluetoothGatt,
    ) {
        if (!attempt.active) return
        if (!serviceDiscoveryStarted.compareAndSet(false, true)) return
        if (!gate.submit(LlProcedure.SERVICE_DISCOVERY, "ble_control_discovery") { gatt.discoverServices() }.accepted) {
            finishOpen(
                complete,
                result,
                error,
                setupComplete,
                message = "Could not discover the BLE control service",
            )
        }
    }

    /**
     * Upper bound on the requested MTU. It is used when no cap is remembered for the peer.
     */
    private const val MAX_ATT_MTU = 517

    // How long the setup waits for an MTU callback before going on without it.
    private const val MTU_PRIME_TIMEOUT_MS = 1_500L
    /**
     * Timeout for the single-attempt attach, which has no connect phase.
     */
    private const val ATTACH_TIMEOUT_MS = 3_000L
    // Delay before the attach path asks for the PHY or reports the known PSM.
    private const val ATTACH_PHY_DELAY_MS = 600L
    /**
     * Pause between a successful cache refresh and the rediscovery.
     */
    private const val GATT_CACHE_REFRESH_DELAY_MS = 500L

    // Waits for the setup; with a connect phase shorter than the timeout, the
    // rest of the timeout is only spent once the link is connected.
    internal fun awaitControlSetup(
        latch: CountDownLatch,
        timeoutMs: Long,
        connectPhaseMs: Long?,
        connected: () -> Boolean,
    ): Boolean {
        // Split wait. For example, timeoutMs 10000 and connectPhaseMs 4000 wait 4000 ms. If the
        // link is not connected by then, the result is false; if it is, the wait goes on for 6000
        // ms more, so the total never passes timeoutMs. A null connect phase, or one of at least
        // timeoutMs, gives one plain wait.
        if (connectPhaseMs != null && connectPhaseMs < timeoutMs) {
            if (latch.await(connectPhaseMs, TimeUnit.MILLISECONDS)) return true
            // Checked only once, at the end of the connect phase. Because linkConnected is never
            // cleared, a link that connected and then dropped still gets the remaining time.
            if (!connected()) return false
            return latch.await(
                timeoutMs - connectPhaseMs,
                TimeUnit.MILLISECONDS,
            )
        }
        return latch.await(timeoutMs, TimeUnit.MILLISECONDS)
    }

}
