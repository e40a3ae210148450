/*
 * Keeps one Wi-Fi Aware publish session and one subscribe session in line with a gate decision,
 * the current discovery epoch and the offer registry, and turns discovered peers into sightings
 * for a sink. Most public calls post onto the radio handler, where reconcile() alone compares the
 * wanted state with the actual sessions and attaches, starts, updates, mutes or stops them;
 * attach, termination, boundary and timer events all lead back into it. Each session start
 * captures a role generation and a plane generation, and callbacks whose numbers no longer match
 * are ignored, so stopAll() makes pending work stale by bumping planeGen. Sessions that live
 * native links still use are muted or kept rather than closed, unless the stop reason is in
 * FORCED_STOPS. Epoch restarts and rekeys close everything and impose a silence window before
 * reconcile acts again.
 */
package com.example.bluetoothtest

import android.net.wifi.aware.DiscoverySessionCallback
import android.net.wifi.aware.PeerHandle
import android.net.wifi.aware.PublishConfig
import android.net.wifi.aware.PublishDiscoverySession
import android.net.wifi.aware.SubscribeConfig
import android.net.wifi.aware.SubscribeDiscoverySession
import android.net.wifi.aware.WifiAwareSession
import android.os.Build
import android.os.Handler
import android.os.SystemClock
import java.util.concurrent.ConcurrentHashMap

/**
 * Runs the Wi-Fi Aware publish and subscribe sessions used for discovery and reports
 * sightings and losses to [Sink].
 *
 * Threading: terminal callbacks only clear their current fields; they never close a session.
 */
