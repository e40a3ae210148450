/*
 * Relays end-to-end encrypted private-call records between an upstream caller link and a
 * downstream callee link over Bluetooth Classic, BLE L2CAP or BLE GATT; this relay only forwards
 * them. `start` opens and authenticates the callee first and then waits for a caller.
 * `startOnDemand` and `startSeek` take a parent link that is already authenticated, open or search
 * for a child, and send exactly one ready-or-failed answer. Each entry claims `running` by
 * compare-and-set, builds two `HopLink`s, and runs `copyRecords` on two threads, one per
 * direction. Whichever path clears `running` first (`close`, `hopEnded`, the chain guard, a copy
 * failure or a worker's `finally`) reports status, closes connections and interrupts the worker
 * threads.
 */
package com.example.bluetoothtest

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.os.SystemClock
import android.util.Log
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref

/**
 * Maps each transport to the integer that `acceptCaller` passes to
 * `PrivateCallRelayChain.parentOffer` when it builds the offer the caller will see; BLE_L2CAP
 * passes 0.
 */
internal val BluetoothTransportOption.discoveryFlag: Int
    get() = when (this) {
        BluetoothTransportOption.CLASSIC_RFCOMM -> 16
        BluetoothTransportOption.BLE_GATT -> 8
        BluetoothTransportOption.BLE_L2CAP -> 0
    }

/**
 * `onStatus` receives human-readable progress lines. `onStopped` is called from the `finally`
 * block of every worker thread. It is also called on the refusal paths of `startOnDemand` (relay
 * cancelled) and `startSeek` (cancelled or already running), so the owner hears about the end of
 * those requests too.
 */
