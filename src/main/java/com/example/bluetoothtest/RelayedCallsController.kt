/*
 * Runs the relay-helper duty on the main looper. start() publishes two reach tables to
 * RelayedCallsRuntime and posts a self-rescheduling tick that calls refresh(). refresh() reads the
 * host's device state, stores it as the snapshot and recomputes the plan through
 * RelayHelperPolicy, then starts or stops the idle BLE scanner and the Reach advertiser to match
 * it. The fixed-prefix table serves non-rotating routes and the rotating table serves rotating
 * ones; a boundary listener clears the rotating table and holds the advertiser silent across each
 * id change. The RelayHelperHost overrides read the snapshot and the relaying flag to admit relays
 * and seeks, and relay callbacks post their follow-up work back to the handler.
 */
package com.example.bluetoothtest

import android.bluetooth.BluetoothAdapter
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

/**
 * Runs the relayed-call helper duty for one service's lifetime: keeps the
 * reach tables tuned to the current policy inputs, scans and advertises
 * only while the policy allows helping, and exposes the admission/route
 * decisions the relay endpoint asks for.
 *
 * All host state arrives through the lambdas supplied at construction.
 */
class RelayedCallsController(
    private val adapterProvider: () -> BluetoothAdapter?,
    private val deviceState: () -> HelperDeviceState,
    private val onRelayNotification: (active: Boolean, sessions: Int) -> Unit,
    private val onChanged: () -> Unit,
    private val onOfferStale: () -> Boolean,
) : RelayHelperHost {
    /**
     * Every scanner and advertiser start or stop, the tick and the boundary refresh run on this
     * main-looper handler, so that state needs no locking; callbacks from other threads post to
     * it.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Read once at construction, so the local identity stays fixed for this controller's lifetime.
     */
    private val localNodeId = AndroidNodeIdentityStore().getOrCreate().nodeId
    /**
     * First six bytes of the node id, padded with zeros by copyOf if shorter. It is the own prefix
     * of the fixed table, the relay id the fixed advertiser sends, and the value admit() compares
     * a target against for targetIsSelf.
     */
    private val localPrefix = localNodeId.toByteArray().copyOf(6)

    /**
     * Route table for non-rotating mode. admit() and routeOutcome() pick it whenever the route's
     * rotating flag is false.
     */
    val table: ReachTable<BleL2capPeer> = ReachTable(
        ownPrefix = localPrefix,
        config = ReachConfig(maxRelays = RelayedCallsFeature.maxRelays),
        clock = RelayedCallsRuntime::nowMs,
        directSightings = ::directSightings,
    )

    /**
     * In rotating mode our own ids come from `ownIds` rather than from a fixed prefix,
     * because they change at every boundary.
     */
    val rotatingTable: ReachTable<BleL2capPeer> = ReachTable(
        ownPrefix = ByteArray(6),
        config = ReachConfig(maxRelays = RelayedCallsFeature.maxRelays),
        clock = RelayedCallsRuntime::nowMs,
        rotating = true,
        ownIds = { RotatingDiscovery.ownRdis(0) },
        directSightings = ::directSightings,
    )

    /**
     * Volatile because host calls may read it off the main thread. The first value is planned from
     * inputsFor(null), which reports Bluetooth and call as not ready, so it holds until the first
     * refresh() replaces it.
     */
    @Volatile
    var plan: RelayHelperPlan = RelayHelperPolicy.plan(inputsFor(null))
        private set

    /**
     * Tracks the private-call offer. refresh() checks it on every pass and offerOpened() records
     * new offers.
     */
    private val offer = RelayedOfferTracker()
    /**
     * Throttles relay setups per parent, keyed by the parent key or, if there is none, by the hex
     * prefix of the parent node id.
     */
    private val limiter = RelaySetupRateLimiter(RelayedCallsRuntime::nowMs)
    /**
     * Mode of the running idle scanner, or null when none runs. A mode change forces a restart in
     * ensureScanner().
     */
    private var scannerMode: HelperScan? = null
    /**
     * elapsedRealtime when the idle scanner last started; ageRestartDue() measures the scanner's
     * age from it.
     */
    private var scannerStartedMs = 0L
    /**
     * Earliest time a scanner may start again after an error. It gates only when no scanner is
     * live.
     */
    private var scannerRetryAtMs = 0L
    /**
     * Mirrors whether boundaryListener is registered with RotatingDiscovery, so it is added and
     * removed exactly once per mode change.
     */
    private var boundaryListening = false
    /**
     * Held as a single instance so removeBoundaryListener receives the same object that was added.
     */
    private val boundaryListener = { _: Long -> onBoundary() }
    /** Stored so stop() can remove the pending post-boundary refresh. */
    private val boundaryRefresh = Runnable { refresh() }
    /**
     * The running advertiser and the transport and mode it was built for. ensureAdvertiser()
     * compares these to decide whether to keep it or rebuild it.
     */
    private var advertiser: ReachAdvertiser? = null
    private var advertiserTransport: BluetoothTransportOption? = null
    private var advertiserRotating = false
    @Volatile
    private var advertiserHoldUntilMs = 0L
    /**
     * Idle-duty scanner. It is separate from the short-lived scanners that seekScan() creates.
     */
    private var scanner: BleL2capDiscovery? = null

    @Volatile
    private var snapshot: HelperDeviceState? = null
    @Volatile
    private var relaying = false

    /**
     * Counts refresh() calls, including direct ones, and drives the periodic debug table log.
     */
    private var ticks = 0
    /**
     * The last logged state line; a new one is logged only when it differs.
     */
    private var lastStateLine: String? = null

    /**
     * After each refresh() the tick reposts itself TICK_MS later, so ticks are spaced by the
     * refresh time plus TICK_MS. start() and stop() remove it.
     */
    private val tick = object : Runnable {
        override fun run() {
            refresh()
            handler.postDelayed(this, TICK_MS)
        }
    }

    /** Whether the reach tables learn from direct sightings. */
    private fun directSightings(): Boolean = !RelayedCallsFeature.noDirectSightings

    // -------------------------------------------------------- lifecycle

    fun start() {
        // Publishes both tables process-wide; stop() sets these back to null.
        RelayedCallsRuntime.table = table
        RelayedCallsRuntime.rotatingTable = rotatingTable
        // Removing any pending tick before posting keeps a second start() from running two tick
        // loops.
        handler.removeCallbacks(tick)
        handler.post(tick)
    }

    fun stop() {
        // The tick and the pending boundary refresh are removed first so neither can restart the
        // scanner or advertiser after they are closed below.
        handler.removeCallbacks(tick)
        handler.removeCallbacks(boundaryRefresh)
        stopScanner()
        stopAdvertiser()
        // Only an actually registered listener is removed, and the flag is cleared so a later
        // refresh() can register it again.
        if (boundaryListening) {
            boundaryListening = false
            RotatingDiscovery.removeBoundaryListener(boundaryListener)
        }
        RelayedCallsRuntime.table = null
        RelayedCallsRuntime.rotatingTable = null
        // Both tables are emptied and relaying reset, so a restarted controller begins with no
        // routes and no live relay.
        table.clear()
        rotatingTable.clear()
        relaying = false
    }

    /**
     * Runs when the rotating ids change. Entries learned under the old ids are dropped and
     * advertising stops for the boundary silence. The refresh is posted 100 ms after the hold ends
     * so ensureAdvertiser() sees the hold as over; if the silence were 2000 ms, the refresh would
     * run about 2100 ms later.
     */
    private fun onBoundary() {
        rotatingTable.clear()
        stopAdvertiser()
        advertiserHoldUntilMs = SystemClock.elapsedRealtime() +
            RotatingDiscovery.boundarySilenceMs()
        handler.postDelayed(
            boundaryRefresh,
            advertiserHoldUntilMs - SystemClock.elapsedRealtime() + 100L,
        )
    }

    /**
     * Re-evaluates policy and reconciles the scanner/advertiser duty.
     * Also called directly when a session ends so idle can resume at
     * once instead of waiting out the tick.
     */
    fun refresh() {
        // The snapshot is stored before planning, so admission calls arriving during this pass
        // already see the new state.
        val state = deviceState()
        snapshot = state
        val previous = plan
        // Rotating mode here follows the state's rotatingIdsOn, not the global feature flag used
        // in ensureAdvertiser().
        val rotating = RelayedCallsFeature.rotatingActive(state.rotatingIdsOn)
        // Entering rotating mode registers the boundary listener. Leaving it unregisters the
        // listener and clears the rotating table, whose ids no longer apply.
        if (rotating != boundaryListening) {
            boundaryListening = rotating
            if (rotating) {
                RotatingDiscovery.addBoundaryListener(boundaryListener)
            } else {
                RotatingDiscovery.removeBoundaryListener(boundaryListener)
                rotatingTable.clear()
            }
        }
        // The pause reason from the previous plan is kept in `previous` so onChanged fires only
        // when it changes.
        plan = RelayHelperPolicy.plan(inputsFor(state))
        // Logged only on change, so a steady state produces a single line rather than one per
        // tick.
        val line = "state=${if (plan.helping) "RUNNING" else "PAUSED"} | reason=${plan.pause.name} | scan=${plan.scan.name} | relaying=$relaying"
        if (line != lastStateLine) {
            lastStateLine = line
            Log.i(
                "BluetoothVideo",
                "${if (BuildConfig.DEBUG) "BENCHMARK " else ""}relayed_helper: $line",
            )
        }
        // Checks the offer against the current readiness and relaying flag. The live-helping test
        // is passed as a lambda so the tracker evaluates it only when it needs it.
        offer.check(state.callReady, relaying, { liveHelping(state) }, ::consentOn, onOfferStale)
        // Relay-Seek benchmark switch: tables off stops the idle duty
        // even while helping.
        if (plan.helping && RelaySeekFeature.tablesOff()) {
            stopScanner()
            stopAdvertiser()
        } else if (plan.helping) {
            // The scanner restarts only on a mode change, an age renewal or after the error
            // back-off.
            ensureScanner(plan.scan)
            // Advertising runs only between relays; relayStarted() also stops it at once on the
            // handler.
            if (!relaying) {
                ensureAdvertiser(state.transport)
            } else {
                // No advertising during a live relay.
                stopAdvertiser()
            }
        } else {
            stopScanner()
            stopAdvertiser()
        }
        // The table summary is logged every TABLE_LOG_TICKS refreshes. With only the tick calling
        // refresh, that is every 6 × 5 s = 30 s; direct calls make it sooner.
        if (BuildConfig.DEBUG) {
            ticks++
            if (ticks % TABLE_LOG_TICKS == 0) {
                Log.i(
                    "BluetoothVideo",
                    "BENCHMARK relayed_reach_table: entries=${table.size} | rotating_entries=${rotatingTable.size} | " +
                        "pages=${RelayedCallsRuntime.pagesSeen} | offers=${RelayedCallsRuntime.offersSeen} | " +
                        "costs=${table.costSummary()} | rotating_costs=${rotatingTable.costSummary()}",
                )
            }
        }
        // Scan-mode or relaying changes alone do not call onChanged here; the relay callbacks call
        // it themselves.
        if (previous.pause != plan.pause) {
            onChanged()
        }
    }

    /**
     * An endpoint is starting: mark own activity and the chosen transport
     * on the snapshot right away, ahead of the next refresh.
     */
    fun endpointStarting(transport: BluetoothTransportOption) {
        // Without the restart guard tunable this method does nothing.
        if (!DebugTunables.relayedRestartGuard) return
        // Builds from a fresh deviceState(), not the old snapshot, forcing ownActivity and the
        // transport. The next refresh() overwrites it with unforced state.
        snapshot = deviceState().copy(ownActivity = true, transport = transport)
    }

    /** Status line for the current plan. */
    fun statusLine(): String =
        RelayHelperPolicy.statusLine(plan, snapshot?.batteryPercent ?: -1)

    /**
     * For a null state every device input gets a fallback: not ready, no activity, battery -1,
     * screen on, and rotating taken from the feature flag.
     */
    private fun inputsFor(state: HelperDeviceState?): RelayHelperInputs =
        RelayHelperInputs(
            featureOn = RelayedCallsFeature.enabled,
            helpOn = RelayedCallsFeature.helpEnabled,
            rotatingIdsOn = state?.rotatingIdsOn ?: RotatingDiscoveryFeature.enabled,
            rotatingCompat = RelayedCallsFeature.rotatingCompat,
            leTransport = state?.transport?.let {
                // Any known transport other than classic RFCOMM counts as LE. A null transport
                // counts as not LE.
                it != BluetoothTransportOption.CLASSIC_RFCOMM
            } ?: false,
            gattHelperBlocked = RelayedCalls.gattHelperDutyBlocked(state?.transport),
            bluetoothReady = state?.bluetoothReady ?: false,
            callReady = state?.callReady ?: false,
            batteryPercent = state?.batteryPercent ?: -1,
            charging = state?.charging ?: false,
            batterySaver = state?.batterySaver ?: false,
            thermalSevere = state?.thermalSevere ?: false,
            ownActivity = state?.ownActivity ?: false,
            screenOn = state?.screenOn ?: true,
            // Seek on, but this helper is outside its scope.
            seekScopeBlocked = RelaySeekFeature.active() && run {
                // Uses the same rotating fallback as rotatingIdsOn above, so both inputs agree.
                val rotating = state?.rotatingIdsOn ?: RotatingDiscoveryFeature.enabled
                // Counts only while seek is active. It is true when this helper's rotating and
                // Bmh3 settings fall outside the seek helper scope.
                !RelaySeekFeature.helperScope(
                    rotating,
                    Bmh3Feature.enabled,
                    Bmh3PseudonymFeature.active(rotating),
                )
            },
        )

    // -------------------------------------------------------- scanning

    private fun ensureScanner(mode: HelperScan) {
        // A live scanner in the requested mode stays up until the renewal policy says it is too
        // old.
        val now = SystemClock.elapsedRealtime()
        val live = scanner
        if (live != null && scannerMode == mode && !ageRestartDue(now)) return
        // Back off scanner (re)starts after a failed attempt: the tick
        // calls refresh() every few seconds, so without this gate a
        // failing stack turns into a restart spin. Mode changes still
        // apply immediately.
        if (live == null && now < scannerRetryAtMs) return
        // The old scanner is stopped before the adapter check, so with no adapter nothing runs and
        // scannerMode stays null for the next try.
        stopScanner()
        val adapter = adapterProvider() ?: return
        scannerMode = mode
        scannerStartedMs = now
        val lowPower = mode == HelperScan.LOW_POWER
        // The idle scanner's peer and finish callbacks do nothing. Only private-call offer
        // announcements pass the filter, and rotating announcements are accepted according to the
        // global rotating feature flag.
        scanner = BleL2capDiscovery(
            adapter = adapter,
            onPeer = { },
            onFinished = { },
            onError = { message ->
                handler.post {
                    // Runs on the handler. The scanner is dropped and the retry time is pushed 30
                    // s ahead, so ensureScanner() returns early until then, since no scanner is
                    // live.
                    Log.w("BluetoothVideo", "relayed_helper: idle scan stopped: $message")
                    stopScanner()
                    // Do not retry sooner than this.
                    scannerRetryAtMs = SystemClock.elapsedRealtime() + 30_000L
                }
            },
            acceptAnnouncement = ::isPrivateCallOffer,
            0L,
            acceptRotating = RelayedCallsFeature.rotatingActive(RotatingDiscoveryFeature.enabled),
            lowPower = lowPower,
        )
        // start() runs on the same call path as construction.
        scanner!!.start()
    }

    /**
     * A scan budget that throws is treated as no budget (null) and passed to the start gate as
     * such.
     */
    private fun ageRestartDue(now: Long): Boolean {
        val budget = try {
            BluetoothTransportPolicy.scanBudget()
        } catch (_: Throwable) {
            null
        }
        return ScanRenewalPolicy.ageRestartDue(
            now - scannerStartedMs,
            ScanRenewalPolicy.intervalMs(Build.VERSION.SDK_INT),
            ScanStartGate.shared.available(budget),
            ScanSwitches.renewalAll,
        )
    }

    /**
     * Clearing the mode ensures the next ensureScanner() does not mistake a closed scanner for a
     * match.
     */
    private fun stopScanner() {
        scanner?.close()
        scanner = null
        scannerMode = null
    }

    // -------------------------------------------------------- advertising

    /**
     * Runs the Reach advertiser while helping and not relaying, on LE
     * transports only. In rotating mode it advertises the current
     * rotating id and holds off while visible by handle or inside the
     * boundary silence; otherwise it advertises the local node prefix.
     */
    private fun ensureAdvertiser(transport: BluetoothTransportOption?) {
        // With no adapter, or a null or classic transport, any running advertiser is stopped and
        // nothing starts.
        val adapter = adapterProvider() ?: run {
            stopAdvertiser(); return
        }
        if (transport == null || transport == BluetoothTransportOption.CLASSIC_RFCOMM) {
            stopAdvertiser(); return
        }
        // Reads the global rotating flag, not the snapshot's rotatingIdsOn.
        val rotating = RelayedCallsFeature.rotatingActive(
            RotatingDiscoveryFeature.enabled,
        )
        // In rotating mode, advertising is held off while this device is visible by handle or
        // inside the boundary hold that onBoundary() set.
        if (rotating && (RotatingDiscovery.visibleByHandle() ||
                SystemClock.elapsedRealtime() < advertiserHoldUntilMs)
        ) {
            stopAdvertiser()
            return
        }
        // An advertiser already running with the same transport and mode is kept, so the tick does
        // not restart it every 5 s.
        if (advertiser != null && advertiserTransport == transport &&
            advertiserRotating == rotating
        ) return
        stopAdvertiser()
        advertiserTransport = transport
        advertiserRotating = rotating
        // The rotating advertiser reads the current rotating id and the rotating table's
        // advertisable entries through lambdas at its own pace. The fixed one advertises
        // localPrefix with the fixed table's entries.
        advertiser = if (rotating) {
            ReachAdvertiser(
                adapter = adapter,
                relayId = { RotatingDiscovery.currentId(0) },
                transport = transport,
                entries = { rotatingTable.advertisable() },
                rotating = true,
            )
        } else {
            ReachAdvertiser(
                adapter = adapter,
                relayId = { localPrefix },
                transport = transport,
                entries = { table.advertisable() },
            )
        }.also { it.start() }
    }

    /**
     * Clearing the transport ensures the next ensureAdvertiser() rebuilds instead of reusing.
     */
    private fun stopAdvertiser() {
        advertiser?.close()
        advertiser = null
        advertiserTransport = null
    }

    // -------------------------------------------------------- RelayHelperHost

    override fun consentOn(): Boolean =
        RelayedCallsFeature.consentAllowed(
            snapshot?.rotatingIdsOn ?: RotatingDiscoveryFeature.enabled,
        )

    /**
     * Reports whether new offers may open. It is false while relaying, when the plan would not
     * help even with a call ready, or, with seek active, while the duty reservation is held.
     */
    override fun helperActive(): Boolean =
        !relaying && liveHelping(snapshot) &&
            // While the seek duty reservation is held, no new offer opens.
            (!RelaySeekFeature.active() || !RelayDutyReservation.shared.held)

    /** Plan check as if a call were ready, capped by the seek budget. */
    private fun liveHelping(state: HelperDeviceState?): Boolean =
        RelayHelperPolicy.plan(
            inputsFor(state).copy(
                callReady = true,
            ),
        ).helping &&
            (!RelaySeekFeature.active() ||
                !RelaySeekHelperState.budgets.exhaustedFor(60_000L))

    /**
     * Hands the opened offer's helper and consent state to the offer tracker.
     */
    override fun offerOpened(helperActive: Boolean, consent: Boolean) {
        offer.opened(helperActive, consent)
    }

    /**
     * Decides one relay setup request. It picks the table by mode, replans from the snapshot,
     * looks up a route, lets RelaySetupAdmission choose any refusal, and otherwise accepts either
     * a direct dial or a forward through the next hop.
     */
    override fun admit(
        parentNodeId: NodeId,
        target: ByteArray,
        budget: Int,
        transport: BluetoothTransportOption,
        rotating: Boolean,
        parentKey: String?,
    ): RelayAdmission {
        // Rotating requests are routed only through the rotating table, and fixed requests only
        // through the fixed one.
        val routeTable = if (rotating) rotatingTable else table
        val state = snapshot ?: deviceState()
        // Planned fresh from the snapshot for this call rather than using the cached plan field.
        val plan = RelayHelperPolicy.plan(inputsFor(state))
        val phoneSupported = RelayedCallsFeature.enabled
        val helperAllowed = RelayedCallsFeature.helperAllowed(
            state.rotatingIdsOn,
        ) && !RelayedCalls.gattHelperDutyBlocked(transport)
        // Busy while relaying or while the device's own endpoint is active, which
        // endpointStarting() can force early.
        val busy = relaying || state.ownActivity
        // Because of short-circuiting, the limiter is consulted, and may spend a slot, only when
        // every other gate passes; refused or busy requests cost the parent nothing.
        val rateLimited = phoneSupported && helperAllowed && !plan.paused && !busy &&
            !limiter.tryAdmit(parentKey ?: prefixHex(parentNodeId.toByteArray()))
        // Routes are looked up only for budgets from 1 to maxRelays. With maxRelays 3, a budget of
        // 0 or 4 gets no route and leads to a refusal.
        val route = if (phoneSupported && !plan.paused &&
            budget in 1..RelayedCallsFeature.maxRelays
        ) {
            // Only hops whose transport matches the requested one are accepted. A configured
            // next-hop pin is passed through to the table.
            routeTable.setupRoute(
                target = target,
                budget = budget,
                accept = { transportOption(it) == transport },
                nextHopPin = RelayedCallsFeature.nextHopPin,
            )
        } else {
            null
        }
        val parent = parentNodeId.toByteArray()
        // parentIsTarget compares only the first six bytes of the parent id, and only in fixed
        // mode. targetIsSelf checks every current rotating id in rotating mode, or localPrefix
        // otherwise.
        val refusal = RelaySetupAdmission.refusal(
            RelaySetupInputs(
                featureOn = phoneSupported,
                helperAllowed = helperAllowed,
                paused = plan.paused,
                busy = busy,
                rateLimited = rateLimited,
                parentIsSelf = parent.contentEquals(localNodeId.toByteArray()),
                parentIsTarget = !rotating &&
                    parent.copyOf(6).contentEquals(target),
                targetIsSelf = if (rotating) {
                    RotatingDiscovery.ownRdis(0).any { it.contentEquals(target) }
                } else {
                    target.contentEquals(localPrefix)
                },
                budget = budget,
                maxRelays = RelayedCallsFeature.maxRelays,
                routeAvailable = route != null,
            ),
        )
        // No route while rotating: search instead of refusing, unless a
        // next hop is pinned.
        if (refusal == RelaySetupFailure.NO_ROUTE && rotating &&
            RelaySeekFeature.active() && RelayedCallsFeature.nextHopPin == null
        ) {
            // The target is copied so the caller's array cannot change the search. The hops are
            // capped at 2, so a budget of 3 searches with hopsBefore 2.
            return RelayAdmission.Search(target = target.copyOf(), hopsBefore = budget.coerceAtMost(2))
        }
        // Any refusal returns here, so from this point the request is admitted.
        refusal?.let { return RelayAdmission.Refuse(it) }

        // Throws if no refusal was chosen yet no route exists.
        val chosen = requireNotNull(route)
        val nextHop = chosen.nextHop
        // With no next hop, the route's own hop is the target itself.
        if (nextHop == null) {
            // We hold the target's own page — dial it directly.
            val direct = chosen.hop.peer as BleL2capPeer
            // A direct dial has 0 hops remaining and no target handle.
            return RelayAdmission.Accept(
                peer = direct,
                hopsRemaining = 0,
                targetHandle6 = null,
                rotatingMode = rotating,
            )
        }
        // Forward through the next hop with a routed announcement carrying
        // the remaining budget.
        val le = chosen.hop.peer as BleL2capPeer
        // Dials the same device under the same label but with a routed announcement carrying one
        // budget less. A budget of 2 forwards with 1 and reports hopsRemaining 1.
        val forwardedForPeer = BleL2capPeer(
            device = le.device,
            label = le.label,
            announcement = RelayedCalls.routedAnnouncement(
                target,
                budget - 1,
                chosen.hop.announcement,
            ),
        )
        return RelayAdmission.Accept(
            peer = forwardedForPeer,
            hopsRemaining = budget - 1,
            targetHandle6 = nextHop,
            rotatingMode = rotating,
        )
    }

    /**
     * The flag is set on the caller's thread so admissions see it at once. The advertiser stop and
     * notifications run on the handler.
     */
    override fun relayStarted(relays: Int) {
        relaying = true
        handler.post {
            stopAdvertiser()
            onRelayNotification(true, relays)
            onChanged()
        }
    }

    /**
     * Posting refresh() after the flag clears restarts the advertiser and idle duty without
     * waiting for the next tick.
     */
    override fun relayEnded() {
        relaying = false
        handler.post {
            onRelayNotification(false, 0)
            refresh()
            onChanged()
        }
    }

    /**
     * Feeds the result back to the table the route came from. Success marks the helper and target
     * used; failure marks them failed and flags whether the cause was NO_ROUTE.
     */
    override fun routeOutcome(route: RelayRoute, ready: Boolean, reason: RelaySetupFailure?) {
        val failureTable = if (route.rotating) rotatingTable else table
        if (ready) {
            failureTable.markUsed(route.helperPrefix, route.target)
        } else {
            failureTable.markFailed(
                route.helperPrefix,
                route.target,
                noRoute = reason == RelaySetupFailure.NO_ROUTE,
            )
        }
        // onChanged is delivered on the main looper.
        handler.post { onChanged() }
    }

    // -------------------------------------------------------- dialer-side seek

    override fun seekFeatures(): Int? {
        // Returns null when seek is off or before the first snapshot exists. It returns 1 only
        // when this helper is in seek scope, helperActive() holds and the seek budgets are not
        // exhausted.
        if (!RelaySeekFeature.active()) return null
        val state = snapshot ?: return null
        return if (RelaySeekFeature.helperScope(
                state.rotatingIdsOn,
                Bmh3Feature.enabled,
                Bmh3PseudonymFeature.active(state.rotatingIdsOn),
            ) && helperActive() && !RelaySeekHelperState.budgets.exhausted()
        ) 1
        else null
    }

    /**
     * Checks are tried in order and the first match refuses. For example, a paused plan refuses
     * with its pause name in lower case, and with maxRelays 1 only a budget of 1 passes.
     */
    override fun admitSeek(budget: Int, requestedMs: Int, transport: BluetoothTransportOption): SeekAdmission {
        val state = snapshot ?: deviceState()
        val plan = RelayHelperPolicy.plan(inputsFor(state))
        return when {
            !RelaySeekFeature.active() ||
                !RelayedCallsFeature.helperAllowed(state.rotatingIdsOn) || plan.paused ->
                SeekAdmission.Refuse(
                    RelaySetupFailure.REFUSED,
                    if (plan.paused) plan.pause.name.lowercase() else "off",
                )
            transport == BluetoothTransportOption.CLASSIC_RFCOMM ->
                SeekAdmission.Refuse(RelaySetupFailure.REFUSED, "classic")
            RelayedCalls.gattHelperDutyBlocked(transport) ->
                SeekAdmission.Refuse(RelaySetupFailure.REFUSED, "gatt_family")
            relaying || state.ownActivity ->
                SeekAdmission.Refuse(RelaySetupFailure.BUSY, "busy")
            budget !in 1..minOf(2, RelayedCallsFeature.maxRelays) ->
                SeekAdmission.Refuse(RelaySetupFailure.REFUSED, "budget")
            else -> {
                // A fresh identity object owns the duty reservation. It is returned in Accept and
                // must be passed back to the later seek charge, scan and finish calls.
                val owner = Any()
                // While the reservation is held, helperActive() is false, so no new offers open.
                if (!RelayDutyReservation.shared.tryAcquire(owner)) {
                    SeekAdmission.Refuse(RelaySetupFailure.BUSY, "duty")
                } else when (val grant = RelaySeekHelperState.budgets.admit(budget, requestedMs.toLong())) {
                    is RelaySeekBudgets.Admission.Accept ->
                        SeekAdmission.Accept(owner, grant.allowanceMs)
                    is RelaySeekBudgets.Admission.Refuse -> {
                        // The reservation is released on a budget refusal so it is not left held
                        // with no seek running.
                        RelayDutyReservation.shared.release(owner)
                        logBudget()
                        SeekAdmission.Refuse(RelaySetupFailure.REFUSED, "budget_${grant.reason}")
                    }
                }
            }
        }
    }

    /**
     * Settles the owner's budget with the seek's start time and outcome, then logs it in debug
     * builds.
     */
    override fun seekFinished(owner: Any, startedMs: Long, ready: Boolean) {
        RelaySeekHelperState.budgets.finish(owner, startedMs, ready)
        logBudget()
    }

    /**
     * Charges the owner's budget for either a dial or a handshake.
     */
    override fun seekCharge(owner: Any, dial: Boolean) {
        if (dial) {
            RelaySeekHelperState.budgets.chargeDial(owner)
        } else {
            RelaySeekHelperState.budgets.chargeHandshake(owner)
        }
    }

    /**
     * Blocks the calling thread for up to the ceiling while a scanner runs on the handler. It must
     * not be called on the main looper, because it waits for a block posted to the handler. It
     * returns the milliseconds scanned, or 0 when refused or with no adapter.
     */
    override fun seekScan(owner: Any, untilMs: Long, done: () -> Boolean): Long {
        val adapter = adapterProvider() ?: return 0L
        val budget = try {
            BluetoothTransportPolicy.scanBudget()
        } catch (_: Throwable) {
            null
        }
        // Scan starts left in the current budget; with no budget, starts are unlimited.
        val quota = if (budget != null) {
            budget.maxStarts - ScanStartGate.shared.used(budget)
        } else Int.MAX_VALUE
        // The per-helper seek-scan allowance caps every window.
        val allowance = RelaySeekHelperState.budgets.scanLeftMs()
        val startedMs = SystemClock.elapsedRealtime()
        // The window ends at untilMs or when the allowance runs out, whichever comes first.
        // Starting at 10000 with untilMs 12000 and 5000 ms left gives 12000.
        val ceiling = minOf(untilMs, startedMs + allowance)
        // Refused when fewer than 3 starts remain or the window is under 300 ms; a 200 ms
        // allowance is refused as "budget".
        if (quota < 3 || ceiling - startedMs < 300L) {
            val reason = if (quota < 3) "quota" else "budget"
            Log.i(
                "BluetoothVideo",
                "${if (BuildConfig.DEBUG) "BENCHMARK " else ""}relayed_seek_scan: start_ms=-1 | first_result_ms=-1 | refused=$reason",
            )
            return 0L
        }
        // Stays -1 until the first peer. compareAndSet keeps only the first result's delay.
        val firstResult = AtomicLong(-1)
        val started = CountDownLatch(1)
        val handle = AtomicReference<BleL2capDiscovery?>()
        // The scanner is created and started on the handler and handed back through the atomic
        // reference; the latch releases the waiting thread.
        handler.post {
            handle.set(
                BleL2capDiscovery(
                    adapter = adapter,
                    onPeer = { firstResult.compareAndSet(-1, SystemClock.elapsedRealtime() - startedMs) },
                    onFinished = { },
                    onError = { message -> Log.w("BluetoothVideo", "relayed_seek_scan: error | $message") },
                    acceptAnnouncement = ::isPrivateCallOffer,
                    0L,
                    acceptRotating = true,
                ).also { it.start() },
            )
            started.countDown()
        }
        // The await result is ignored, so a timeout reports about 1000 ms; an interrupt reports -1
        // and restores the interrupt flag.
        val startMs = try {
            started.await(1, TimeUnit.SECONDS)
            SystemClock.elapsedRealtime() - startedMs
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
            -1L
        }
        // Polls every 100 ms until the ceiling passes or done() reports success.
        try {
            while (SystemClock.elapsedRealtime() < ceiling && !done()) {
                Thread.sleep(100)
            }
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
        } finally {
            // Closing is posted even after an interrupt. getAndSet(null) ensures the scanner is
            // closed at most once.
            handler.post {
                handle.getAndSet(null)?.close()
            }
        }
        // The charged time covers the whole window, including scanner startup.
        val scannedMs = SystemClock.elapsedRealtime() - startedMs
        RelaySeekHelperState.budgets.chargeScan(scannedMs, owner)
        Log.i(
            "BluetoothVideo",
            "${if (BuildConfig.DEBUG) "BENCHMARK " else ""}relayed_seek_scan: start_ms=$startMs | " +
                "first_result_ms=${firstResult.get()} | refused=none | scanned_ms=$scannedMs",
        )
        return scannedMs
    }

    /**
     * Logs the seek budget state in debug builds only.
     */
    private fun logBudget() {
        if (BuildConfig.DEBUG) Log.i("BluetoothVideo", "BENCHMARK ${RelaySeekHelperState.budgets.line()}")
    }

    private companion object {
        const val MIN_SCAN_MS = 300L
        const val OWNER_SCAN_STARTS = 2
        const val SCAN_POLL_MS = 100L
        const val SCAN_RETRY_MS = 30_000L
        /**
         * Debug table log cadence in refreshes, and the tick interval in ms used by the tick
         * runnable.
         */
        const val TABLE_LOG_TICKS = 6
        const val TICK_MS = 5_000L
    }
}