class AwareDiscovery(
    private val registry: WifiOfferRegistry,
    private val nativeLink: WifiNativeLink,
    private val sink: Sink,
    private val eligibility: () -> WifiEligibility.Decision,
    private val maxInfoBytes: () -> Int,
) {
    /**
     * Receives each accepted sighting and each loss; onLost(null) comes from stopAll with tellSink
     * set and means every earlier sighting is dropped at once.
     */
    interface Sink {
        fun onSighting(sighting: WifiSighting)
        fun onLost(key: String?)
    }

    /**
     * Posted entry points and the publish and subscribe callbacks run on this handler; pause and
     * resume act on the caller's thread instead.
     */
    private val handler: Handler get() = WifiRadio.handler
    /**
     * Read from the tracker on every access, so a session copies the value into publishEpoch or
     * subscribeEpoch at start and does not follow later changes.
     */
    private val epoch: Long get() = epochs.running

    /**
     * Consulted in reconcile through allow(key, epoch); a key it refuses for that epoch leaves the
     * publish muted rather than stopped.
     */
    private val keyEpochs = PublishedKeyEpochs()

    private companion object {
        // Scheduler tags.
        const val TAG_EPOCH = "a8-epoch"
        const val TAG_ATTACH_RETRY = "a8-attach-retry"
        const val TAG_RECONCILE = "a8-reconcile"
        const val TAG_SUB_REFRESH = "a8-sub-refresh"
        const val TAG_PATH_CHECK = "a8-path-check"
        // Stop reasons that close sessions even while native links are live; with any other
        // reason, live links make the publish mute and the subscribe stay open.
        val FORCED_STOPS = setOf(
            "switch_off", "direct_pause", "shutdown", "closed", "epoch", "rekey",
            "radio_unavailable", "radio_wifi_off", "radio_session_terminated",
        )
    }

    /**
     * Holds the running epoch and decides, on each reconcile and boundary, whether sessions must
     * restart; it is told through onSessionsClosed once both sessions are gone.
     */
    private val epochs = WifiEpochTracker()

    /**
     * Epoch the running or starting publish was built for; updates and mutes reuse it so the
     * service name does not change during a session. subscribeEpoch plays the same role for
     * subscribe.
     */
    private var publishEpoch = -1L
    private var subscribeEpoch = -1L
    /**
     * elapsedRealtime value before which reconcile returns without acting; set by rekeys and epoch
     * restarts.
     */
    private var silentUntilMs = 0L

    /**
     * Set on attach and cleared when the hold is released or Aware goes down; reconcile requests a
     * hold whenever this is null.
     */
    private var awareSession: WifiAwareSession? = null
    private var publish: PublishDiscoverySession? = null
    private var subscribe: SubscribeDiscoverySession? = null
    /**
     * Non-null from acquire until attach fails, Aware goes down or releaseHold runs; acquire does
     * nothing while it is set, so only one attach request is outstanding.
     */
    private var hold: AwareHold? = null
    /**
     * True from the start request until the started callback, a failure or a stop; hasSessions
     * counts it, so the epoch tracker treats a pending start as an open session.
     */
    private var publishStarting = false
    private var subscribeStarting = false
    /**
     * Last info passed to the platform; an empty array marks a muted publish, which lets
     * mutePublish skip sending it twice.
     */
    private var publishedInfo: ByteArray? = null
    /**
     * Key of the advertised offer; a different snapshot key sends reconcile down the rekey path.
     * releaseHold clears it only when no radio links are active.
     */
    private var publishedKey: String? = null
    /**
     * Last key already logged, so rekey_blocked and stale_key appear once per key instead of on
     * every reconcile.
     */
    private var rekeyBlockedLogged: String? = null
    private var staleKeyLogged: String? = null
    /**
     * Consecutive attach failures, reset by a successful attach; they set the retry backoff.
     */
    private var attachFailures = 0

    /**
     * Role generations: each start takes a new value and each stop bumps it, so a callback holding
     * a different number is stale. planeGen is shared by both roles and bumped by every stopAll.
     */
    private var pubGen = 0L
    @Volatile private var subGen = 0L
    private var planeGen = 0L

    /**
     * Latest gate decision, replaced on the handler only by apply and close.
     */
    private var decision: WifiDiscoveryGate.Decision = WifiDiscoveryGate.Decision.NONE
    /**
     * Pending dials keep the subscribe wanted even when the decision does not ask for it, and stop
     * refreshSubscribe from restarting it.
     */
    private var dialsInFlight = 0
    /**
     * Set by a SHUTDOWN from the radio and cleared only by revive; while set, reconcile, boundary
     * handling and refreshes do nothing.
     */
    @Volatile private var terminated = false

    /**
     * Maps each discovered peer handle to its sighting key; onServiceLost and subscribe
     * termination use it to find the key a handle carried.
     */
    private val handleKeys = HashMap<PeerHandle, String>()
    /**
     * All handles seen for each key; a second handle under one key marks the key copied.
     */
    private val handlesByKey = HashMap<String, MutableSet<PeerHandle>>()
    /**
     * Keys seen through more than one handle; their later discoveries are ignored until
     * per-session state is cleared.
     */
    private val copiedKeys = HashSet<String>()
    private val matchCounts = HashMap<String, Int>()
    /**
     * Keys already logged as seen, so the seen event fires once per key until the state is
     * cleared.
     */
    private val seenThisGeneration = HashSet<String>()
    /**
     * Tally of discoveries that failed to decode, by reason.
     */
    private val undecodable = HashMap<String, Int>()

    /**
     * Newest sighting per key; latest() reads this map directly instead of going through the
     * handler.
     */
    private val latestByKey = ConcurrentHashMap<String, WifiSighting>()

    fun subscribeSessionOnHandler(): SubscribeDiscoverySession? = subscribe
    /**
     * subGen is volatile, so this read sees the newest value; it advances on every subscribe start
     * and stop.
     */
    fun liveSessionGeneration(): Long = subGen

    fun latest(key: String): WifiSighting? = latestByKey[key]

    /**
     * Receives attach results from WifiRadio.acquireAware; each outcome ends in an immediate or
     * scheduled reconcile, except a SHUTDOWN.
     */
    private val holder = object : AwareHolder<WifiAwareSession> {
        override fun onAttached(session: WifiAwareSession) {
            attachFailures = 0
            awareSession = session
            reconcile("attached")
        }

        override fun onAttachFailed(reason: AttachFailure) {
            hold = null
            attachFailures++
            log("publish", "attach_failed", "role" to registry.roleName())
            log("subscribe", "attach_failed")
            // Backoff doubles per failure and is capped at 60 s: after the first failure 2000 shl
            // 1 gives 4000 ms, after the fifth 2000 shl 5 gives 64000 ms, clamped to 60000; later
            // failures stay at the cap.
            val delay = minOf(60_000L, 2_000L shl minOf(attachFailures, 5))
            // Cancelling first leaves a single pending retry.
            WifiRadio.scheduler.cancel(TAG_ATTACH_RETRY)
            WifiRadio.scheduler.postDelayed(TAG_ATTACH_RETRY, delay) { reconcile("attach_retry") }
        }

        override fun onAwareDown(reason: AwareDownReason) {
            hold = null
            awareSession = null
            // SHUTDOWN latches terminated and tells the sink that everything is lost; other
            // reasons stop without telling the sink and retry after 2 s.
            if (reason == AwareDownReason.SHUTDOWN) {
                terminated = true
                stopAll("shutdown", tellSink = true)
            } else {
                // The lowercased enum name is checked against FORCED_STOPS, so only the reasons
                // listed there close sessions despite live links.
                stopAll("radio_${reason.name.lowercase()}", tellSink = false)
                WifiRadio.scheduler.cancel(TAG_RECONCILE)
                WifiRadio.scheduler.postDelayed(TAG_RECONCILE, 2_000L) { reconcile("radio") }
            }
        }
    }

    /**
     * Stores the decision and reconciles within one posted task.
     */
    fun apply(next: WifiDiscoveryGate.Decision) {
        handler.post { decision = next; reconcile("gate") }
    }

    fun onBoundary(boundaryEpoch: Long) {
        handler.post { handleBoundary(boundaryEpoch) }
    }

    fun onOffersChanged() {
        handler.post { reconcile("offer") }
    }

    /**
     * beginDial and endDial are meant to pair; endDial clamps at zero and reconciles only when the
     * count reaches zero, which can stop a subscribe that only dials were keeping.
     */
    fun beginDial() {
        handler.post { dialsInFlight++ }
    }

    fun endDial() {
        handler.post {
            dialsInFlight = (dialsInFlight - 1).coerceAtLeast(0)
            if (dialsInFlight == 0) reconcile("dial_end")
        }
    }

    fun onLinksChanged() {
        handler.post { reconcile("links") }
    }

    /**
     * With the decision set to NONE, later reconciles from offers or links only stop; terminated
     * is left as it is.
     */
    fun close() {
        handler.post {
            decision = WifiDiscoveryGate.Decision.NONE
            stopAll("closed", tellSink = true)
        }
    }

    /**
     * direct_pause is a forced stop, so sessions close even with live links, and native links are
     * cancelled afterwards.
     */
    fun pause(owner: String) {
        stopAll("direct_pause", tellSink = false)
        nativeLink.cancelAll("paused")
    }

    /**
     * reconcile stops everything again while WifiRadio still reports discovery as paused.
     */
    fun resume(owner: String) = reconcile("resume")

    fun isPaused(): Boolean = WifiRadio.discoveryPaused()

    /**
     * Clears the terminated latch set by a SHUTDOWN and reconciles.
     */
    fun revive() {
        handler.post { terminated = false; reconcile("revive") }
    }

    /**
     * Checks run in order: terminated, paused, silence window, block or nothing wanted, epoch
     * restart, attach, then publish, subscribe and hold release; a check that acts returns before
     * the later ones run.
     */
    private fun reconcile(why: String) {
        if (terminated) return
        if (WifiRadio.discoveryPaused()) {
            stopAll("direct_pause", tellSink = false)
            return
        }
        val now = SystemClock.elapsedRealtime()
        if (now < silentUntilMs) return
        val d = decision
        // Pending dials count as wanting discovery, so a decision with neither role set still
        // keeps the subscribe while dials run.
        val wanted = d.publish || d.subscribe || dialsInFlight > 0
        // A block stops with its lowercased name and tells the sink; plain idleness stops without
        // telling it. Sessions kept for live links still go through the epoch check.
        if (d.block != null || !wanted) {
            stopAll(d.block?.name?.lowercase() ?: "idle", d.block != null)
            if (hasSessions()) epochStep()
            return
        }
        // True means a restart with a silence window was scheduled, so nothing else is started
        // now.
        if (epochStep()) return

        val session = awareSession
        // With no attached session, request one; onAttached calls reconcile again.
        if (session == null) {
            acquire()
            return
        }

        if (d.publish) {
            val snapshot = registry.snapshot()
            val key = snapshot?.key
            // Order matters: a missing offer stops, a changed key is handled before the epoch
            // check, and start or update runs only once the key passes both. For the epoch check,
            // a publish that is neither running nor starting is judged against the current epoch,
            // otherwise against publishEpoch, the epoch its service name came from.
            when {
                snapshot == null -> stopPublish("no_offer")
                // The snapshot key differs from the advertised one, for example K1 is published
                // and the registry now returns K2.
                publishedKey != null && snapshot.key != publishedKey -> {
                    // Rekeying is blocked while links are active or another Aware client is attached.
                    if (WifiRadio.activeCount() != 0 || WifiRadio.facts().otherAwareClientAttached == true) {
                        mutePublish()
                        if (rekeyBlockedLogged != snapshot.key) {
                            rekeyBlockedLogged = snapshot.key
                            log("publish", "rekey_blocked", "role" to registry.roleName())
                        }
                    } else {
                        // null means the radio could not tell; this is logged but does not block
                        // the rekey.
                        if (WifiRadio.facts().otherAwareClientAttached == null)
                            log("publish", "rekey_unverified")
                        // The rekey stop closes sessions, then silence lasts one boundary, and
                        // reconcile is posted 50 ms later so it lands after silentUntilMs; an
                        // earlier call would return at the silence check. With the 2000 ms
                        // default, silence ends at now+2000 and reconcile runs at now+2050.
                        val boundary = boundarySilenceMs()
                        stopAll("rekey", tellSink = false)
                        silentUntilMs = SystemClock.elapsedRealtime() + boundary
                        WifiRadio.scheduler.cancel(TAG_EPOCH)
                        WifiRadio.scheduler.postDelayed(TAG_EPOCH, boundary + 50) { reconcile("rekey") }
                        return
                    }
                }
                // A running session is checked against the epoch it was created in.
                key != null && !keyEpochs.allow(
                    key,
                    if (publish == null && !publishStarting) epoch else publishEpoch,
                ) -> {
                    mutePublish()
                    if (staleKeyLogged != key) {
                        staleKeyLogged = key
                        log("publish", "stale_key", "role" to registry.roleName())
                    }
                }
                publish == null && !publishStarting -> startPublish(session, snapshot)
                // contentEquals compares bytes, so this also refills a publish emptied by
                // mutePublish once the key checks pass.
                publishedInfo != null && !snapshot.info.contentEquals(publishedInfo) ->
                    updatePublish(snapshot)
            }
        } else {
            // Goes through stopPublish, which mutes rather than closes while native links are
            // live.
            stopPublish("not_wanted")
        }

        // Checks both the session and the starting flag so a pending subscribe is not requested
        // twice.
        if ((d.subscribe || dialsInFlight > 0) && subscribe == null && !subscribeStarting)
            startSubscribe(session)
        if (!d.subscribe && dialsInFlight == 0) stopSubscribe("not_wanted")
        // Re-arming on each reconcile pushes the 60 s refresh back, so a refresh fires only after
        // a minute with no reconcile.
        if (d.subscribe || dialsInFlight > 0) armSubscribeRefresh()
        // The hold is released only when publish is not wanted and neither session is open or
        // starting.
        if (!d.publish && subscribe == null && publish == null && !subscribeStarting) releaseHold()
    }

    /**
     * When RotatingDiscovery throws or returns null, the epoch comes from DiscoveryWallClock
     * seconds, and no_epoch is logged once. Returns true only when the tracker asked for a Restart
     * and one was started.
     */
    private fun epochStep(): Boolean {
        val old = runCatching { RotatingDiscovery.currentEpoch() }.getOrNull() ?: run {
            if (!noEpochLogged) { noEpochLogged = true; log("subscribe", "no_epoch") }
            RotatingDiscoveryIds.wallEpoch(DiscoveryWallClock.nowMs() / 1000L)
        }
        val leaseMs = boundarySilenceMs()
        val step = epochs.onReconcile(
            current = old,
            sessionsOpen = hasSessions(),
            admittedLinks = nativeLink.admittedLinks(),
            silenceMs = leaseMs,
        )
        if (step !is WifiEpochTracker.Step.Restart) return false
        restartEpoch(step)
        return true
    }

    /**
     * Latches the no_epoch log so it appears once per instance.
     */
    private var noEpochLogged = false

    /**
     * Forced stop, then silence; the reconcile posted 50 ms after the window restarts sessions in
     * the new epoch.
     */
    private fun restartEpoch(step: WifiEpochTracker.Step.Restart) {
        stopAll("epoch", tellSink = false)
        silentUntilMs = SystemClock.elapsedRealtime() + step.silenceMs
        WifiRadio.scheduler.cancel(TAG_EPOCH)
        WifiRadio.scheduler.postDelayed(TAG_EPOCH, step.silenceMs + 50) { reconcile("epoch") }
    }

    /**
     * Boundary notices go through the same tracker: Reconcile runs the normal pass, Restart does
     * the silent restart, and any other step is ignored.
     */
    private fun handleBoundary(boundaryEpoch: Long) {
        if (terminated) return
        val step = epochs.onBoundary(
            boundaryEpoch = boundaryEpoch,
            sessionsOpen = hasSessions(),
            admittedLinks = nativeLink.admittedLinks(),
            silenceMs = boundarySilenceMs(),
        )
        when (step) {
            WifiEpochTracker.Step.Reconcile -> reconcile("boundary")
            is WifiEpochTracker.Step.Restart -> restartEpoch(step)
            else -> Unit
        }
    }

    private fun hasSessions() = publish != null || subscribe != null || publishStarting || subscribeStarting

    /**
     * Falls back to 2000 ms if the rotating source throws.
     */
    private fun boundarySilenceMs() =
        runCatching { RotatingDiscovery.boundarySilenceMs() }.getOrDefault(2_000L)

    private fun acquire() {
        if (hold != null) return
        hold = WifiRadio.acquireAware("discovery", holder)
    }

    /**
     * The service name comes from the session's epoch and stays fixed for the session's life.
     * Unsolicited with TTL 0, so it runs until closed; terminate notifications drive
     * onSessionTerminated. Instant communication mode is requested only when eligibility allows it
     * on TIRAMISU or newer.
     */
    private fun publishConfig(info: ByteArray, sessionEpoch: Long) = PublishConfig.Builder()
        .setServiceName(WifiEpochPlan.serviceName(sessionEpoch))
        .setPublishType(PublishConfig.PUBLISH_TYPE_UNSOLICITED).setServiceSpecificInfo(info)
        .setTtlSec(0).setTerminateNotificationEnabled(true)
        .apply { if (icm() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) setInstantCommunicationModeEnabled(true, 1) }
        .build()

    /**
     * A limit lookup that throws counts as no limit; info longer than the limit is logged and not
     * published, and this repeats on each reconcile while it stays too long.
     */
    private fun startPublish(session: WifiAwareSession, snapshot: WifiOfferRegistry.Snapshot) {
        val info = snapshot.info
        val limit = runCatching { maxInfoBytes() }.getOrNull()
        if (limit != null && info.size > limit) {
            log("publish", "info_too_long", "role" to registry.roleName())
            return
        }
        // State is recorded before the request so reconcile treats the publish as starting; if
        // publish() throws, platformError clears the starting flag and retries in 1 s, while
        // publishedKey stays set.
        val gen = ++pubGen
        val planeAtStart = planeGen
        val sessionEpoch = epoch
        publishStarting = true
        publishEpoch = sessionEpoch
        publishedInfo = info
        publishedKey = snapshot.key
        try {
            session.publish(publishConfig(info, sessionEpoch), PublishCallback(gen, planeAtStart, sessionEpoch), handler)
        } catch (e: RuntimeException) {
            platformError("publish")
        }
    }

    /**
     * Keeps publishEpoch so the service name is unchanged; if the update throws, the publish is
     * stopped with a non-forced reason, so live links make it mute instead.
     */
    private fun updatePublish(snapshot: WifiOfferRegistry.Snapshot) {
        val session = publish ?: return
        val info = snapshot.info
        publishedInfo = info
        publishedKey = snapshot.key
        try {
            session.updatePublish(publishConfig(info, publishEpoch))
        } catch (e: RuntimeException) {
            platformError("publish"); stopPublish("update_failed")
        }
    }

    /**
     * Replaces the advertised info with an empty array but keeps the session and its peer handles;
     * skips the platform call when the info is already empty. The muted log runs even if the
     * update throws.
     */
    private fun mutePublish() {
        val session = publish ?: return
        if (publishedInfo?.isEmpty() == true) return
        publishedInfo = ByteArray(0)
        try {
            session.updatePublish(publishConfig(ByteArray(0), publishEpoch))
        } catch (e: RuntimeException) {
            platformError("publish")
        }
        log("publish", "muted", "role" to registry.roleName())
    }

    /**
     * With no running session, bumping pubGen makes any pending onPublishStarted stale, so a late
     * start is closed when it arrives.
     */
    private fun stopPublish(why: String) {
        val session = publish
        if (session == null) {
            pubGen++; publishStarting = false; publishedInfo = null
            return
        }
        // Non-forced stops keep a publish that live native links still use and only empty its
        // info.
        if (why !in FORCED_STOPS && nativeLink.liveLinks() > 0) {
            mutePublish(); return
        }
        // Bumping pubGen before close makes later callbacks from this session stale; no_offer and
        // update_failed are logged unchanged, other reasons with a stopped_ prefix.
        pubGen++; publishStarting = false; publishCallback = null
        runCatching { session.close() }
        log("publish", if (why == "no_offer" || why == "update_failed") why else "stopped_$why", "role" to registry.roleName())
        publish = null; publishedInfo = null
    }

    /**
     * Passive subscribe on the same epoch-derived service name, with the same TTL, terminate and
     * instant-mode rules as publish.
     */
    private fun subscribeConfig(sessionEpoch: Long) = SubscribeConfig.Builder()
        .setServiceName(WifiEpochPlan.serviceName(sessionEpoch))
        .setSubscribeType(SubscribeConfig.SUBSCRIBE_TYPE_PASSIVE).setTtlSec(0)
        .setTerminateNotificationEnabled(true)
        .apply { if (icm() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) setInstantCommunicationModeEnabled(true, 1) }
        .build()

    private fun startSubscribe(session: WifiAwareSession) {
        val gen = ++subGen
        // Records subscribeEpoch and sets the starting flag before the request; a request that
        // throws goes to platformError.
        val sessionEpoch = epoch
        subscribeStarting = true
        subscribeEpoch = sessionEpoch
        try {
            session.subscribe(
                subscribeConfig(sessionEpoch),
                SubscribeCallback(gen, planeGen, sessionEpoch),
                handler,
            )
        } catch (e: RuntimeException) {
            platformError("subscribe")
        }
    }

    /**
     * Follows stopPublish, except a subscribe with live links is left fully running.
     */
    private fun stopSubscribe(why: String, logIt: Boolean = true) {
        val session = subscribe
        if (session == null) {
            subGen++; subscribeStarting = false
            return
        }
        if (why !in FORCED_STOPS && nativeLink.liveLinks() > 0) {
            // Keep the subscribe while live native links still use it.
            return
        }
        subGen++; subscribeStarting = false; subscribeCallback = null
        runCatching { session.close() }
        if (logIt) log("subscribe", "stopped_$why")
        // While a subscribe is held, subGen equals its start generation, so after the increment
        // subGen - 1 selects exactly its sightings.
        forgetSession(subGen - 1)
        subscribe = null
    }

    /**
     * Removes the sightings stamped with that subscribe generation and clears every per-handle map
     * whatever its generation.
     */
    private fun forgetSession(gen: Long) {
        latestByKey.entries.removeIf { it.value.sessionGeneration == gen }
        handleKeys.clear(); handlesByKey.clear(); copiedKeys.clear()
        matchCounts.clear(); seenThisGeneration.clear()
    }

    /**
     * Cancel-then-post keeps a single refresh pending.
     */
    private fun armSubscribeRefresh() {
        WifiRadio.scheduler.cancel(TAG_SUB_REFRESH)
        WifiRadio.scheduler.postDelayed(TAG_SUB_REFRESH, 60_000L) { refreshSubscribe() }
    }

    // Restarts an idle subscribe; while dials or native links are active it only re-arms.
    private fun refreshSubscribe() {
        // Returns without re-arming when terminated, blocked or no subscribe is wanted, which ends
        // the refresh cycle until reconcile arms it again.
        if (terminated || decision.block != null || !(decision.subscribe || dialsInFlight > 0))
            return
        if (dialsInFlight > 0 || nativeLink.liveLinks() > 0) {
            armSubscribeRefresh(); return
        }
        // With no attached session there is no refresh and no re-arm.
        val aware = awareSession ?: return
        log("subscribe", "refresh")
        // refresh is not a forced reason, but live links were ruled out above, so stopSubscribe
        // closes the session.
        val old = subGen
        stopSubscribe("refresh", logIt = false)
        forgetSession(old)
        startSubscribe(aware)
        armSubscribeRefresh()
    }

    /**
     * Callbacks of the sessions now held; stopAll moves them to the new plane generation so
     * retained sessions stay live through it.
     */
    private var publishCallback: PublishCallback? = null
    private var subscribeCallback: SubscribeCallback? = null

    /**
     * pg and ep are fixed at start; plg can change so stopAll can carry a retained session into
     * the new plane.
     */
    private inner class PublishCallback(
        private val pg: Long,
        var plg: Long,
        private val ep: Long,
    ) : DiscoverySessionCallback() {
        /**
         * Stale once a stop bumped pubGen, or a stopAll bumped planeGen without adopting this
         * callback.
         */
        private val stale get() = pg != pubGen || plg != planeGen
        override fun onPublishStarted(session: PublishDiscoverySession) {
            // A session that starts after being stopped is closed at once, so no unowned session
            // stays open.
            if (stale) { runCatching { session.close() }; return }
            publish = session; publishCallback = this; publishStarting = false
            log("publish", "started", "role" to registry.roleName())
        }
        override fun onSessionConfigUpdated() {
            if (stale) return
            publishStarting = false
            log("publish", "updated", "role" to registry.roleName())
        }
        /**
         * A failed update stops the publish and retries reconcile in 1 s.
         */
        override fun onSessionConfigFailed() {
            if (stale) return
            publishStarting = false
            log("publish", "platform_error", "role" to registry.roleName()); stopPublish("update_failed")
            scheduleReconcile()
        }
        override fun onSessionTerminated() {
            // The session is already gone; only clear the local state.
            if (stale) return
            publish = null; publishCallback = null; publishedInfo = null; publishStarting = false
            scheduleReconcile()
        }
        /**
         * Messages reach the native link only while publish is set, tagged with this session's
         * epoch and generation.
         */
        override fun onMessageReceived(peerHandle: PeerHandle, message: ByteArray) {
            if (stale) return
            val s = publish ?: return
            nativeLink.onKnock(s, peerHandle, message, ep, pg)
        }
        override fun onMessageSendSucceeded(messageId: Int) {
            if (stale) return
            nativeLink.onSendResult(messageId, true)
        }
        override fun onMessageSendFailed(messageId: Int) {
            if (stale) return
            nativeLink.onSendResult(messageId, false)
        }
    }

    private inner class SubscribeCallback(
        private val sg: Long,
        var plg: Long,
        private val ep: Long,
    ) : DiscoverySessionCallback() {
        private val stale get() = sg != subGen || plg != planeGen
        /**
         * As with publish, a subscribe that starts after being stopped is closed at once.
         */
        override fun onSubscribeStarted(session: SubscribeDiscoverySession) {
            if (stale) { runCatching { session.close() }; return }
            subscribe = session; subscribeCallback = this; subscribeStarting = false
            log("subscribe", "started")
        }
        override fun onServiceDiscovered(peerHandle: PeerHandle, serviceSpecificInfo: ByteArray?, matchFilter: List<ByteArray>?) {
            if (stale) return
            // Service info must decode first as an mwd1 frame and then as an announcement;
            // failures are counted and dropped. Only announcements with routeCost 0 are used.
            val mwd = serviceSpecificInfo
                ?.let { bytes -> runCatching { WifiWire.decodeMwd1(bytes).announcement }.getOrNull() }
            if (mwd == null) {
                count("undecodable"); return
            }
            val announcement = runCatching {
                DiscoveryAnnouncementCodec.decode(
                    mwd,
                    RotatingDiscoveryFeature.enabled,
                    NamingFeatures.visibleByNameOn(),
                )
            }.getOrNull()
            if (announcement == null) {
                count("undecodable"); return
            }
            if (announcement.routeCost != 0) return

            // A key reported by two different handles counts as copied: handle A then handle B for
            // key K gives handles {A, B}, so K joins copiedKeys, its sighting is removed, the sink
            // is told, and later discoveries of K are ignored until session state is cleared.
            val key = WifiSighting.keyOf(announcement)
            if (key in copiedKeys) return
            val copies = (matchCounts[key] ?: 0) + 1
            matchCounts[key] = copies
            if (BuildConfig.DEBUG) log("match", null, "node" to key, "n" to copies)
            handleKeys[peerHandle] = key
            val handles = handlesByKey.getOrPut(key) { hashSetOf() }
            handles += peerHandle
            if (handles.size > 1) {
                copiedKeys += key
                val displaced = latestByKey.remove(key) != null
                if (displaced) sink.onLost(key)
                if (BuildConfig.DEBUG) log("lost", "copied_id", "node" to key)
                else log("lost", "copied_id")
                return
            }

            // Each discovery replaces the newest sighting and notifies the sink; only the first
            // one for a key is logged as seen.
            val first = seenThisGeneration.add(key)
            val sighting = WifiSighting(key, announcement, peerHandle, sg, ep, SystemClock.elapsedRealtime())
            latestByKey[key] = sighting
            sink.onSighting(sighting)
            if (first) {
                if (BuildConfig.DEBUG) log("seen", null, "node" to key, "kind" to kindOf(announcement))
                else log("seen", null, "kind" to kindOf(announcement))
            }
        }

        override fun onServiceLost(peerHandle: PeerHandle, reason: Int) {
            if (stale) return
            // Handles not in the map, including ones already cleared by a stop, are ignored.
            val key = handleKeys.remove(peerHandle) ?: return
            handlesByKey[key]?.remove(peerHandle)
            // Drop the sighting right away so the lost handle is no longer offered.
            latestByKey.remove(key)
            sink.onLost(key)
            // Reason 1 is the platform's peer-not-visible code; any other reason is logged as
            // service_lost.
            val cause = if (reason == 1) "peer_not_visible" else "service_lost"
            if (BuildConfig.DEBUG) log("lost", cause, "node" to key) else log("lost", cause)
        }
        override fun onMessageReceived(peerHandle: PeerHandle, message: ByteArray) {
            if (stale) return
            // Replies go to the native link tagged with this subscribe generation.
            nativeLink.onAnswer(peerHandle, message, sg)
        }
        override fun onMessageSendSucceeded(messageId: Int) {
            if (stale) return
            nativeLink.onSendResult(messageId, true)
        }
        override fun onMessageSendFailed(messageId: Int) {
            if (stale) return
            nativeLink.onSendResult(messageId, false)
        }
        override fun onSessionTerminated() {
            if (stale) return
            // The platform ended the session, so every tracked key is reported lost before local
            // state is cleared; the reconcile in 1 s may start a new subscribe.
            for (key in handleKeys.values) { latestByKey.remove(key); sink.onLost(key) }
            handleKeys.clear(); handlesByKey.clear(); copiedKeys.clear(); matchCounts.clear()
            seenThisGeneration.clear(); subscribe = null; subscribeCallback = null; subscribeStarting = false
            scheduleReconcile()
        }
    }

    /**
     * Takes a snapshot of the open link generations, then after 3 s logs for each one whether it
     * is still open; a new call replaces a pending check.
     */
    private fun schedulePathCheck() {
        val links = nativeLink.openLinkGens()
        if (links.isEmpty()) return
        WifiRadio.scheduler.cancel(TAG_PATH_CHECK)
        WifiRadio.scheduler.postDelayed(TAG_PATH_CHECK, 3_000) {
            val survivors = nativeLink.openLinkGens()
            links.forEach { gen ->
                val live = gen in survivors
                log(
                    "native_path",
                    if (live) "survived_session_close" else "died_with_session_close",
                )
            }
        }
    }

    private fun stopAll(why: String, tellSink: Boolean) {
        // Bumps planeGen first so callbacks of sessions that are not retained become stale, and
        // clears both starting flags.
        planeGen++; publishStarting = false; subscribeStarting = false
        WifiRadio.scheduler.cancel(TAG_SUB_REFRESH)
        val forced = why in FORCED_STOPS
        val knownLinks = nativeLink.liveLinks()
        if (publish != null) {
            // With live links and a non-forced reason, the publish is muted and its callback moved
            // to the new plane; otherwise the publish is closed.
            if (!forced && knownLinks > 0) { mutePublish(); publishCallback?.plg = planeGen }
            else closePublish(why)
        }
        if (subscribe != null) {
            // The subscribe follows the same rule but is kept as it is rather than muted.
            if (!forced && knownLinks != 0) subscribeCallback?.plg = planeGen
            else closeSubscribe(why)
        }
        // Per-session state survives only while a retained subscribe is still running.
        if (subscribe == null || tellSink) {
            latestByKey.clear(); handleKeys.clear(); handlesByKey.clear(); copiedKeys.clear()
            matchCounts.clear(); seenThisGeneration.clear()
        }
        // The hold is kept on a non-forced stop with live links, so retained sessions keep their
        // attach.
        if (forced || knownLinks == 0) releaseHold()
        // The tracker hears that sessions are closed only when neither one is held.
        if (publish == null && subscribe == null) epochs.onSessionsClosed()
        if (tellSink) sink.onLost(null)
        // A forced stop over live links schedules a check on whether those links outlived the
        // session close.
        if (forced && knownLinks > 0) {
            schedulePathCheck()
        }
    }

    private fun closePublish(why: String) {
        val session = publish ?: return
        runCatching { session.close() }
        log("publish", "stopped_$why", "role" to registry.roleName())
        publish = null; publishCallback = null; publishedInfo = null
    }

    private fun closeSubscribe(why: String) {
        val session = subscribe ?: return
        runCatching { session.close() }
        log("subscribe", "stopped_$why")
        subscribe = null; subscribeCallback = null
    }

    /**
     * Also clears awareSession, so the next reconcile attaches again; publishedKey survives while
     * radio links are active, which keeps rekey detection working.
     */
    private fun releaseHold() {
        hold?.let(WifiRadio::releaseAware)
        hold = null; awareSession = null
        if (WifiRadio.activeCount() == 0) publishedKey = null
    }

    /**
     * Clears the starting flag of the failing role so reconcile can try again in 1 s.
     */
    private fun platformError(event: String) {
        if (event == "publish") { publishStarting = false; log(event, "platform_error", "role" to registry.roleName()) }
        else { subscribeStarting = false; log(event, "platform_error") }
        scheduleReconcile()
    }

    /**
     * Cancel-then-post merges bursts of failures into one reconcile 1 s after the last one.
     */
    private fun scheduleReconcile() {
        WifiRadio.scheduler.cancel(TAG_RECONCILE)
        WifiRadio.scheduler.postDelayed(TAG_RECONCILE, 1_000L) { reconcile("retry") }
    }

    private fun icm() = eligibility().awareIcm

    /**
     * Stream offer is checked before private call; anything else counts as viewer.
     */
    private fun kindOf(announcement: DiscoveryAnnouncement) = when {
        announcement.isStreamOffer() -> "stream"
        announcement.isPrivateCallOffer() -> "call"
        else -> "viewer"
    }

    private fun count(reason: String) { undecodable[reason] = (undecodable[reason] ?: 0) + 1 }

    /**
     * Every event carries the running epoch; the reason field is added only when one is given.
     */
    private fun log(event: String, reason: String? = null, vararg extra: Pair<String, Any>) {
        val fields = ArrayList<Pair<String, Any>>(extra.size + 3)
        fields += "epoch" to epoch
        if (reason != null) fields += "reason" to reason
        fields.addAll(extra)
        WifiLog.emit(WifiLog.discovery(event, *fields.toTypedArray()))
    }
}