class BluetoothPrivateCallRelay(
    private val onStatus: (String) -> Unit,
    private val onStopped: () -> Unit
) : Closeable {
    /**
     * This is the single liveness gate. Start methods claim it with compareAndSet(false, true).
     * Teardown paths clear it with getAndSet(false), so only the first path to stop the relay
     * reports status and closes things.
     */
    internal val running = AtomicBoolean(false)
    /**
     * Zero means no drain is armed. Otherwise it holds a `System.nanoTime()` value before which
     * connection closes must wait. Arming is a compareAndSet from 0, so only the first arming sets
     * the deadline.
     */
    private val closeNotBeforeNanos = AtomicLong(0)
    /**
     * `close`, `hopEnded`, the chain guard and copy failures interrupt this thread so a blocked
     * setup or copy loop wakes up.
     */
    @Volatile private var worker: Thread? = null
    /**
     * Thread that copies callee-to-caller records, or the child watcher that later becomes that
     * copier. It is interrupted and cleared by `closeResources`.
     */
    @Volatile private var reverseWorker: Thread? = null
    /**
     * Listening socket opened by `acceptCaller` for the Classic or L2CAP caller. `closeResources`
     * closes it so a pending accept fails.
     */
    @Volatile private var upstreamServerSocket: Closeable? = null
    @Volatile private var upstreamAdvertiser: BleDiscoveryAdvertiser? = null
    @Volatile private var upstreamControl: BleL2capControlServer? = null
    @Volatile private var upstreamGattServer: GattVideoServer? = null
    @Volatile private var upstream: TransportConnection? = null
    /**
     * The callee edge. It is set as soon as a connection exists, before authentication, so `close`
     * can break a handshake that is still blocked.
     */
    @Volatile internal var downstream: TransportConnection? = null
    @Volatile private var downstreamControl: BleL2capControlConnection? = null
    @Volatile private var chainGuard: RelayChainGuard? = null
    /**
     * Set when forwarding begins. `noteHopLoss` measures "stalled after" times from this point,
     * and the progress stamps are reset to it.
     */
    @Volatile private var forwardingStartNs = 0L
    // Last time each side moved a record; used to judge early hop losses.
    @Volatile private var lastCallerProgressNs = 0L
    /**
     * `markProgress` moves a side's stamp when a record is read from it and also when a record is
     * written to it. The stamp therefore reflects the last traffic in either direction on that
     * side.
     */
    @Volatile private var lastCalleeProgressNs = 0L
    // PHY requested for the link towards the next hop.
    @Volatile private var calleeLinkPhy: BlePhyPreference = BlePhyPreference.TWO_M
    /**
     * Hop wrappers that `copyRecords` and `watchChild` read from. They are set only once both
     * sessions exist, so `watchChild` finding them null means forwarding never started.
     */
    @Volatile private var upHop: HopLink? = null
    @Volatile private var downHop: HopLink? = null
    /**
     * Overwritten by every start method before any link work. `noteHopLoss`, `bluetoothBudgetKbps`
     * and `connectNextHop`'s logging read it later.
     */
    @Volatile private var callRelayTransport: BluetoothTransportOption =
        BluetoothTransportOption.BLE_GATT
    /**
     * Incremented once per `connectCallee` call, which covers each BLE dial attempt including
     * retries. Classic callees go through `ClassicConnector` and are not counted here.
     */
    internal val connectCount = AtomicInteger(0)
    /**
     * The L2CAP socket handed over through `onSocket` before `BleCocClient.connect` returns.
     * `closeResources` can then close a socket that is still mid-setup.
     */
    @Volatile private var pendingCocSocket: BluetoothSocket? = null
    @Volatile
    private var onDial: () -> Unit = {}
    @Volatile
    private var onHandshake: () -> Unit = {}
    /**
     * Reset to null at the start of `openNextHop`, so the first attempt dials `child.device`. A 1M
     * retry sets it to the device of a freshly rediscovered offer, or to null if none was found.
     */
    @Volatile private var nextHopDevice: BluetoothDevice? = null
    @Volatile
    internal var downstreamSession: SecureBluetoothSession? = null

    @Volatile
    private var upstreamSession: SecureBluetoothSession? = null
    /**
     * Set by `close`; nothing in this class clears it. After a close, `startOnDemand` and
     * `startSeek` refuse with REFUSED, and dial and adopt steps abort.
     */
    @Volatile internal var cancelled = false
    @Volatile private var childWatch: RelayChildWatch? = null
    /**
     * Updated through `connectNextHop`'s attempts callback. It is logged in the on-demand
     * hop-failure line, so the log shows how many dials the last hop took.
     */
    @Volatile private var hopAttempts = 1

    /**
     * Static relay setup. The callee is validated, connected and authenticated first; then the
     * relay advertises for a caller and authenticates it as responder, and both directions are
     * forwarded until one fails. Every failure is caught on the worker thread, so the caller of
     * `start` sees only the already-running exception.
     */
    fun start(
        context: Context,
        adapter: BluetoothAdapter,
        callee: BleL2capPeer,
        transport: BluetoothTransportOption,
        chainEnabled: Boolean = DebugTunables.callRelayChain
    ) {
        // A second `start` while one is active fails fast on the calling thread; no worker is
        // created.
        if (!running.compareAndSet(false, true)) {
            throw IllegalStateException("Private-call relay is already running")
        }
        callRelayTransport = transport
        // All blocking setup runs on this thread. Its `finally` block is the single place where
        // the static relay clears `running`, closes resources and calls `onStopped`.
        worker = thread(name = "BluetoothPrivateCallRelay") {
            try {
                // A failed `require` throws IllegalArgumentException. The catch below turns it
                // into a "relay stopped" status line.
                require(callee.announcement.isPrivateCallOffer()) {
                    "Selected phone is not available for a private call"
                }
                require(callee.announcement.transportOption() == transport) {
                    "Selected callee is not using ${transport.shortLabel}"
                }
                // Only the first 6 bytes of the node id are used for chain admission, to match the
                // prefix carried in announcements.
                val identity = AndroidNodeIdentityStore().getOrCreate()
                val localNodeId = identity.nodeId.toByteArray()
                require(
                    PrivateCallRelayChain.admitsOffer(
                        callee.announcement,
                        localNodeId.copyOf(6),
                        chainEnabled
                    )
                ) { "Private-call offer is outside the relay chain limit" }
                // These are the capabilities announced to the caller. The child link may get an
                // extended copy below.
                val capabilities = PrivateCallRelayChain.relayCapabilities(
                    LocalNodeCapabilities.forTransport(transport, 1),
                    chainEnabled
                )
                // A rotating offer is only honoured when the feature is on and the transport is
                // BLE. For Classic, `childCapabilities` is always the plain set.
                val rotatingOffer = callee.announcement.rotating &&
                    RotatingDiscoveryFeature.enabled &&
                    transport != BluetoothTransportOption.CLASSIC_RFCOMM
                // Adds bit value 8 to the transport mask, but only on the callee-facing link. The
                // caller handshake still uses `capabilities`.
                val childCapabilities = if (rotatingOffer) {
                    capabilities.copy(transportMask = capabilities.transportMask or 8)
                } else {
                    capabilities
                }
                // Runs inside callee authentication. For a rotating offer with route cost 0, a
                // link-opening exchange and selection check decide whether this link opens the
                // offer. That result goes to `childProblem`, and any non-null problem string
                // aborts the setup as an IllegalArgumentException.
                val enforceStartSelection: (SecureBluetoothSession) -> Unit = { session ->
                    var opensOffer = false
                    if (rotatingOffer && callee.announcement.routeCost == 0) {
                        val linkOpening = LinkOpeningExchange.exchange(
                            session,
                            childCapabilities,
                            emptyList()
                        )
                        val result = DiscoverySelectionCheck.check(
                            callee.announcement,
                            0,
                            session.peerNodeId.toByteArray(),
                            linkOpening
                        )
                        Log.i(
                            "BluetoothVideo",
                            (if (BuildConfig.DEBUG) "BENCHMARK " else "") +
                                "rotid_open: role=call_relay_child | result=$result"
                        )
                        // Only a PASS result credits the link as opening the offer; every other
                        // result leaves `opensOffer` false.
                        if (result == DiscoverySelectionCheck.Result.PASS) {
                            opensOffer = true
                        }
                    }
                    PrivateCallRelayChain.childProblem(
                        callee.announcement,
                        session.peerNodeId.toByteArray(),
                        session.peerCapabilities.maxChildren,
                        localNodeId,
                        chainEnabled,
                        session.peerCapabilities.transportMask,
                        opensOffer
                    )?.let { throw IllegalArgumentException(it) }
                }
                // The returned connection is discarded because both branches have already stored
                // it in `downstream`.
                val (_, calleeSession) = if (
                    transport == BluetoothTransportOption.CLASSIC_RFCOMM
                ) {
                    // Classic callees are connected and authenticated in one `ClassicConnector`
                    // call. The chain policy decides whether the link prefix is verified and
                    // whether only the exact device is accepted.
                    connectAuthenticatedClassicCallee(
                        context,
                        adapter,
                        callee,
                        identity,
                        capabilities,
                        PrivateCallRelayChain.verifyChildLinkPrefix(
                            callee.announcement,
                            chainEnabled
                        ),
                        enforceStartSelection,
                        PrivateCallRelayChain.classicExactChildOnly(
                            callee.announcement,
                            chainEnabled
                        )
                    )
                } else {
                    // The PHY is chosen before dialing so `connectCallee` requests it. It starts
                    // from TWO_M unless adaptive memory has recorded this callee otherwise.
                    calleeLinkPhy = AdaptivePhyMemory.phyFor(
                        transport,
                        callee.announcement.nodeIdPrefix,
                        BlePhyPreference.TWO_M,
                        "call-relay",
                        callee.announcement.routeCost > 0
                    )
                    openStartChild(
                        context,
                        callee,
                        transport,
                        identity,
                        childCapabilities,
                        enforceStartSelection
                    )
                }
                // Stored before the caller arrives so `closeResources` can close the callee
                // session if the caller wait fails.
                downstreamSession = calleeSession
                // Watch the callee before the caller arrives, so a dead callee ends the relay too.
                childWatch = if (DebugTunables.relayedRestartGuard) {
                    // Created only when the restart-guard tunable is on. Without it, callee
                    // records are not read until forwarding starts.
                    RelayChildWatch(calleeSession)
                } else {
                    null
                }
                // Copied into a local so the null check and the `watchChild` call use the same
                // instance even if `childWatch` changes meanwhile.
                val armedChildWatch = childWatch
                if (armedChildWatch != null) {
                    // The watcher starts reading the callee's first record now. A callee that
                    // closes while the relay waits for a caller stops the relay instead of going
                    // unnoticed.
                    reverseWorker = watchChild(armedChildWatch, calleeSession)
                }
                onStatus("Private-call relay authenticated callee ${calleeSession.peerNodeId.shortLabel()}.")
                // Example: a callee announced with route cost 2 is reached through two relays, and
                // this relay reports that it advertises 3.
                if (callee.announcement.routeCost > 0) {
                    onStatus(
                        "Private-call relay chain: child relay " +
                            "${calleeSession.peerNodeId.shortLabel()} reaches callee " +
                            callee.announcement.nodeIdPrefix.joinToString("") { "%02x".format(it) } +
                            " through ${callee.announcement.routeCost} relay(s); this relay advertises " +
                            "${callee.announcement.routeCost + 1}."
                    )
                }
                // With the chain on, the relay waits at most 180 000 ms for a caller and stops
                // Classic advertising once a caller is accepted. Without the chain it waits with
                // no limit.
                val upstreamEdge = acceptCaller(
                    context,
                    adapter,
                    transport,
                    callee.announcement,
                    chainEnabled,
                    if (chainEnabled) 180_000L else null
                )
                // Published before the handshake so `close` can break a blocked `respond` by
                // closing the caller edge.
                upstream = upstreamEdge
                // On the caller side this relay is the handshake responder; on the callee side it
                // is the initiator.
                val callerSession = SecureBluetoothHandshake.respond(
                    BufferedInputStream(upstreamEdge.input, BUFFER_BYTES),
                    BufferedOutputStream(upstreamEdge.output, BUFFER_BYTES),
                    identity,
                    capabilities,
                    bmh3 = Bmh3Wiring.responder(
                        emptyList(),
                        identity.nodeId.toByteArray(),
                        requireBmh3 = false
                    )
                )
                upstreamSession = callerSession
                // The caller's authenticated transport mask must share at least one bit with this
                // transport's capability mask.
                require(
                    (callerSession.peerCapabilities.transportMask and
                        transport.capabilityMask) != 0
                ) { "Caller did not authenticate ${transport.shortLabel} support" }
                // Compares the caller, the callee and the callee's announced prefix against the
                // local node. Any problem string aborts setup before forwarding begins.
                PrivateCallRelayChain.parentProblem(
                    callerSession.peerNodeId.toByteArray(),
                    calleeSession.peerNodeId.toByteArray(),
                    callee.announcement.nodeIdPrefix,
                    localNodeId,
                    chainEnabled
                )?.let { throw IllegalArgumentException(it) }
                learnClassicPeerAddress(
                    upstreamEdge.socket,
                    callerSession.peerNodeId,
                    "incoming",
                    callerSession.peerPseudonymous
                )
                onStatus(
                    "Relaying an endpoint-encrypted private call between " +
                        "${callerSession.peerNodeId.shortLabel()} and ${calleeSession.peerNodeId.shortLabel()}; " +
                        "this relay cannot decrypt call media."
                )
                // The close callback reads `upstream` when it is called, not when the hop is
                // built, so it closes whatever edge is current then.
                val upLink = HopLink(
                    HopCapsPlan.HopRole.RELAY_UPSTREAM,
                    callerSession,
                    { upstream?.close() },
                    WifiSwitchHub::anyOn,
                    WifiLog::emit,
                    relayHopOwner("up"),
                    ::screenCarrier
                )
                // The final flag is false here; `forwardOnDemand` passes `relaysBelow > 0` in the
                // same position.
                val downLink = HopLink(
                    HopCapsPlan.HopRole.RELAY_DOWNSTREAM,
                    calleeSession,
                    { downstream?.close() },
                    WifiSwitchHub::anyOn,
                    WifiLog::emit,
                    relayHopOwner("down"),
                    ::screenCarrier,
                    false
                )
                upHop = upLink
                downHop = downLink
                // Both progress stamps are reset to the start time, so stall calculations never
                // use values from an earlier setup.
                forwardingStartNs = System.nanoTime()
                lastCallerProgressNs = forwardingStartNs
                lastCalleeProgressNs = forwardingStartNs
                // With a watcher, `parentJoined` releases the watcher thread to forward callee
                // records. Without one, a fresh reverse thread is started.
                val watch = childWatch
                if (watch != null) {
                    // The watcher already holds the callee's first record and forwards from there.
                    watch.parentJoined()
                } else {
                    reverseWorker = thread(name = "BluetoothPrivateCallRelayReverse") {
                        copyRecords(downLink, upLink, "callee")
                    }
                }
                // The caller-to-callee direction runs on the worker thread itself and returns only
                // after `running` is cleared or a copy fails.
                copyRecords(upLink, downLink, "caller")
            } catch (error: Exception) {
                // A status line is reported only if the relay was still running. Exceptions caused
                // by `close` tearing down links are not reported twice.
                if (running.get()) onStatus("Private-call relay stopped: ${error.message ?: error.javaClass.simpleName}")
            } finally {
                // Clearing `running` before `closeResources` makes the copy loops and connect
                // callbacks see the stop before their links disappear.
                running.set(false)
                childWatch?.abandon()
                closeResources()
                worker = null
                onStopped()
            }
        }
    }

    /**
     * A parent link authenticated elsewhere. `closeConnection` closes that link, and `phySummary`
     * feeds hop-loss logs for the upstream side.
     */
    class OnDemandParent(
        val session: SecureBluetoothSession,
        val closeConnection: () -> Unit,
        val phySummary: () -> String = { "" }
    )

    internal class NoSeekException : IllegalStateException("Next relay does not accept a search")

    /**
     * On-demand relay. Exactly one of `onReady` or `onFailed` is delivered, unless the call throws
     * the already-running exception. A deadline thread fails with TIMEOUT and closes the relay if
     * no answer is given in time. `nextBudget` above 0 means this relay forwards a Setup message
     * to a further relay and waits for its reply.
     */
    internal fun startOnDemand(
        context: Context,
        adapter: BluetoothAdapter,
        child: BleL2capPeer,
        transport: BluetoothTransportOption,
        parent: OnDemandParent,
        target: ByteArray,
        nextBudget: Int,
        hopPrefix: ByteArray?,
        remainingMs: Int,
        onReady: (Int) -> Unit,
        onFailed: (RelaySetupFailure) -> Unit,
        rotating: Boolean = false
    ) {
        // A closed relay refuses before claiming `running`, so the owner still gets REFUSED and
        // `onStopped`.
        if (cancelled) {
            runCatching { onFailed(RelaySetupFailure.REFUSED) }
            onStopped()
            return
        }
        if (!running.compareAndSet(false, true)) {
            throw IllegalStateException("Private-call relay is already running")
        }
        // Checked again after claiming `running`. A `close` that ran between the first check and
        // the compareAndSet is caught here, and `running` is released again.
        if (cancelled) {
            running.set(false)
            runCatching { onFailed(RelaySetupFailure.REFUSED) }
            onStopped()
            return
        }
        callRelayTransport = transport
        // Exactly one terminal answer, whichever side finishes first.
        val answered = AtomicBoolean(false)
        // Both wrappers go through `answered`. A late ready after a timeout, or a failure after
        // ready, is dropped.
        val ready: (Int) -> Unit = { relays ->
            if (answered.compareAndSet(false, true)) onReady(relays)
        }
        val failed: (RelaySetupFailure) -> Unit = { reason ->
            if (answered.compareAndSet(false, true)) onFailed(reason)
        }
        // A daemon thread that sleeps for `remainingMs`. An interrupt from `afterReady` or from
        // the worker's `finally` ends it quietly; otherwise it reports TIMEOUT and closes the
        // relay.
        val deadline = thread(
            isDaemon = true,
            name = "BluetoothPrivateCallRelayDeadline"
        ) {
            try {
                Thread.sleep(remainingMs.toLong())
            } catch (_: InterruptedException) {
                return@thread
            }
            if (!answered.get()) {
                runCatching { failed(RelaySetupFailure.TIMEOUT) }
                onStatus("Private-call relay setup missed its deadline")
                close()
            }
        }
        worker = thread(name = "BluetoothPrivateCallRelayOnDemand") {
            // Updated by `openOnDemandChild` and `forwardOnDemand` as setup moves on. It maps a
            // failure to its stage in `onDemandFailure`.
            var failureStage = OnDemandStage.CONNECTING
            val setupStartedNs = System.nanoTime()
            try {
                require(transport != BluetoothTransportOption.CLASSIC_RFCOMM) {
                    "Classic is not relayed on demand"
                }
                require(child.announcement.transportOption() == transport) {
                    "Next hop is not using ${transport.shortLabel}"
                }
                val rotatingHop = rotating && RotatingDiscoveryFeature.enabled
                // Opens and authenticates the child, with BMH3 off and a PHY retry allowed.
                val childSession = openOnDemandChild(
                    context, transport, parent, child, target, nextBudget, hopPrefix,
                    rotating, setupStartedNs, remainingMs, false,
                    setStage = { failureStage = it }
                )
                downstreamSession = childSession
                // With `nextBudget > 0` the child is another relay. It gets a Setup carrying the
                // same target, the remaining budget and the time left, and the relay count comes
                // from its Ready reply.
                val relaysBelow = if (nextBudget > 0) {
                    failureStage = OnDemandStage.WAITING_FOR_NEXT
                    // A null from `nextHopRemainingMs` means there is not enough time to ask a
                    // further relay, which fails this stage as an IOException.
                    val left = RelayedCalls.nextHopRemainingMs(
                        remainingMs,
                        (System.nanoTime() - setupStartedNs) / 1_000_000L
                    ) ?: throw IOException("No time left for the next relay")
                    // A fresh setup id ties the reply to this request in `awaitReply`.
                    val setupId = RelaySetupCodec.newSetupId()
                    RelaySetupExchange.writeMessage(
                        childSession,
                        RelaySetupMessage.Setup(target, nextBudget, left, setupId, rotatingHop)
                    )
                    // The wait allows the budget given to the next relay plus
                    // SETUP_REPLY_GRACE_MS. For example, 8 000 ms left gives a 10 000 ms wait. The
                    // trailing callback closes the downstream connection.
                    when (
                        val reply = RelaySetupExchange.awaitReply(
                            childSession,
                            setupId,
                            left.toLong() + SETUP_REPLY_GRACE_MS
                        ) { downstream?.close() }
                    ) {
                        is RelaySetupMessage.Ready -> reply.relays

                        is RelaySetupMessage.Fail -> {
                            // The next relay's failure reason is passed upward unchanged; the
                            // `finally` block still tears the relay down.
                            failed(reply.reason)
                            return@thread
                        }

                        is RelaySetupMessage.Setup,
                        is RelaySetupMessage.Seek -> throw IllegalArgumentException("Setup reply expected")
                    }
                } else {
                    // With no budget left, the child is the target itself, so the ready answer
                    // reports 0 + 1 = 1 relay.
                    0
                }
                // The stage becomes RELAYING before the ready answer, and the deadline thread is
                // interrupted right after it.
                forwardOnDemand(
                    parent, childSession, relaysBelow, answered,
                    ready,
                    { failureStage = OnDemandStage.RELAYING },
                    { deadline.interrupt() }
                )
            } catch (thrown: Throwable) {
                // Throwables that `asRelayDutyException` does not convert are rethrown after the
                // `finally` block runs, so no failure answer is sent for them.
                val reason = thrown.asRelayDutyException() ?: throw thrown
                // The hop-failure log and the failure answer happen only before any answer was
                // given. A loss after ready only produces a status line.
                if (!answered.get()) {
                    Log.i(
                        "BluetoothVideo",
                        RelayHopPolicy.hopFailureLine(
                            failureStage.name,
                            reason,
                            (System.nanoTime() - setupStartedNs) / 1_000_000L,
                            hopAttempts,
                            BuildConfig.DEBUG
                        )
                    )
                    runCatching {
                        failed(onDemandFailure(failureStage, reason))
                    }
                }
                if (running.get()) {
                    onStatus(
                        "Private-call relay stopped: ${reason.message ?: reason.javaClass.simpleName}"
                    )
                }
            } finally {
                // Stops the deadline thread first, so it cannot close or time out a relay that is
                // already ending.
                deadline.interrupt()
                running.set(false)
                chainGuard = null
                closeResources()
                worker = null
                onStopped()
            }
        }
    }

    /**
     * Builds the capabilities and checks for one child link and picks its PHY. It then lets
     * `openNextHop` drive dialing and authentication, with an optional 1M retry after rediscovery.
     * The returned session has passed every chain, transport and selection check.
     */
    internal fun openOnDemandChild(
        context: Context,
        transport: BluetoothTransportOption,
        parent: OnDemandParent,
        child: BleL2capPeer,
        target: ByteArray,
        nextBudget: Int,
        hopPrefix: ByteArray?,
        rotating: Boolean,
        startedNs: Long,
        remainingMs: Int,
        bmh3: Boolean,
        allowRetry: Boolean = true,
        extraCheck: (SecureBluetoothSession) -> Unit = {},
        setStage: (OnDemandStage) -> Unit
    ): SecureBluetoothSession {
        val identity = AndroidNodeIdentityStore().getOrCreate()
        val localNodeId = identity.nodeId.toByteArray()
        // Relay capabilities are always built with the chain enabled here, then extended for
        // relayed-call links.
        val capabilities = RelayedCalls.linkCapabilities(
            PrivateCallRelayChain.relayCapabilities(
                LocalNodeCapabilities.forTransport(transport, 1),
                true
            ),
            true,
            true
        )
        val rotatingHop = rotating && RotatingDiscoveryFeature.enabled
        val childCapabilities = if (rotatingHop) {
            capabilities.copy(transportMask = capabilities.transportMask or 8)
        } else {
            capabilities
        }
        // Pseudonymous edges are used only when the tunable is on and BMH3 is not in use for this
        // hop.
        val pseudonymousRelay = DebugTunables.relayedPseudonymousEdges && !bmh3
        // When relaying further (`nextBudget > 0`) the expected child is the offer derived from
        // `hopPrefix`; `requireNotNull` fails setup if that prefix is missing. Otherwise the
        // child's own announcement is expected.
        val childExpectation = if (nextBudget > 0) {
            RelayedCalls.hopOfferFor(requireNotNull(hopPrefix), rotatingHop)
        } else {
            child.announcement
        }
        val relayChildInitiator = if (pseudonymousRelay) {
            Bmh3Wiring.relayHop(
                context,
                childExpectation,
                RotatingDiscoveryFeature.enabled,
                true
            )
        } else {
            null
        }
        // Runs after the handshake, inside `authenticateCallee`, which closes the session if this
        // throws. It decides freshness, checks chain rules, transport, parent rules, the caller's
        // extra check and, when relaying further, whether the peer is the helper that was
        // selected.
        val checkChild: (SecureBluetoothSession) -> Unit = { session ->
            val followerLearnedIdentity = pseudonymousRelay && session.peerPseudonymous
            val fresh = if (rotatingHop && !followerLearnedIdentity) {
                val linkOpening = LinkOpeningExchange.exchange(
                    session,
                    childCapabilities,
                    emptyList()
                )
                // A further relay is checked against the helper offer for `hopPrefix`; the final
                // hop is checked against the child's own announcement.
                val selected = if (nextBudget > 0) {
                    RelayedCalls.helperOfferFor(requireNotNull(hopPrefix))
                } else {
                    child.announcement
                }
                val result = DiscoverySelectionCheck.check(
                    selected,
                    0,
                    session.peerNodeId.toByteArray(),
                    linkOpening
                )
                Log.i(
                    "BluetoothVideo",
                    (if (BuildConfig.DEBUG) "BENCHMARK " else "") +
                        "rotid_open: role=relay_hop | result=$result"
                )
                result == DiscoverySelectionCheck.Result.PASS
            } else {
                false
            }
            if (!followerLearnedIdentity || nextBudget != 0) {
                // The child chain check is skipped only for a pseudonymously learned final hop.
                // Offer-opening credit is given only when the link is fresh and this is the final
                // hop.
                PrivateCallRelayChain.childProblem(
                    child.announcement,
                    session.peerNodeId.toByteArray(),
                    session.peerCapabilities.maxChildren,
                    localNodeId,
                    true,
                    session.peerCapabilities.transportMask,
                    fresh && nextBudget == 0
                )?.let { throw IllegalArgumentException(it) }
            }
            require(
                (session.peerCapabilities.transportMask and
                    transport.capabilityMask) != 0
            ) { "Next hop did not authenticate ${transport.shortLabel}" }
            PrivateCallRelayChain.parentProblem(
                parent.session.peerNodeId.toByteArray(),
                session.peerNodeId.toByteArray(),
                target,
                localNodeId,
                true
            )?.let { throw IllegalArgumentException(it) }
            extraCheck(session)
            if (nextBudget > 0) {
                // A further relay must advertise relayed-call setup support, or the Setup message
                // would have no receiver.
                require(
                    RelayedCalls.linkAcceptsSetup(session.peerCapabilities)
                ) { "Next relay did not authenticate as a relayed-call helper" }
                // Selection proof depends on the case: a pseudonymous identity counts by itself, a
                // rotating hop needs the fresh check, and otherwise the first 6 bytes of the
                // peer's node id must equal `hopPrefix`.
                val selected = if (followerLearnedIdentity) {
                    true
                } else if (rotatingHop) {
                    fresh
                } else {
                    hopPrefix != null &&
                        session.peerNodeId.toByteArray().copyOf(6).contentEquals(hopPrefix)
                }
                require(selected) {
                    "Next relay is not the helper that was selected"
                }
            }
        }
        // Picks the key under which PHY memory is stored for this offer. For rotating offers it
        // can use the one contact that `RotatingDiscovery` recognizes.
        val childMemoryNode = AdaptivePhyMemory.offerMemoryNode(
            child.announcement.rotating,
            child.announcement.nodeIdPrefix,
            DebugTunables.phyMemoryContactKey
        ) {
            RotatingDiscovery
                .recognize(child.announcement)
                .singleOrNull()
                ?.contact
                ?.shortLabel()
        }
        // The experiment tunable forces ONE_M_ADAPTIVE for every relayed hop, bypassing adaptive
        // memory, and logs why.
        val setupPhy = if (DebugTunables.relayedHop1m) {
            Log.i(
                "BluetoothVideo",
                "BENCHMARK link_phy requested=2M effective=1M reason=relayed_hop_1m " +
                    "source=experiment link=call-relay"
            )
            BlePhyPreference.ONE_M_ADAPTIVE
        } else {
            AdaptivePhyMemory.phyFor(
                transport,
                child.announcement.nodeIdPrefix,
                BlePhyPreference.TWO_M,
                "call-relay",
                child.announcement.routeCost > 0,
                childMemoryNode
            )
        }
        // Stored so `connectCallee` requests this PHY and `openNextHop` can tell whether a 2M
        // retry is possible.
        calleeLinkPhy = setupPhy
        // The attempt lambda receives whether a PHY retry is still planned. A same-PHY connect
        // retry is allowed only when it is not, so the two retry kinds never stack.
        return openNextHop(
            child, target, hopPrefix, transport, startedNs, remainingMs, allowRetry
        ) { phyRetryPossible ->
            setStage(OnDemandStage.CONNECTING)
            // Prefers a device found by rediscovery in `openNextHop` over the original offer's
            // device.
            val device = nextHopDevice ?: child.device
            // `adoptNextHop` publishes the connection and throws at once if the relay was
            // cancelled while the dial was in progress.
            val connection = adoptNextHop(
                connectNextHop(
                    context, device, transport, startedNs, remainingMs,
                    !phyRetryPossible && allowRetry
                )
            )
            setStage(OnDemandStage.AUTHENTICATING)
            // Authentication is returned as a deferred step, so `openNextHop` can arm its stall
            // guard between connecting and handshaking.
            val authenticate: () -> SecureBluetoothSession = {
                val session = authenticateCallee(
                    connection,
                    identity,
                    childCapabilities,
                    checkChild,
                    if (bmh3) context else null,
                    if (bmh3) child.announcement else null,
                    relayChildInitiator
                )
                AdaptivePhyMemory.bind(
                    runCatching { device.address }.getOrNull(),
                    transport,
                    session.peerNodeId.shortLabel()
                )
                session
            }
            connection to authenticate
        }
    }

    /**
     * Seek relay. It claims `running` and then lets a `RelaySeekSearch` scan and dial candidate
     * helpers within `allowanceMs`. On success it forwards like `startOnDemand`. Every path
     * releases the duty reservation for `owner`, reports `seekFinished` once, and answers at most
     * once.
     */
    internal fun startSeek(
        context: Context,
        adapter: BluetoothAdapter,
        transport: BluetoothTransportOption,
        parent: OnDemandParent,
        budget: Int,
        nonce: ByteArray?,
        token: ByteArray?,
        plainId: ByteArray?,
        skip: List<ByteArray>,
        allowanceMs: Long,
        host: RelayHelperHost,
        owner: Any,
        onReady: (Int) -> Unit,
        onFailed: (RelaySetupFailure) -> Unit
    ) {
        // The elapsed-realtime start time and deadline are shared by the search, `timeLeftMs` and
        // `seekFinished`.
        val startedMs = SystemClock.elapsedRealtime()
        val deadlineMs = startedMs + allowanceMs
        // Unlike `startOnDemand`, a busy or cancelled relay refuses here instead of throwing.
        if (!cancelled && running.compareAndSet(false, true)) {
            callRelayTransport = transport
            // The hooks charge the host for the seek when dialing starts and stop charging when
            // the handshake starts.
            onDial = { host.seekCharge(owner, true) }
            onHandshake = { host.seekCharge(owner, false) }
            // Both reply wrappers report `seekFinished` before passing the answer on, and
            // `replied` makes the first answer the only one.
            val replied = AtomicBoolean(false)
            val replyReady: (Int) -> Unit = { relays ->
                if (replied.compareAndSet(false, true)) {
                    host.seekFinished(owner, startedMs, true)
                    onReady(relays)
                }
            }
            val replyFailed: (RelaySetupFailure) -> Unit = { reason ->
                if (replied.compareAndSet(false, true)) {
                    host.seekFinished(owner, startedMs, false)
                    onFailed(reason)
                }
            }
            // The same watchdog pattern as on-demand setup, sleeping for the whole allowance.
            val deadline = thread(
                isDaemon = true,
                name = "BluetoothPrivateCallRelaySeekDeadline"
            ) {
                try {
                    Thread.sleep(allowanceMs)
                } catch (_: InterruptedException) {
                    return@thread
                }
                if (!replied.get()) {
                    runCatching { replyFailed(RelaySetupFailure.TIMEOUT) }
                    onStatus("Private-call relay search missed its deadline")
                    close()
                }
            }
            worker = thread(name = "BluetoothPrivateCallRelaySeek") {
                // Shared with the search effects, which move it as each dial proceeds.
                val stage = Ref.ObjectRef<OnDemandStage>().apply { element = OnDemandStage.CONNECTING }
                System.nanoTime()
                // Clamped to 0 through Int.MAX_VALUE. A passed deadline gives 0 instead of a
                // negative budget.
                val timeLeftMs: () -> Int = {
                    (deadlineMs - SystemClock.elapsedRealtime())
                        .coerceIn(0L, Int.MAX_VALUE.toLong())
                        .toInt()
                }
                val zeroTarget = ByteArray(6)
                // Closes and clears the current child session, connection and control link. Each
                // step is wrapped in `runCatching`, so one failing close does not leave the others
                // open.
                val dropChild: () -> Unit = {
                    runCatching { downstreamSession?.close() }
                    downstreamSession = null
                    runCatching { downstream?.close() }
                    downstream = null
                    runCatching { downstreamControl?.close() }
                    downstreamControl = null
                }
                // The search effects share `replied`, the stage reference and this relay. They can
                // dial, drop children and answer without this thread's help.
                val effects = SeekEffects(
                    transport, host, owner, this@BluetoothPrivateCallRelay, replied, context, parent,
                    timeLeftMs, dropChild, stage, zeroTarget, plainId, nonce, token, skip
                )
                try {
                    require(transport != BluetoothTransportOption.CLASSIC_RFCOMM) {
                        "Classic is not relayed on demand"
                    }
                    val search = RelaySeekSearch(
                        budget,
                        nonce,
                        token,
                        plainId,
                        skip,
                        deadlineMs,
                        SystemClock::elapsedRealtime,
                        RelaySeekSearch.Config(
                            RelaySeekFeature.scanMs,
                            RelaySeekFeature.fanout,
                            RelaySeekFeature.connectMs
                        ),
                        effects
                    )
                    val outcome = search.run()
                    val line: (String, String?) -> String = { result, reason ->
                        (if (BuildConfig.DEBUG) "BENCHMARK " else "") +
                            RelaySeekLog.line(
                                "helper",
                                result,
                                budget = budget,
                                scanMs = search.scannedMs,
                                dials = search.dials,
                                reason = reason
                            ) + " | cache=${search.usedCache}"
                    }
                    // A linked target forwards with 0 relays below, so the answer is 1. A ready
                    // child relay forwards with the count it reported.
                    when (outcome) {
                        is RelaySeekSearch.Outcome.TargetLinked -> {
                            Log.i("BluetoothVideo", line("matched", null))
                            // The search effects must have stored the linked child in
                            // `downstreamSession`; if they did not, this throws and the catch
                            // below handles it.
                            val child = requireNotNull(downstreamSession)
                            forwardOnDemand(
                                parent, child, 0, replied, replyReady,
                                { stage.element = OnDemandStage.RELAYING },
                                { deadline.interrupt() }
                            )
                        }

                        is RelaySeekSearch.Outcome.ChildReady -> {
                            Log.i("BluetoothVideo", line("forwarded", null))
                            val child = requireNotNull(downstreamSession)
                            forwardOnDemand(
                                parent, child, outcome.relays, replied, replyReady,
                                { stage.element = OnDemandStage.RELAYING },
                                { deadline.interrupt() }
                            )
                        }

                        is RelaySeekSearch.Outcome.Failed -> {
                            Log.i("BluetoothVideo", line("failed", outcome.reason.label))
                            replyFailed(outcome.reason)
                        }
                    }
                } catch (thrown: Throwable) {
                    // As in on-demand setup, only relay-duty exceptions are handled; other
                    // throwables leave the thread after the `finally` block.
                    val error = thrown.asRelayDutyException() ?: throw thrown
                    if (!replied.get()) {
                        runCatching { replyFailed(onDemandFailure(stage.element, error)) }
                    }
                    if (running.get()) {
                        onStatus(
                            "Private-call relay search stopped: ${error.message ?: error.javaClass.simpleName}"
                        )
                    }
                } finally {
                    deadline.interrupt()
                    // Ensures the owner and host get an answer even when the thread leaves through
                    // an unhandled throwable or an outcome without a reply.
                    if (!replied.get()) {
                        runCatching { replyFailed(RelaySetupFailure.TIMEOUT) }
                    }
                    running.set(false)
                    chainGuard = null
                    closeResources()
                    worker = null
                    // Released on every worker exit, after `closeResources`, so the reservation
                    // outlives every link this seek opened.
                    RelayDutyReservation.shared.release(owner)
                    onStopped()
                }
            }
            return
        }
        // Refusal path: the failure answer, the host's finish notice, the reservation release and
        // `onStopped` happen on the calling thread.
        runCatching { onFailed(RelaySetupFailure.REFUSED) }
        host.seekFinished(owner, startedMs, false)
        RelayDutyReservation.shared.release(owner)
        onStopped()
    }

    internal fun markStartedForTest() {
        if (!running.compareAndSet(false, true)) {
            throw IllegalStateException("Private-call relay is already running")
        }
    }

    /**
     * For BLE IOExceptions, judges whether a hop was lost early. It uses the progress stamps, the
     * link's PHY summary, whether 2M was requested and the current send-link load. Early losses
     * may be recorded as bad 2M in adaptive memory, unless the relay PHY guard says relaying hops
     * are skipped.
     */
    private fun noteHopLoss(error: Exception, session: SecureBluetoothSession, side: String) {
        if (error !is IOException) return
        if (callRelayTransport == BluetoothTransportOption.CLASSIC_RFCOMM) return
        val node = runCatching { session.peerNodeId.shortLabel() }.getOrNull() ?: return
        val connection = if (side == "callee") downstream else upstream
        val phy = runCatching {
            connection?.phySummary?.invoke()
        }.getOrNull() ?: ""
        // The caller side is always counted as requested-2M. The callee side counts only while
        // `calleeLinkPhy` is still TWO_M.
        val requestedTwoM = side != "callee" || calleeLinkPhy == BlePhyPreference.TWO_M
        // The failing side's stamp comes first and the other side's second, so the stall time is
        // judged against both directions' last traffic.
        val stalledAtNs = callLinkStalledAtNs(
            if (side == "callee") lastCalleeProgressNs else lastCallerProgressNs,
            if (side == "callee") lastCallerProgressNs else lastCalleeProgressNs,
            System.nanoTime()
        )
        val early = CallRelayHopLoss.isEarly(
            forwardingStartNs,
            stalledAtNs,
            phy,
            requestedTwoM,
            NodeLinkLoad.sendLinks(callRelayTransport)
        )
        Log.i(
            "BluetoothVideo",
            "BENCHMARK adaptive_phy: link=call-relay-$side | " +
                "node=$node | early_loss=$early | " +
                "stalledAfterMs=${(stalledAtNs - forwardingStartNs) / 1_000_000L} | " +
                "phy=${phy.ifEmpty { "unknown" }} | " +
                "error=${error.message ?: error.javaClass.simpleName}"
        )
        if (!early) return
        // When memory skips relaying hops, the early loss is only logged and no bad-2M mark is
        // recorded.
        if (AdaptivePhyMemory.skipsRelayingHop(true, DebugTunables.relayPhyGuard)) {
            Log.i(
                "BluetoothVideo",
                "BENCHMARK adaptive_phy: link=memory | node=$node" +
                    " | bad2m=not_recorded | reason=early_loss | hop_relays=true"
            )
            return
        }
        AdaptivePhyMemory.recordBad(callRelayTransport, node, "early_loss")
    }

    /**
     * A same-PHY retry is allowed only when the tunable is on, the caller permits it and unified
     * retry is off. Between attempts the stale control link is closed, the attempt count is
     * recorded, and any failed connection is closed.
     */
    private fun connectNextHop(
        context: Context,
        device: BluetoothDevice,
        transport: BluetoothTransportOption,
        startedNs: Long,
        remainingMs: Int,
        sameRetry: Boolean = true,
        config: ConnectRetryConfig = ConnectRetryConfig.current()
    ): TransportConnection = RelayHopPolicy.connectWithOneRetry(
        DebugTunables.relayedHopRetry && sameRetry && !config.unified,
        startedNs,
        remainingMs,
        System::nanoTime,
        { cancelled || !running.get() },
        Thread::sleep,
        { line: String -> Log.i("BluetoothVideo", line) },
        BuildConfig.DEBUG,
        {
            runCatching { downstreamControl?.close() }
            downstreamControl = null
        },
        { attempts: Int -> hopAttempts = attempts },
        { connection: TransportConnection -> runCatching { connection.close() } },
        {
            // Under unified retry each dial gets a deadline derived from the setup start and
            // budget. Otherwise no deadline is passed.
            connectCallee(
                context,
                device,
                transport,
                RelayHopPolicy.unifiedHopDeadline(
                    config.unified,
                    startedNs,
                    remainingMs,
                    System.nanoTime()
                )
            )
        }
    )

    /**
     * Publishes the connection first so `close` can reach it. If the relay was cancelled or
     * stopped during the dial, it closes the connection and fails with an IOException.
     */
    private fun adoptNextHop(
        connection: TransportConnection
    ): TransportConnection {
        downstream = connection
        if (cancelled || !running.get()) {
            runCatching { connection.close() }
            downstream = null
            throw IOException("Relay setup ended while connecting the next hop")
        }
        return connection
    }

    /**
     * Start hop of a static relay. It connects and authenticates the callee and, when the policy
     * allows, guards setup with a 3 000 ms stall timer. After a failed 2M attempt it retries once
     * at ONE_M_ADAPTIVE after a 500 ms pause; `phyRetried` lets the policy refuse any further
     * retry.
     */
    @Throws(IOException::class, InterruptedException::class)
    private fun openStartChild(
        context: Context,
        callee: BleL2capPeer,
        transport: BluetoothTransportOption,
        identity: SigningIdentity,
        capabilities: NodeCapabilities,
        checkChild: (SecureBluetoothSession) -> Unit
    ): Pair<TransportConnection, SecureBluetoothSession> {
        var phyRetried = false
        var firstStalled = false
        while (true) {
            var stalled: RelayHopPolicy.HopSetupStallGuard? = null
            try {
                // Published at once so `close` or the stall guard can break a blocked handshake.
                val connection = connectCallee(context, callee.device, transport)
                downstream = connection
                if (RelayHopPolicy.startHopRetry(
                        DebugTunables.relayStartHopGuard,
                        calleeLinkPhy == BlePhyPreference.TWO_M,
                        phyRetried
                    )
                ) {
                    // If setup takes more than 3 000 ms, the guard closes the connection, which
                    // makes the blocked handshake fail with an IOException.
                    stalled = RelayHopPolicy.HopSetupStallGuard(3_000L) {
                        runCatching { connection.close() }
                    }.also { it.start() }
                }
                val session = authenticateCallee(
                    connection,
                    identity,
                    capabilities,
                    checkChild,
                    context,
                    callee.announcement
                )
                // A guard that did not settle in time means the stall fired. The session is closed
                // and the attempt counts as failed.
                if (stalled != null && !stalled.settle()) {
                    session.close()
                    throw IOException("Relay start hop setup stalled")
                }
                AdaptivePhyMemory.bind(
                    runCatching { callee.device.address }.getOrNull(),
                    transport,
                    session.peerNodeId.shortLabel()
                )
                // Bad 2M is recorded only after the 1M retry succeeded and the retry memory
                // agrees, based on whether the first attempt stalled.
                if (phyRetried && TwoMRetryMemory.remembers(firstStalled, false)) {
                    Log.i(
                        "BluetoothVideo",
                        "BENCHMARK link_phy requested=2M effective=1M reason=setup_retry " +
                            "source=adaptive link=call-relay-start " +
                            "node=" + session.peerNodeId.shortLabel()
                    )
                    AdaptivePhyMemory.recordBad(
                        transport,
                        session.peerNodeId.shortLabel(),
                        "relay_start_hop_retry"
                    )
                }
                return Pair(connection, session)
            } catch (failure: IOException) {
                // A guard that fails to settle marks the first attempt as stalled for the memory
                // decision on a later success.
                if (stalled != null && !stalled.settle()) {
                    firstStalled = true
                }
                // No retry is allowed once `phyRetried` is set or the policy declines, so the
                // original failure propagates.
                if (!RelayHopPolicy.startHopRetry(
                        DebugTunables.relayStartHopGuard,
                        calleeLinkPhy == BlePhyPreference.TWO_M,
                        phyRetried
                    )
                ) {
                    throw failure
                }
                // The failed attempt's connection and control link are closed before redialing, so
                // a retry never reuses stale state.
                runCatching { downstream?.close() }
                downstream = null
                runCatching { downstreamControl?.close() }
                downstreamControl = null
                // Retry once at 1M after a failed 2M start hop.
                phyRetried = true
                calleeLinkPhy = BlePhyPreference.ONE_M_ADAPTIVE
                Thread.sleep(500L)
            }
        }
    }

    /**
     * Drives one hop: connect, optionally arm a stall guard, authenticate. After an IOException it
     * may rescan for a fresh offer of the same hop and retry once at 1M. The retry needs time left
     * (at least 6 000 ms) and the relay still running.
     */
    private fun openNextHop(
        child: BleL2capPeer,
        target: ByteArray,
        hopPrefix: ByteArray?,
        transport: BluetoothTransportOption,
        startedNs: Long,
        remainingMs: Int,
        allowRetry: Boolean = true,
        attempt: (Boolean) -> Pair<TransportConnection, () -> SecureBluetoothSession>
    ): SecureBluetoothSession {
        // Cleared so the first attempt dials the original offer's device.
        nextHopDevice = null
        var retried = false
        var firstStalled = false
        val unified = ConnectRetryConfig.current().unified
        while (true) {
            // A retry is planned only once, only when allowed, and only while the link is still
            // requested at 2M.
            val retry = allowRetry &&
                !retried &&
                RelayHopPolicy.phyRetryEligible(
                    DebugTunables.relayedHopPhyRetry,
                    calleeLinkPhy == BlePhyPreference.TWO_M
                )
            var guard: RelayHopPolicy.HopSetupStallGuard? = null
            var connected = false
            // The try works as an expression: success returns the session from the function, and
            // an IOException becomes `failure` for the retry decision below.
            val failure = try {
                val (connection, authenticate) = attempt(retry)
                // Tells the retry policy whether the failure came before or after the connection
                // existed.
                connected = true
                if (retry) {
                    guard = RelayHopPolicy.HopSetupStallGuard(3_000L) {
                        runCatching { connection.close() }
                    }.also { it.start() }
                }
                // Runs the handshake and `checkChild`. Failures other than IOException skip the
                // retry logic and propagate.
                val session = authenticate()
                if (guard != null && !guard.settle()) {
                    session.close()
                    throw IOException("Relay hop setup stalled")
                }
                if (retried && TwoMRetryMemory.remembers(firstStalled, false)) {
                    Log.i(
                        "BluetoothVideo",
                        "BENCHMARK link_phy requested=2M effective=1M reason=setup_retry " +
                            "source=adaptive link=call-relay " +
                            "node=" + session.peerNodeId.shortLabel()
                    )
                    AdaptivePhyMemory.recordBad(
                        transport,
                        session.peerNodeId.shortLabel(),
                        "relay_hop_setup_retry"
                    )
                }
                return session
            } catch (error: IOException) {
                error
            }
            // A stalled guard marks the first attempt as stalled, which feeds the memory decision
            // if the retry succeeds.
            if (guard != null && !guard.settle()) {
                firstStalled = true
            }
            // Example: with `remainingMs` 20 000 and 15 000 ms already spent, 5 000 ms remain.
            // That is below 6 000, so the failure is rethrown with no retry.
            val remainingMsNow = remainingMs - (System.nanoTime() - startedNs) / 1_000_000L
            if (!retry || cancelled || !running.get() || remainingMsNow < 6_000L) throw failure
            // Under unified retry the policy may refuse a PHY retry depending on whether the
            // connection had been established.
            if (!RelayHopPolicy.phyRetryAfter(unified, connected)) throw failure
            val rescanStartedAtMs = SystemClock.elapsedRealtime()
            Log.i(
                "BluetoothVideo",
                RelayHopPolicy.phyRetryLine(
                    RelayHopPolicy.hex(hopPrefix ?: child.announcement.nodeIdPrefix),
                    guard != null && guard.stalled,
                    remainingMsNow,
                    failure,
                    BuildConfig.DEBUG
                )
            )
            // Tears down the failed attempt before searching, so the rescan never overlaps an open
            // link.
            runCatching { downstream?.close() }
            downstream = null
            runCatching { downstreamControl?.close() }
            downstreamControl = null
            retried = true
            calleeLinkPhy = BlePhyPreference.ONE_M_ADAPTIVE
            // Look for a fresh offer of the same next hop before retrying at 1M.
            val rescanUntilMs = rescanStartedAtMs + RelayHopPolicy.rescanBudgetMs(remainingMsNow)
            var offer: BleL2capPeer?
            do {
                // Sleeps at least once before each lookup. The loop stops on a found offer, the
                // end of the rescan budget, or a stop or cancel.
                Thread.sleep(500L)
                offer = RelayedCallsRuntime.freshOffer(
                    hopPrefix,
                    target,
                    child.announcement.rotating,
                    rescanStartedAtMs
                )
            } while (offer == null &&
                SystemClock.elapsedRealtime() < rescanUntilMs &&
                running.get() &&
                !cancelled
            )
            // A null result makes the next attempt fall back to the original device.
            nextHopDevice = offer?.device
            Log.i(
                "BluetoothVideo",
                (if (BuildConfig.DEBUG) "BENCHMARK " else "") +
                    "relayed_hop: role=helper | event=rediscover | " +
                    "found=${offer != null} | " +
                    "sameAddress=${offer?.device?.address == child.device.address} | " +
                    "waitedMs=${SystemClock.elapsedRealtime() - rescanStartedAtMs}"
            )
        }
    }

    /**
     * Dials a BLE callee with the current `calleeLinkPhy` and an optional setup deadline. Classic
     * callees are rejected here because they connect and authenticate together.
     */
    private fun connectCallee(
        context: Context,
        device: BluetoothDevice,
        transport: BluetoothTransportOption,
        deadline: SetupDeadline? = null
    ): TransportConnection {
        connectCount.incrementAndGet()
        // Seek charging starts at every dial, including retries; hook failures are ignored.
        runCatching { onDial() }
        return when (transport) {
            BluetoothTransportOption.CLASSIC_RFCOMM -> throw IllegalStateException(
                "Classic callees connect through connectAuthenticatedClassicCallee"
            )
            // The socket is stored as soon as it exists. If the relay stopped meanwhile, it is
            // closed at once so the pending connect cannot outlive the relay.
            BluetoothTransportOption.BLE_L2CAP -> {
                val socket = BleCocClient.connect(
                    context,
                    device,
                    onStatus,
                    calleeLinkPhy,
                    "call-relay-connect",
                    onSocket = { socket ->
                        pendingCocSocket = socket
                        if (cancelled || !running.get()) {
                            runCatching { socket.close() }
                        }
                    },
                    deadline = deadline,
                    onControl = { control -> downstreamControl = control }
                )
                // The PHY summary reads `downstreamControl` each time it is asked, so it reflects
                // the current control link.
                socketConnection(socket) { downstreamControl?.phySummary ?: "" }
            }
            // GATT links use high connection priority and the relay's acknowledged-write policy.
            BluetoothTransportOption.BLE_GATT -> gattConnection(
                GattVideoClient.open(
                    context,
                    device,
                    calleeLinkPhy,
                    BleConnectionPriority.HIGH,
                    onStatus,
                    GattLinkPolicy.relayAcknowledgedWrites(),
                    deadline = deadline
                )
            )
        }
    }

    /**
     * Classic callee path. `ClassicConnector` dials with a 30 000 ms budget and stops when
     * `running` is cleared. It publishes each candidate socket as `downstream` so close can break
     * it, then runs the handshake and checks. The winning socket is wrapped again as the final
     * edge.
     */
    private fun connectAuthenticatedClassicCallee(
        context: Context,
        adapter: BluetoothAdapter,
        callee: BleL2capPeer,
        identity: SigningIdentity,
        capabilities: NodeCapabilities,
        verifyLinkPrefix: Boolean,
        checkChild: (SecureBluetoothSession) -> Unit,
        exactDeviceOnly: Boolean
    ): Pair<TransportConnection, SecureBluetoothSession> {
        val connected = ClassicConnector.connect(
            context,
            adapter,
            callee.device,
            callee.announcement.nodeIdPrefix,
            ClassicRole.CALL_RELAY,
            verifyLinkPrefix,
            30_000L,
            !exactDeviceOnly,
            { !running.get() },
            { socket: BluetoothSocket ->
                downstream = socketConnection(socket)
            },
            { socket: BluetoothSocket ->
                SecureBluetoothHandshake.initiate(
                    BufferedInputStream(socket.inputStream, BUFFER_BYTES),
                    BufferedOutputStream(
                        socket.mediaOutputStream(forwarding = true),
                        BUFFER_BYTES
                    ),
                    identity,
                    capabilities,
                    bmh3 = Bmh3Wiring.initiator(
                        context,
                        callee.announcement,
                        Bmh3Policy.Layer.LINK,
                        relayed = true
                    )
                )
            },
            { session: SecureBluetoothSession ->
                require(
                    (session.peerCapabilities.transportMask and capabilities.transportMask) != 0
                ) { "Callee did not authenticate this transport" }
                checkChild(session)
            },
            onStatus,
            exactDeviceOnly
        )
        // Replaces the provisional edge set in the socket callback with one built from the socket
        // that actually authenticated.
        val edge = socketConnection(connected.socket)
        downstream = edge
        return Pair(edge, connected.session)
    }

    /**
     * Runs the initiator handshake on an open connection, then checks the shared transport mask
     * and runs `checkChild`. If any check fails, the session is closed before the error
     * propagates, so a rejected peer never keeps an authenticated session.
     */
    private fun authenticateCallee(
        connection: TransportConnection,
        identity: SigningIdentity,
        capabilities: NodeCapabilities,
        checkChild: (SecureBluetoothSession) -> Unit,
        bmh3Context: Context? = null,
        selected: DiscoveryAnnouncement? = null,
        bmh3Options: Bmh3InitiatorOptions? = null
    ): SecureBluetoothSession {
        runCatching { onHandshake() }
        val session = SecureBluetoothHandshake.initiate(
            BufferedInputStream(connection.input, BUFFER_BYTES),
            BufferedOutputStream(connection.output, BUFFER_BYTES),
            identity,
            capabilities,
            bmh3 = bmh3Options ?: bmh3Context?.let {
                Bmh3Wiring.initiator(
                    it,
                    selected,
                    Bmh3Policy.Layer.LINK,
                    relayed = true
                )
            }
        )
        return try {
            require(
                (session.peerCapabilities.transportMask and capabilities.transportMask) != 0
            ) { "Callee did not authenticate this transport" }
            checkChild(session)
            // Asks the L2CAP control link to request the chosen PHY now that the peer is verified.
            // The safe call does nothing when there is no control link.
            downstreamControl?.requestPhyAfterConnect("call-relay")
            session
        } catch (error: Exception) {
            session.close()
            throw error
        }
    }

    /**
     * Opens a caller-facing listener for the transport and advertises an offer derived from the
     * callee's announcement. It then waits for one caller connection, with no limit or for
     * `parentWaitMs`. A failed timed wait while the relay is still running becomes a "No caller
     * connected" IOException.
     */
    @Throws(IOException::class, InterruptedException::class)
    private fun acceptCaller(
        context: Context,
        adapter: BluetoothAdapter,
        transport: BluetoothTransportOption,
        callee: DiscoveryAnnouncement,
        stopClassicAdvertisingOnAccept: Boolean,
        parentWaitMs: Long?
    ): TransportConnection {
        // The message shows whole seconds; for example, 180 000 ms is shown as 180 s.
        val callerWaitError: (Throwable?) -> IOException = { cause ->
            IOException(
                "No caller connected within ${(parentWaitMs ?: 0L) / 1_000L} s",
                cause
            )
        }
        val offer = PrivateCallRelayChain.parentOffer(
            callee,
            transport.discoveryFlag
        )
        return when (transport) {
            BluetoothTransportOption.CLASSIC_RFCOMM -> {
                val server = ClassicSockets.listen(
                    adapter,
                    "Bluetooth Private Call Relay",
                    ClassicRole.CALL_RELAY
                )
                upstreamServerSocket = server
                val advertiser = BleDiscoveryAdvertiser(
                    adapter,
                    offer,
                    onStatus
                )
                advertiser.start()
                upstreamAdvertiser = advertiser
                onStatus("Private-call relay is advertising for its caller.")
                val accepted = try {
                    if (parentWaitMs == null) {
                        server.accept()
                    } else {
                        // Classic accept takes an Int timeout, so the wait is narrowed here.
                        server.accept(parentWaitMs.toInt())
                    }
                } catch (error: IOException) {
                    // Wrapping happens only while running. A failure caused by `close` closing the
                    // server propagates unchanged.
                    if (parentWaitMs != null && running.get()) throw callerWaitError(error)
                    throw error
                }
                ClassicRfcommCap.note(accepted)
                socketConnection(accepted).also {
                    // Advertising is stopped only when requested; otherwise it stays up until
                    // `closeResources`.
                    if (stopClassicAdvertisingOnAccept) {
                        upstreamAdvertiser?.close()
                        upstreamAdvertiser = null
                    }
                }
            }
            BluetoothTransportOption.BLE_L2CAP -> {
                val server = CocListeners.listen(adapter, "call-relay")
                upstreamServerSocket = server
                val control = BleL2capControlServer(
                    context,
                    adapter,
                    server.psm,
                    offer,
                    onStatus,
                    BlePhyPreference.TWO_M
                )
                control.start()
                upstreamControl = control
                onStatus("Private-call CoC relay is advertising for its caller.")
                val socket = try {
                    if (parentWaitMs == null) server.accept() else server.accept(parentWaitMs)
                } catch (error: IOException) {
                    if (parentWaitMs != null && running.get()) throw callerWaitError(error)
                    throw error
                }
                // The control server stops advertising once the caller is accepted, but stays open
                // to supply PHY summaries.
                socketConnection(socket) { upstreamControl?.phySummary ?: "" }
                    .also { upstreamControl?.stopAdvertising() }
            }
            BluetoothTransportOption.BLE_GATT -> {
                // Capacity 1: the first connection is kept, and any further connection that
                // arrives before it is taken is closed in the server callback.
                val accepted = LinkedBlockingQueue<GattVideoConnection>(1)
                val server = GattVideoServer(
                    context,
                    adapter,
                    offer,
                    BlePhyPreference.TWO_M,
                    onStatus
                ) { connection ->
                    if (!accepted.offer(connection)) connection.close()
                }
                upstreamGattServer = server
                server.start()
                onStatus("Private-call GATT relay is advertising for its caller.")
                val connection = if (parentWaitMs == null) {
                    accepted.take()
                } else {
                    // A poll timeout returns null, which becomes the caller-wait error.
                    accepted.poll(parentWaitMs, TimeUnit.MILLISECONDS) ?: throw callerWaitError(null)
                }
                gattConnection(connection)
            }
        }
    }

    /**
     * Wraps a socket with the forwarding variant of its media output stream; closing the
     * connection closes the socket.
     */
    private fun socketConnection(
        socket: BluetoothSocket,
        phySummary: () -> String = { "" }
    ) =
        TransportConnection(
            input = socket.inputStream,
            output = socket.mediaOutputStream(forwarding = true),
            closeConnection = { socket.close() },
            socket = socket,
            phySummary = phySummary
        )

    private fun gattConnection(connection: GattVideoConnection) =
        TransportConnection(
            input = connection.inputStream,
            output = connection.outputStream,
            closeConnection = connection::close,
            phySummary = connection.phySummary
        )

    /**
     * Sets `cancelled` before checking `running`, so setup paths still see the cancel even when
     * nothing is running yet. Only the call that flips `running` from true closes resources and
     * interrupts the workers.
     */
    override fun close() {
        cancelled = true
        if (!running.getAndSet(false)) return
        closeResources()
        worker?.interrupt()
        reverseWorker?.interrupt()
    }

    /**
     * Waits for any armed drain, then closes in order: hops, the pending socket, both connections,
     * both sessions, control links, advertisers and servers. It stops the reverse worker last.
     * Each field is cleared after closing, so a later call finds nothing left to close.
     */
    private fun closeResources() {
        awaitConnectionCloseDrain()
        upHop?.close()
        downHop?.close()
        upHop = null
        downHop = null
        runCatching { pendingCocSocket?.close() }.also { pendingCocSocket = null }
        closeConnections()
        downstreamSession?.close()
        downstreamSession = null
        upstreamSession?.close()
        upstreamSession = null
        downstreamControl?.close()
        downstreamControl = null
        upstreamControl?.close()
        upstreamControl = null
        upstreamAdvertiser?.close()
        upstreamAdvertiser = null
        upstreamGattServer?.close()
        upstreamGattServer = null
        runCatching { upstreamServerSocket?.close() }.also { upstreamServerSocket = null }
        reverseWorker?.interrupt()
        reverseWorker = null
    }

    /**
     * Hop callbacks for a relay. Carrier changes are announced and the budget comes from the
     * measured Bluetooth capacity. Keyframe and state requests do nothing here. `hopEnded` stops
     * the relay the same way a copy failure does.
     */
    private fun relayHopOwner(side: String): HopOwner = object : HopOwner {
        override fun sendCarrierChanged(kind: CarrierKind) {
            LinkChangeEvents.carrierChanged()
        }

        override fun localKeyframeNeeded() {}

        override fun peerKeyframeNeeded() {}

        override fun reassertState() {}

        override fun hopEnded(reason: String) {
            // Only the first stopper reports and tears down; later hop endings after a stop are
            // ignored.
            if (running.getAndSet(false)) {
                onStatus("Private-call relay path closed: $reason")
                closeConnections()
                worker?.interrupt()
                reverseWorker?.interrupt()
            }
        }

        // Measured capacity for the relay's transport; null is passed through when none is known.
        override fun bluetoothBudgetKbps(): Int? =
            LinkCapacity.measuredLinkKbps(
                callRelayTransport,
                CarrierKind.BLUETOOTH
            )
    }

    /** Builds a hop's Wi-Fi agent, but none once the relay has stopped. */
    private fun screenCarrier(ports: WifiHopPorts): WifiHopAgent? =
        if (running.get()) newHopAgent(ports) else null

    /**
     * Waits for the drain before closing either edge, so records already written get time to
     * leave.
     */
    private fun closeConnections() {
        awaitConnectionCloseDrain()
        runCatching { downstream?.close() }.also { downstream = null }
        runCatching { upstream?.close() }.also { upstream = null }
    }

    // Once a record was forwarded, give it time to leave before the links are closed.
    private fun armConnectionCloseDrain() {
        closeNotBeforeNanos.compareAndSet(
            0L,
            System.nanoTime() + CONNECTION_CLOSE_DRAIN_MILLIS * 1_000_000L
        )
    }

    /**
     * Loops until the deadline passes, because an interrupt ends the sleep early but is swallowed.
     * The remainder is split into ms and ns; for example, 1 500 000 ns sleeps 1 ms and 500 000 ns.
     */
    private fun awaitConnectionCloseDrain() {
        while (true) {
            val remaining = closeNotBeforeNanos.get() - System.nanoTime()
            if (remaining <= 0L) return
            try {
                Thread.sleep(remaining / 1_000_000L, (remaining % 1_000_000L).toInt())
            } catch (_: InterruptedException) {
            }
        }
    }

    internal data class TransportConnection(
        val input: InputStream,
        val output: OutputStream,
        val closeConnection: () -> Unit,
        val socket: BluetoothSocket? = null,
        val phySummary: () -> String = { "" }
    ) : Closeable {
        override fun close() = closeConnection()
    }

    /**
     * Declared in setup order. The stage at failure decides the failure reason reported upward.
     */
    enum class OnDemandStage {
        CONNECTING,
        AUTHENTICATING,
        WAITING_FOR_NEXT,
        RELAYING
    }

    /**
     * Maps the stage and exception type to a failure reason. Only duty errors, waiting-for-next,
     * authenticating, IO and illegal-argument cases are distinguished by the policy.
     */
    internal fun onDemandFailure(
        stage: OnDemandStage,
        error: Exception,
        pseudonymousEdges: Boolean = DebugTunables.relayedPseudonymousEdges
    ): RelaySetupFailure = RelayIdentityPolicy.failureBeforeReady(
        pseudonymousEdges,
        error is RelayDutyError,
        stage == OnDemandStage.WAITING_FOR_NEXT,
        stage == OnDemandStage.AUTHENTICATING,
        error is IOException,
        error is IllegalArgumentException
    )

    /**
     * Forwards between an already-authenticated parent and a child. It builds both hops, arms the
     * chain guard, answers ready with `relaysBelow + 1`, starts the guard poller and reverse
     * copier, and copies parent-to-child on the calling thread. If an answer was already given, it
     * returns without forwarding.
     */
    internal fun forwardOnDemand(
        parent: OnDemandParent,
        childSession: SecureBluetoothSession,
        relaysBelow: Int,
        replied: AtomicBoolean,
        replyReady: (Int) -> Unit,
        beforeReady: () -> Unit = {},
        afterReady: () -> Unit = {}
    ) {
        // The parent link is already authenticated; its connection is owned by the parent.
        upstreamSession = parent.session
        // The parent stream is read through `parent.session` by the hop, so the edge only needs
        // inert streams. Its close runs the parent's own close, so teardown also closes the parent
        // link.
        upstream = TransportConnection(
            input = RelayParentStreams.emptyInput(),
            output = RelayParentStreams.discardingOutput(),
            closeConnection = parent.closeConnection,
            phySummary = parent.phySummary
        )
        onStatus(
            "Relaying an endpoint-encrypted private call between " +
                "${parent.session.peerNodeId.shortLabel()} and ${childSession.peerNodeId.shortLabel()}; " +
                "this relay cannot decrypt call media."
        )
        val upLink = HopLink(
            HopCapsPlan.HopRole.RELAY_UPSTREAM,
            parent.session,
            { upstream?.close() },
            WifiSwitchHub::anyOn,
            WifiLog::emit,
            relayHopOwner("up"),
            ::screenCarrier
        )
        val downLink = HopLink(
            HopCapsPlan.HopRole.RELAY_DOWNSTREAM,
            childSession,
            { downstream?.close() },
            WifiSwitchHub::anyOn,
            WifiLog::emit,
            relayHopOwner("down"),
            ::screenCarrier,
            relaysBelow > 0
        )
        upHop = upLink
        downHop = downLink
        forwardingStartNs = System.nanoTime()
        lastCallerProgressNs = forwardingStartNs
        lastCalleeProgressNs = forwardingStartNs
        // The guard starts at the forwarding start time and is fed every record by `copyRecords`.
        val guard = RelayChainGuard(forwardingStartNs)
        chainGuard = guard
        // Runs before the answered check, so the stage already reads RELAYING if a late failure
        // maps it.
        beforeReady()
        // A deadline that already answered TIMEOUT wins; nothing is forwarded.
        if (replied.get()) return
        // Counts this relay on top of those below; for example, 0 below gives 1.
        replyReady(relaysBelow + 1)
        afterReady()
        // Polls once per GUARD_POLL_MS until the guard is satisfied or the relay stops. A reported
        // violation stops the relay through the same first-stopper path.
        thread(
            isDaemon = true,
            name = "BluetoothPrivateCallRelayGuard"
        ) {
            while (running.get() && !guard.satisfied) {
                val violation = guard.violation(System.nanoTime())
                if (violation != null) {
                    if (running.getAndSet(false)) {
                        onStatus("Private-call relay closed: $violation")
                        closeConnections()
                        worker?.interrupt()
                        reverseWorker?.interrupt()
                    }
                    return@thread
                }
                try {
                    Thread.sleep(GUARD_POLL_MS)
                } catch (_: InterruptedException) {
                    return@thread
                }
            }
        }
        reverseWorker = thread(
            name = "BluetoothPrivateCallRelayReverse"
        ) { copyRecords(downLink, upLink, "callee") }
        // Runs on the worker thread until the relay stops or this direction fails.
        copyRecords(upLink, downLink, "caller")
    }

    /**
     * A reverse-direction thread that holds the callee's first record while the static relay waits
     * for its caller. If the callee closes first, it stops the relay. Once the parent joins, it
     * forwards callee records, starting with the held one.
     */
    private fun watchChild(
        watch: RelayChildWatch,
        childSession: SecureBluetoothSession
    ): Thread = thread(
        name = "BluetoothPrivateCallRelayReverse"
    ) {
        // Blocks until the callee sends its first record, fails, or closes.
        val first = watch.readFirst()
        if (first is RelayChildWatch.First.ClosedBeforeParent) {
            // The closure is reported only while running. A relay already being torn down does not
            // log the callee close as its cause.
            if (running.get()) {
                val reason = first.error.message ?: first.error.javaClass.simpleName
                Log.i(
                    "BluetoothVideo",
                    (if (BuildConfig.DEBUG) "BENCHMARK " else "") +
                        "call_relay_child: event=closed_before_parent | " +
                        "child=${childSession.peerNodeId.shortLabel()} | reason=${first.error.javaClass.simpleName}"
                )
                onStatus(
                    "Private-call relay stopped: callee link closed " +
                        "before the caller joined ($reason)"
                )
                close()
            }
            return@thread
        }
        // A false result means the parent never joined, so there is nothing to forward.
        if (!watch.awaitParent()) return@thread
        // Hops are null if setup ended before forwarding, so the thread exits quietly.
        val caller = upHop ?: return@thread
        val callee = downHop ?: return@thread
        // A first-read failure is rethrown inside `copyRecords`, so it goes through the same
        // teardown and hop-loss handling as any later read failure.
        val firstRead: () -> SecureRecord = when (first) {
            is RelayChildWatch.First.Record -> {
                { first.record }
            }
            is RelayChildWatch.First.Failed -> {
                { throw first.error }
            }
            is RelayChildWatch.First.ClosedBeforeParent -> return@thread
        }
        copyRecords(callee, caller, "callee", firstRead)
    }

    /**
     * Copies one direction until `running` is cleared or an exception occurs. Only end-to-end
     * handshake, content and heartbeat records are accepted. Each record moves the progress stamps
     * and chain guard. The first failure arms the drain (if anything was forwarded), may note a
     * hop loss, and stops the relay.
     */
    private fun copyRecords(
        source: HopLink,
        destination: HopLink,
        direction: String,
        firstRead: (() -> SecureRecord)? = null
    ) {
        var forwardedRecord = false
        var reading = true
        val counters = RelayForwardCounters()
        var ended: Exception? = null
        var pendingFirst = firstRead
        try {
            while (running.get()) {
                // `reading` tells whether a failure happened on the source read or the destination
                // write.
                reading = true
                // A held first record is used once, before any live read from the source.
                val held = pendingFirst
                pendingFirst = null
                val record = held?.invoke() ?: source.reader.read()
                reading = false
                counters.onRead()
                markProgress(direction)
                // Any other record type throws here and ends the relay through the catch below.
                require(
                    record.type == SecureRecordType.END_TO_END_HANDSHAKE ||
                        record.type == SecureRecordType.END_TO_END_CONTENT ||
                        record.type == SecureRecordType.LINK_HEARTBEAT
                ) { "Unexpected $direction private-call record ${record.type}" }
                chainGuard?.onRecord(direction == "caller", record.type)
                // Heartbeats are rewritten as this link's own heartbeat, not copied; all other
                // records keep their type and payload.
                if (record.type == SecureRecordType.LINK_HEARTBEAT) {
                    SecureLinkControlProtocol.writeHeartbeat(destination.writer)
                } else {
                    destination.writer.write(record.type, record.payload)
                }
                // Each record is flushed at once, so it is never held in the 32 KiB buffers.
                destination.writer.flush()
                if (record.type == SecureRecordType.END_TO_END_CONTENT) destination.noteContentForwarded()
                counters.onForwarded(record)
                // A successful write counts as progress for the destination side.
                markProgress(if (direction == "caller") "callee" else "caller")
                forwardedRecord = true
            }
        } catch (error: Exception) {
            ended = error
            // Drain is armed only if at least one record went through, so a failed setup closes
            // without delay.
            if (forwardedRecord) armConnectionCloseDrain()
            if (running.get()) {
                runCatching {
                    // A read failure blames the source session and this direction; a write failure
                    // blames the destination and the other side.
                    noteHopLoss(
                        error,
                        if (reading) source.session else destination.session,
                        if (reading) direction else otherSide(direction)
                    )
                }
            }
            // Only the first stopper reports and tears down; the other direction's loop sees
            // `running` cleared and exits.
            if (running.getAndSet(false)) {
                onStatus("Private-call $direction path closed: ${error.message ?: error.javaClass.simpleName}")
                closeConnections()
                worker?.interrupt()
                reverseWorker?.interrupt()
            }
        } finally {
            // Logs per-direction counters on every exit, labelled read, write or stopped, together
            // with the sessions' record totals.
            runCatching {
                Log.i(
                    "BluetoothVideo",
                    counters.line(
                        direction,
                        if (ended != null) { if (reading) "read" else "write" } else "stopped",
                        ended,
                        source.session.reader.recordsRead,
                        destination.session.writer.recordsWritten
                    )
                )
            }
        }
    }

    private fun markProgress(side: String) {
        if (side == "caller") {
            lastCallerProgressNs = System.nanoTime()
        } else {
            lastCalleeProgressNs = System.nanoTime()
        }
    }

    private fun otherSide(side: String): String = if (side == "caller") "callee" else "caller"

    private companion object {
        /**
         * 32 768 bytes buffer each handshake stream.
         */
        const val BUFFER_BYTES = 32768
        /**
         * Closes wait up to 400 ms after the first forwarded record's failure.
         */
        const val CONNECTION_CLOSE_DRAIN_MILLIS = 400L
        /**
         * The chain guard thread rechecks once per second.
         */
        const val GUARD_POLL_MS = 1_000L

        // Extra time granted to the next relay's reply beyond its own setup budget.
        const val SETUP_REPLY_GRACE_MS = 2_000
    }
}
