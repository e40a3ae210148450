/*
 * Runs one hop's Wi-Fi upgrade: it trades capability records with the peer, picks a bearer and a
 * host or guest role, starts one WifiAttempt at a time, and then watches the handed-over carrier's
 * throughput, falling back to Bluetooth when it stays poor. Every public entry point goes through
 * run, which executes the block under the agent's lock on the Wi-Fi scheduler thread and turns any
 * exception into a single shutdown of Wi-Fi for the hop. Order matters: Host, Decline, Pick, Armed
 * and Creds records are refused until caps have gone both ways. Then planRoles schedules
 * hostCheck, a successful attempt arms the monitor, and a lost carrier leads back to hostCheck.
 * closed ends the agent for good, while switchedOff only stops Wi-Fi work.
 */
package com.example.bluetoothtest

import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicLong

/** The hop key when the link peer is a relay, otherwise the endpoint key. */
fun wifiKeyFor(linkPeerIsRelay: Boolean, endpointKey: ByteArray?, hopKey: ByteArray?): ByteArray? =
    if (linkPeerIsRelay) hopKey else endpointKey

/** The link peer counts as a relay unless both peers are known and equal. */
fun linkPeerIsRelay(linkPeer: NodeId?, endpointPeer: NodeId?): Boolean =
    linkPeer == null || endpointPeer == null || linkPeer != endpointPeer

/** Kilobits per second for [bytes] over [windowMs]; a window under 1 ms counts as 1 ms. */
fun kbpsFor(bytes: Long, windowMs: Long): Long = 8L * bytes / maxOf(1L, windowMs)

/**
 * When the carrier switch is off at construction, the agent is inert: it registers no release
 * listener, starts no caps poll, runs blocks inline under the lock and declines every Host record.
 */
internal class WifiHopAgent(
    private val ports: WifiHopPorts,
    private val env: WifiEnv,
    private val planner: WifiHopPlanner = WifiHopPlanner(env.scheduler::nowMs),
    private val inert: Boolean = !env.facts().switches.carrier,
) {
    // Used only when the handed carrier's bearer is Aware; it is reset on every new handover, gap
    // or fallback.
    private val goodputGuard = WifiGoodputGuard()
    // Unique per agent in the process because nextAgentId is shared; it keys this hop's
    // authenticated want and band-2.4 marks in the ledger.
    private val hopOwner = "hop-${nextAgentId.incrementAndGet()}"

    // Fixed at construction and stamped on every upgrade log line.
    private val level = if (inert || !env.facts().switches.widerReach) "private" else "wider"

    // Set once local caps have gone out, or once onCapsExchanged supplied both sides; it blocks a
    // second send and gates every non-caps record.
    private var capsSent = false
    private var capsPollStartedMs = 0L
    private var localCaps: Bwf.Caps? = null
    private var peerCaps: Bwf.Caps? = null
    // These three are volatile because peerView reads them without taking the lock.
    @Volatile private var peerBearers: Int? = null
    @Volatile private var peerDeclineWire: Int? = null
    @Volatile private var stoppedBecause: String? = null
    // The chosen bearer and role; null before planning or when no workable pair exists.
    private var tuple: RoleTuple? = null
    private var forcedCarrierLogged = false
    private var spoofCapLogged = false
    // Set only by endHop; every entry point and timer body checks it, so the agent does nothing
    // after the call ends or a wipe.
    private var closed = false
    // Set by a switch-off or a hop-level violation; it stops host checks and monitoring, but
    // records still reach handleRecord, and Host records are then declined.
    private var switchedOff = false
    private var callEndedLogged = false
    // Makes the error shutdown happen once, even if cleanup itself throws again.
    private var internalErrorHandled = false

    private var current: WifiAttempt? = null
    // Copies of every ticket used in this hop, as host or guest; they let reused tickets be
    // refused and are zeroed when the hop ends.
    private val servedTickets = ArrayList<ByteArray>()
    @Volatile private var handed: HandedCarrier? = null
    // Data path reservations made by this agent; the release listener ignores releases of these,
    // so only other owners' releases trigger replanning.
    private val ownNdpOwners = HashSet<String>()

    private var localVideo = false
    private var remoteVideo = false
    // Time video first became active, or -1 when there is none; hosting waits until it has been
    // stable for VIDEO_STABLE_MS.
    private var videoSinceMs = -1L
    private var screenOffLogged = false

    private var lastSampleMs = 0L
    private var lastBytes = 0L
    private var slowSeconds = 0
    private var lowSeconds = 0
    private var band24Marked = false
    private var band24BtMediaLogged = false
    // Read from facts the first time the guard asks for a fallback on a carrier, then cached; it
    // is cleared to null on each new successful handover.
    private var goodputGuardActs: Boolean? = null
    // Key of the last sta_band line, so repeated identical checks log once.
    private var lastStaBandLog: String? = null

    // Maps a timer name to the token passed to the scheduler; cancelTimer removes the entry and
    // cancels that token.
    private val timers = HashMap<String, Any>()

    // Another owner freeing a data path can make room for hosting, so, when idle, the planner is
    // told and a host check is scheduled; the work is posted and runs under the lock.
    private val releaseListener: (String) -> Unit = { owner ->
        if (!inert) env.scheduler.post {
            synchronized(this) {
                contained {
                    if (closed) return@contained
                    if (ownNdpOwners.remove(owner)) return@contained
                    if (current == null) {
                        planner.onDataPathReleased()
                        scheduleHostCheck()
                    }
                }
            }
        }
    }

    // Inert agents never register the listener, which is why endHop removes it only when not
    // inert.
    init {
        if (!inert) {
            env.ledger.addNdpReleaseListener(releaseListener)
            armCapsPoll()
        }
    }

    // Safe to call from any thread because it reads only the volatile fields.
    fun peerView(): WifiPeerView = WifiPeerView(peerBearers, peerDeclineWire, stoppedBecause)

    // Both events may satisfy a precondition of the caps exchange, so each simply retries it.
    fun onCallActive() = run { tryExchangeCaps() }

    fun onRevealProgress() = run { tryExchangeCaps() }

    // A null argument leaves that side unchanged; videoSinceMs is set only on the change from no
    // video to some video, so going from local to remote video keeps the original start time.
    fun onVideo(local: Boolean? = null, remote: Boolean? = null) = run {
        val now = env.scheduler.nowMs()
        val before = localVideo || remoteVideo
        if (local != null) localVideo = local
        if (remote != null) remoteVideo = remote
        val after = localVideo || remoteVideo
        if (after && !before) videoSinceMs = now
        if (!after) {
            videoSinceMs = -1L
            cancelTimer("video")
        }
        scheduleHostCheck()
    }

    fun onRecord(carrierId: Int, payload: ByteArray) = run { handleRecord(carrierId, payload) }

    // Caps exchanged by another path; ignored when the agent is closed or caps were already sent,
    // otherwise it plans roles just like a send-and-receive would.
    fun onCapsExchanged(local: Bwf.Caps, peer: Bwf.Caps) = run {
        if (closed || capsSent) return@run
        localCaps = local
        peerCaps = peer
        peerBearers = peer.bearers
        capsSent = true
        cancelTimer("capsPoll")
        logCaps("sent", local, level)
        logCaps("recv", peer, level)
        maybeLogForcedBluetooth()
        planRoles()
    }

    // Forwarded only to a running attempt; with none it is a no-op.
    fun onRenewalStarting() = run { current?.command(Cmd.RENEWAL) }

    // Zeroes the handed ticket, clears the 2.4 GHz mark and stops monitoring, then asks the ledger
    // for Wi-Fi again unless the planner has ruled hosting out for good.
    fun onCarrierLost() = run {
        if (closed) return@run
        handed?.let { it.ticket.fill(0) }
        handed = null
        clearBand24Mark()
        cancelTimer("monitor")
        planner.onCarrierLost()
        if (planner.canStart(ports.fallbackCount()) !is WifiHopPlanner.Verdict.Never) {
            env.ledger.setAuthenticatedWant(hopOwner, true)
        }
        scheduleHostCheck()
    }

    // Idempotent: the first call makes the planner refuse, cancels timers, stops any attempt,
    // tells the ports and drops the want.
    fun onSwitchOff() = run {
        if (closed || switchedOff) return@run
        switchedOff = true
        planner.neverBecause("switch_off")
        cancelAllTimers()
        current?.command(Cmd.SWITCH_OFF)
        ports.carrierSwitchOff()
        env.ledger.setAuthenticatedWant(hopOwner, false)
        log("switch_off")
    }

    fun onCallEnded() = run { endHop(wipe = false) }

    fun onWipe() = run { endHop(wipe = true) }

    // Logs the planner verdict, with next as the Wait deadline (0 otherwise) and never as the
    // Never reason (empty otherwise).
    fun logStatus() = run {
        val verdict = planner.canStart(ports.fallbackCount())
        val next = (verdict as? WifiHopPlanner.Verdict.Wait)?.untilMs ?: 0L
        val never = (verdict as? WifiHopPlanner.Verdict.Never)?.why.orEmpty()
        val tup = tuple?.let { "${it.bearer.name.lowercase()}/${if (it.localIsHost) "host" else "guest"}" }
        log("status",
            "capsSent" to capsSent,
            "peerCaps" to (peerCaps != null),
            "tuple" to tup,
            "attempt" to (current?.generation ?: 0L),
            "failed" to planner.failedAttempts,
            "noPenalty" to planner.noPenaltyEnds,
            "spoofed" to planner.spoofedAttempts,
            "next" to next,
            "never" to never,
            "handed" to (handed?.id ?: -1),
            "slowSeconds" to slowSeconds,
            "lowSeconds" to lowSeconds)
    }

    // Retries the caps exchange every CAPS_POLL_MS until caps are sent or the agent is closed, and
    // stops once more than CAPS_POLL_BUDGET_MS has passed since the first arm; 0 in
    // capsPollStartedMs means the poll has not started.
    private fun armCapsPoll() {
        if (inert || closed || capsSent) return
        if (capsPollStartedMs == 0L) capsPollStartedMs = env.scheduler.nowMs()
        if (env.scheduler.nowMs() - capsPollStartedMs > WifiAttemptLimits.CAPS_POLL_BUDGET_MS) return
        cancelTimer("capsPoll")
        postTimer("capsPoll", WifiAttemptLimits.CAPS_POLL_MS) {
            tryExchangeCaps()
            armCapsPoll()
        }
    }

    // Only CALL hops exchange caps, and only after opt-in, an active call and finished reveals.
    // The link initiator waits for the peer's caps first, so the other side always sends first.
    private fun tryExchangeCaps() {
        if (closed || capsSent || ports.hopKind != WifiHopKind.CALL) return
        if (!ports.optedIn()) {
            log("caps", "skipped" to "not_opted_in")
            cancelTimer("capsPoll")
            return
        }
        if (!ports.callActive() || !ports.revealsDone()) return
        val initiator = ports.isLinkInitiator()
        if (initiator && peerCaps == null) return
        val caps = buildLocalCaps()
        localCaps = caps
        // Set before sending and cleared if the send fails, so the next poll or event retries.
        capsSent = true
        if (!ports.sendRecord(caps)) {
            capsSent = false
            return
        }
        cancelTimer("capsPoll")
        logCaps("sent", caps, level)
        maybeLogForcedBluetooth()
        planRoles()
    }

    private fun buildLocalCaps(): Bwf.Caps {
        // The copy is only tested for presence and zeroed at once; the caps carry no key material.
        val uw = ports.uwCopy()
        val hasUw = uw != null
        uw?.fill(0)
        return WifiLocalCaps.build(env, hasUw) { ports.otherBluetoothMedia() }
    }

    private fun logCaps(dir: String, caps: Bwf.Caps, level: String) {
        // Formatted as two hex digits, e.g. bearers 5 logs as 0x05.
        val bearers = "0x%02x".format(caps.bearers)
        WifiLog.caps("dir" to dir, "bearers" to bearers, "freeHost" to caps.freeHost, "freeGuest" to caps.freeGuest)
            .let(env::log)
        log("caps", "dir" to dir, "bearers" to bearers, "tuple" to tuple?.bearer?.name?.lowercase())
    }

    private fun maybeLogForcedBluetooth() {
        if (forcedCarrierLogged) return
        if (DebugTunables.wifiForceCarrier != "bluetooth") return
        forcedCarrierLogged = true
        WifiLog.carrier(ports.hopKind.log, "bluetooth", "bluetooth", "forced").let(env::log)
    }

    // Needs both caps. A Direct pairing where this side would join as guest also needs
    // DirectPolicy.mayJoin on the peer's caps. With no tuple, or a bearer this device cannot use,
    // the planner is told never to start.
    private fun planRoles() {
        val mine = localCaps ?: return
        val theirs = peerCaps ?: return
        var chosen = WifiRoles.choose(mine, theirs, ports.isLinkInitiator())
        if (chosen?.bearer == WifiBearer.DIRECT && !chosen.localIsHost) {
            if (!DirectPolicy.mayJoin(theirs)) chosen = null
        }
        tuple = chosen
        log("caps", "tuple" to chosen?.bearer?.name?.lowercase(), "host" to chosen?.localIsHost)
        if (chosen == null || !env.supportsBearer(chosen.bearer)) {
            planner.neverBecause("no_tuple")
            stoppedBecause = "no_tuple"
            val force = DebugTunables.wifiForceCarrier
            if (force == "aware" || force == "direct")
                WifiLog.carrier(ports.hopKind.log, force, "bluetooth", "no_tuple").let(env::log)
            return
        }
        // Wanting Wi-Fi in the ledger comes before the first host check.
        env.ledger.setAuthenticatedWant(hopOwner, true)
        scheduleHostCheck()
    }

    // With no video the delay is RECHECK_MS; otherwise it is the rest of the stable period, e.g.
    // video since 1000 ms, now 3000 ms and a stable time of 5000 ms gives a delay of 3000 ms.
    private fun scheduleHostCheck() {
        if (inert || closed || switchedOff) return
        val now = env.scheduler.nowMs()
        val delay = when {
            !localVideo && !remoteVideo -> WifiAttemptLimits.RECHECK_MS
            videoSinceMs < 0L -> WifiAttemptLimits.VIDEO_STABLE_MS
            else -> maxOf(0L, (videoSinceMs + WifiAttemptLimits.VIDEO_STABLE_MS) - now)
        }
        cancelTimer("recheck")
        postTimer("recheck", delay) { hostCheck() }
    }

    // Only the host starts attempts. Several gates return without rescheduling (guest role,
    // attempt running, Wi-Fi carrier present, other bearer forced, no video); in those cases a
    // later event such as onVideo, onAttemptEnded, onCarrierLost or a data path release schedules
    // the next check.
    private fun hostCheck() {
        if (closed || switchedOff) return
        if (!ports.callActive()) { logCallEnded(); return }
        val t = tuple ?: return
        if (!t.localIsHost) return
        if (current != null) return
        if (ports.hasWifiCarrier()) return
        val force = DebugTunables.wifiForceCarrier
        val forceKind = if (t.bearer == WifiBearer.AWARE) "aware" else "direct"
        // An empty setting forces nothing; any other value, including bluetooth, blocks hosting
        // unless it names this tuple's bearer.
        if (force.isNotEmpty() && force != forceKind) return
        if (!localVideo && !remoteVideo) return
        val now = env.scheduler.nowMs()
        if (videoSinceMs < 0L || now - videoSinceMs < WifiAttemptLimits.VIDEO_STABLE_MS) { scheduleHostCheck(); return }
        if (ports.renewalRunning()) { postTimer("recheck", WifiAttemptLimits.RECHECK_MS) { hostCheck() }; return }
        if (!env.screenOn()) {
            if (!screenOffLogged) { screenOffLogged = true; log("host_wait", "reason" to "screen_off") }
            postTimer("recheck", WifiAttemptLimits.RECHECK_MS) { hostCheck() }
            return
        }
        // Never is final for this hop and drops the want; Wait rechecks at the planner's deadline;
        // Go continues.
        when (val verdict = planner.canStart(ports.fallbackCount())) {
            is WifiHopPlanner.Verdict.Never -> {
                logHostSkip(verdict.why); stoppedBecause = verdict.why
                env.ledger.setAuthenticatedWant(hopOwner, false)
                maybeLogSpoofCap(verdict.why)
                return
            }
            is WifiHopPlanner.Verdict.Wait -> {
                postTimer("recheck", maxOf(0L, verdict.untilMs - env.scheduler.nowMs())) { hostCheck() }
                return
            }
            WifiHopPlanner.Verdict.Go -> {}
        }

        val facts = hopFacts()
        val decision = env.decide(facts)
        if (t.bearer == WifiBearer.AWARE) logStaBand(facts, decision)
        // The host needs decision.aware for Aware or decision.directGo for Direct.
        val eligible = if (t.bearer == WifiBearer.AWARE) decision.aware else decision.directGo
        if (!eligible) {
            val why = decision.reason?.name ?: "bearer_not_eligible"
            logHostSkip(why)
            postTimer("recheck", WifiAttemptLimits.RECHECK_MS) { hostCheck() }
            return
        }

        val uw = ports.uwCopy()
        // Without the key copy, hosting gives up and drops the want with no recheck.
        if (uw == null) { logHostSkip("no_uw"); env.ledger.setAuthenticatedWant(hopOwner, false); return }
        // The counter is shared by all agents, so the owner names wifi-<generation> do not collide
        // in the ledger.
        val generation = nextGeneration.incrementAndGet()
        if (t.bearer == WifiBearer.AWARE) {
            // Capacity is reserved plus free minus untrusted, e.g. 1 reserved, 2 free and 1
            // untrusted gives 2; if the reservation fails, the key copy is zeroed and a recheck
            // follows.
            val capacity = WifiFactsReader.reserveCapacity(env.ledger, facts.freeNdp)
            if (!env.ledger.reserveNdp("wifi-$generation", capacity)) {
                uw.fill(0); logHostSkip("no_ndp"); postTimer("recheck", WifiAttemptLimits.RECHECK_MS) { hostCheck() }; return
            }
            ownNdpOwners += "wifi-$generation"
        }
        val ticket = drawTicket()
        // A copy is stored because the attempt keeps the ticket array itself.
        servedTickets += ticket.copyOf()
        val attempt = WifiAttempt(
            AttemptRole.HOST, generation, ticket, uw, decision, env, ports,
            icm = decision.awareIcm && peerCaps?.awareInstantMode == true,
            ndpOwner = if (t.bearer == WifiBearer.AWARE) "wifi-$generation" else null,
            bearer = t.bearer,
            onInternalError = { attemptInternalError(generation, it) },
            onEnded = ::onAttemptEnded,
        )
        // Set before start so an end or error reported during start finds it.
        current = attempt
        attempt.start()
    }

    // Draws a non-zero ticket that has never been served in this hop.
    private fun drawTicket(): ByteArray {
        // Loops until it draws 8 random bytes that are not all zero and do not match a served
        // ticket; the comparison uses MessageDigest.isEqual.
        while (true) {
            val ticket = ByteArray(8)
            env.random().nextBytes(ticket)
            if (ticket.any { it != 0.toByte() } && servedTickets.none { MessageDigest.isEqual(it, ticket) }) return ticket
        }
    }

    // Guest side of a Host record. Early refusals send code 1, busy states and role mismatches
    // send code 2, and eligibility refusals send the decision's reason code.
    private fun onHost(h: Bwf.Host) {
        if (inert) { decline(h.ticket, 1); return }
        if (!ports.callActive()) {
            logCallEnded()
            // A record that offers no host needs no decline once the call has ended.
            if (h.status == 1) decline(h.ticket, 1)
            return
        }
        val uw = ports.uwCopy()
        if (uw == null) { decline(h.ticket, 1); return }
        uw.fill(0)
        val t = tuple
        if (t == null || t.localIsHost) { decline(h.ticket, 2); return }
        // Status other than 1 means the peer has nothing to host; the planner records it as an end
        // without penalty.
        if (h.status != 1) { log("host_none"); planner.onAttemptEnded(Outcome(OutcomeKind.NO_PENALTY, "host_none")); return }
        if (h.bearer != t.bearer.wire || !env.supportsBearer(t.bearer)) { decline(h.ticket, 1); return }
        val valid = h.validMs
        // Validity must lie between 1 and 20000 ms inclusive.
        if (valid !in 1..20_000) { decline(h.ticket, 1); return }

        val ticket = h.ticket
        val curTicket = current?.ticket
        // An all-zero ticket, or one already served for an earlier attempt, is refused.
        if (ticket.all { it == 0.toByte() } || servedTickets.any {
                // A ticket equal to the running attempt's does not count as reused, so a repeated
                // Host for that attempt reaches the check below and is ignored without a decline.
                MessageDigest.isEqual(it, ticket) && (curTicket == null || !MessageDigest.isEqual(curTicket, ticket))
            }) { log("host_ticket_reused"); decline(h.ticket, 1); return }

        current?.let {
            if (MessageDigest.isEqual(it.ticket, ticket)) return
            decline(h.ticket, 2)
            return
        }

        if (closed || switchedOff) { decline(h.ticket, 1); return }
        if (ports.renewalRunning()) { decline(h.ticket, 2); return }
        if (ports.hasWifiCarrier()) { decline(h.ticket, 2); return }

        // The planner can still refuse the guest, e.g. for spoof_cap, with its own reason code.
        val verdict = planner.guestMayServe()
        if (verdict is WifiHopPlanner.GuestVerdict.Decline) {
            maybeLogSpoofCap(verdict.why); decline(h.ticket, verdict.reason); return
        }

        if (!env.screenOn()) { decline(h.ticket, 1); return }

        val facts = hopFacts()
        val decision = env.decide(facts)
        if (t.bearer == WifiBearer.AWARE) logStaBand(facts, decision)
        val eligible = if (t.bearer == WifiBearer.AWARE) decision.aware else decision.directClient
        if (!eligible) { decline(h.ticket, decision.reason?.wire ?: 1); return }

        // A fresh key copy is taken for the attempt because the first one was zeroed after the
        // presence check.
        val uw2 = ports.uwCopy()
        if (uw2 == null) { decline(h.ticket, 1); return }
        val generation = nextGeneration.incrementAndGet()
        if (t.bearer == WifiBearer.AWARE) {
            val capacity = WifiFactsReader.reserveCapacity(env.ledger, facts.freeNdp)
            if (!env.ledger.reserveNdp("wifi-$generation", capacity)) {
                uw2.fill(0); decline(h.ticket, 2); return
            }
            ownNdpOwners += "wifi-$generation"
        }
        // Told only after the data path reservation succeeded.
        planner.onGuestHostAccepted()
        servedTickets += ticket.copyOf()
        val attempt = WifiAttempt(
            AttemptRole.GUEST, generation, ticket, uw2, decision, env, ports,
            icm = decision.awareIcm && peerCaps?.awareInstantMode == true,
            ndpOwner = if (t.bearer == WifiBearer.AWARE) "wifi-$generation" else null,
            bearer = t.bearer, hostFreqMhz = h.freqMhz,
            onInternalError = { attemptInternalError(generation, it) },
            onEnded = ::onAttemptEnded,
        )
        current = attempt
        attempt.start()
    }

    private fun decline(ticket: ByteArray, code: Int) {
        // The send result is not checked; the decline is logged either way.
        ports.sendRecord(Bwf.Decline(ticket, code))
        log("decline", "dir" to "sent", "reason" to code)
    }

    // Called by the attempt. Success with a carrier starts monitoring from a fresh byte baseline
    // and drops the want; any other end schedules another host check.
    internal fun onAttemptEnded(outcome: Outcome, setupMs: Long?, handed: HandedCarrier?) {
        current = null
        planner.onAttemptEnded(outcome)
        if (outcome.kind == OutcomeKind.SUCCESS && handed != null) {
            this.handed = handed
            lastSampleMs = env.scheduler.nowMs()
            lastBytes = ports.carrierSample(handed.id)?.bytesWritten ?: 0L
            slowSeconds = 0; lowSeconds = 0
            goodputGuard.reset(); goodputGuardActs = null; band24BtMediaLogged = false
            // The ledger learns of a 2.4 GHz-only path, and clearBand24Mark undoes it when the
            // carrier is lost or the hop ends.
            if (handed.band24Alone) { band24Marked = true; env.ledger.setBand24Path(hopOwner, true) }
            env.ledger.setAuthenticatedWant(hopOwner, false)
            armMonitor()
        } else {
            scheduleHostCheck()
        }
    }

    // Every tick re-arms through here, so monitoring continues until closed, switched off or the
    // carrier is gone.
    private fun armMonitor() {
        if (closed || switchedOff) return
        cancelTimer("monitor")
        postTimer("monitor", WifiAttemptLimits.GOODPUT_POLL_MS) { monitorTick() }
    }

    // A missing sample means the carrier is gone. Ticks closer than GOODPUT_SAMPLE_MIN_MS are
    // skipped; a gap over GOODPUT_SAMPLE_MAX_MS restarts all counters from the current byte count
    // instead of judging a stretched interval.
    private fun monitorTick() {
        if (closed || switchedOff) return
        val h = handed ?: return
        val s = ports.carrierSample(h.id)
        if (s == null) { onCarrierLost(); return }

        if (h.band24Alone) {
            val btMedia = ports.otherBluetoothMedia()
            // Logged once per change to true, because the flag follows the current state.
            if (btMedia && !band24BtMediaLogged)
                log("band_24_with_bt_media", "chMhz" to h.channelMhz)
            band24BtMediaLogged = btMedia
        }

        val now = env.scheduler.nowMs()
        val dt = now - lastSampleMs
        if (dt < WifiAttemptLimits.GOODPUT_SAMPLE_MIN_MS) { armMonitor(); return }
        if (dt > WifiAttemptLimits.GOODPUT_SAMPLE_MAX_MS) {
            slowSeconds = 0; lowSeconds = 0; goodputGuard.reset(); lastSampleMs = now
            lastBytes = s.bytesWritten
            log("goodput", "gap" to true)
            armMonitor(); return
        }

        // Counts consecutive ticks in which this side sends and the oldest queued item is older
        // than QUEUE_SLOW_AGE_MS; any other tick resets the count.
        val slow = s.isSendCarrier && s.oldestQueuedAgeMs > WifiAttemptLimits.QUEUE_SLOW_AGE_MS
        slowSeconds = if (slow) slowSeconds + 1 else 0

        var low = false
        var budget: Int? = null
        // The Bluetooth budget check applies only while the band is unverified; with no budget
        // known the low count resets.
        if (!h.bandVerified) {
            budget = ports.bluetoothBudgetKbps()
            if (budget == null) lowSeconds = 0
            else {
                // Low means queued content but a rate under the budget times
                // GOODPUT_BUDGET_FACTOR, e.g. a budget of 2000 kbps and a factor of 2 make
                // anything under 4000 kbps low.
                low = s.isSendCarrier && s.queuedContent > 0 && kbpsFor(s.bytesWritten - lastBytes, dt) < budget * WifiAttemptLimits.GOODPUT_BUDGET_FACTOR.toLong()
                lowSeconds = if (low) lowSeconds + 1 else 0
            }
        }
        val kbps = kbpsFor(s.bytesWritten - lastBytes, dt)
        lastSampleMs = now
        lastBytes = s.bytesWritten
        log("goodput", "queueAgeMs" to s.oldestQueuedAgeMs, "slow" to slow, "slowSeconds" to slowSeconds,
            "kbps" to kbps, "btBudgetKbps" to budget, "low" to low, "seconds" to lowSeconds)

        // A slow queue takes precedence over low goodput when both thresholds are reached.
        val reason = when {
            slowSeconds >= WifiAttemptLimits.QUEUE_SLOW_SECONDS -> "queue_slow"
            lowSeconds >= WifiAttemptLimits.GOODPUT_LOW_SECONDS -> "goodput_low"
            else -> null
        }
        if (reason != null) {
            log("quality_fallback", "reason" to reason)
            env.log(WifiLog.carrier(ports.hopKind.log,
                if (tuple?.bearer == WifiBearer.DIRECT) "direct" else "aware", "bluetooth", reason))
            ports.qualityFallback()
            slowSeconds = 0; lowSeconds = 0; goodputGuard.reset()
            armMonitor(); return
        }
        // The window guard judges Aware carriers only, against the requested media rate; a missing
        // rate counts as 0, which resets the guard.
        if (h.bearer == WifiBearer.AWARE) {
            val requested = ports.requestedMediaKbps() ?: 0
            val offered = s.isSendCarrier && s.queuedContent > 0
            val windows = goodputGuard.completedWindows
            val action = goodputGuard.onSample(now, s.bytesWritten, offered, requested)
            // A window was judged only if the completed count moved, so this logs once per window.
            if (goodputGuard.completedWindows > windows) {
                log(
                    "goodput_window",
                    "kbps" to goodputGuard.lastWindowKbps,
                    "requestedKbps" to requested,
                    "offered" to goodputGuard.lastWindowOffered,
                    "verdict" to action.name.lowercase(),
                    "lowWindows" to goodputGuard.lowWindowCount,
                )
            }
            if (action == WifiGoodputGuard.Verdict.FALL_BACK) {
                val guardReason = "aware_goodput_low"
                // Read once per carrier and cached; when it is false the fallback is logged as
                // suppressed and the guard keeps counting.
                val acts = goodputGuardActs ?: env.facts().awareGoodputGuardActs.also {
                    goodputGuardActs = it
                }
                if (!acts) {
                    log("quality_fallback_suppressed", "reason" to guardReason)
                } else {
                    log("quality_fallback", "reason" to guardReason)
                    val beforeFallbacks = ports.fallbackCount()
                    ports.qualityFallback()
                    val afterSample = ports.carrierSample(h.id)
                    // The fallback counts as taken if the counter moved, the carrier vanished or stopped sending.
                    val honored = ports.fallbackCount() > beforeFallbacks ||
                        afterSample == null || (s.isSendCarrier && !afterSample.isSendCarrier)
                    if (honored) {
                        env.log(WifiLog.carrier(ports.hopKind.log, "aware", "bluetooth", guardReason))
                        planner.neverBecause(guardReason)
                    } else {
                        log("quality_fallback_noop", "reason" to guardReason)
                    }
                    goodputGuard.reset()
                    slowSeconds = 0
                    lowSeconds = 0
                }
            }
        }
        armMonitor()
    }

    // Unknown record kinds are logged and skipped, while other format errors are violations.
    // Records on a carrier other than 0 are violations of that carrier. Caps are accepted once,
    // and every other record needs caps both ways.
    private fun handleRecord(carrierId: Int, payload: ByteArray) {
        if (closed) return
        val r: Bwf = try {
            WifiWire.decodeBwf1(payload)
        } catch (e: WifiWireException) {
            if (e.error == WifiWireError.KIND) log("kind_ignored", "carrier" to carrierId)
            else violation(carrierId, "record_format")
            return
        }
        if (r is Bwf.Close) { log("close_ignored", "carrier" to carrierId); return }
        if (carrierId != 0) { violation(carrierId, "record_on_carrier"); return }
        if (r is Bwf.Caps) {
            if (peerCaps != null) { violation(0, "caps_repeat"); return }
            peerCaps = r; peerBearers = r.bearers
            logCaps("recv", r, level)
            maybeLogForcedBluetooth()
            // If ours already went out, planning can start; otherwise this is the initiator's cue
            // to send its own caps.
            if (capsSent) planRoles() else tryExchangeCaps()
            return
        }
        if (!capsSent || peerCaps == null) { violation(0, "record_before_caps"); return }

        when (r) {
            is Bwf.Host -> onHost(r)
            is Bwf.Decline -> {
                peerDeclineWire = r.reason
                val a = current
                // The attempt is told whether the ticket matches its own; with no attempt the
                // record is stale.
                if (a != null) a.onDecline(ticketEquals(r.ticket), r.reason) else log("decline_stale")
            }
            is Bwf.Pick -> {
                val a = current
                if (a != null) a.onPick(ticketEquals(r.ticket), r.challenge) else log("pick_stale")
            }
            is Bwf.Armed -> {
                current?.onArmed(ticketEquals(r.ticket))
            }
            is Bwf.Creds -> {
                // Creds belong to Direct, so on a device without Direct they are a violation.
                if (!env.supportsBearer(WifiBearer.DIRECT)) violation(0, "unexpected_kind_${r.kind}")
                else {
                    val a = current
                    if (a != null) a.onCreds(ticketEquals(r.ticket), r.port, r.ipv4)
                    else log("creds", "dir" to "recv", "stale" to true)
                }
            }
            else -> violation(0, "unexpected_kind_${r.kind}")
        }
    }

    // False when no attempt is running; the comparison uses MessageDigest.isEqual.
    private fun ticketEquals(t: ByteArray): Boolean =
        current?.ticket?.let { MessageDigest.isEqual(it, t) } == true

    // A fault on a data carrier is reported for that carrier only; a fault on carrier 0 ends Wi-Fi
    // for the whole hop.
    private fun violation(carrierId: Int, reason: String) {
        if (carrierId != 0) {
            ports.protocolViolation(carrierId, reason)
            return
        }
        endWifiForHop(reason)
    }

    // Like a switch-off but for a protocol fault or an internal error; it leaves closed false, so
    // the hop itself continues over Bluetooth.
    private fun endWifiForHop(reason: String, logViolation: Boolean = true) {
        if (closed) return
        if (logViolation) log("violation", "reason" to reason, "carrier" to 0)
        switchedOff = true
        planner.neverBecause("violation")
        cancelAllTimers()
        current?.command(Cmd.VIOLATION)
        ports.carrierSwitchOff()
        env.ledger.setAuthenticatedWant(hopOwner, false)
    }

    // Terminal: it commands the attempt to hang up or wipe, zeroes the handed and served tickets,
    // drops ledger marks and the want, and unregisters the listener.
    private fun endHop(wipe: Boolean) {
        if (closed) return
        closed = true
        cancelAllTimers()
        current?.command(if (wipe) Cmd.WIPE else Cmd.HANGUP)
        current = null
        handed?.let { it.ticket.fill(0) }
        handed = null
        clearBand24Mark()
        peerCaps = null
        ownNdpOwners.clear()
        env.ledger.setAuthenticatedWant(hopOwner, false)
        if (!inert) env.ledger.removeNdpReleaseListener(releaseListener)
        servedTickets.forEach { it.fill(0) }
        servedTickets.clear()
    }

    // The keys are copied first because cancelTimer removes entries from the map.
    private fun cancelAllTimers() { timers.keys.toList().forEach(::cancelTimer) }

    private fun maybeLogSpoofCap(why: String) {
        if (why == "spoof_cap" && !spoofCapLogged) { spoofCapLogged = true; log("spoof_cap") }
    }

    private fun logHostSkip(reason: String) { log("host_skip", "reason" to reason) }

    private fun logCallEnded() {
        if (callEndedLogged) return
        callEndedLogged = true
        logHostSkip("call_ended")
    }

    // With 2.4 GHz allowed alone, the facts must reflect the current Bluetooth media state.
    private fun hopFacts(): WifiFacts {
        val facts = env.facts()
        return if (facts.aware24GhzAlone) facts.copy(otherBluetoothMedia = ports.otherBluetoothMedia()) else facts
    }

    // Only station frequencies below 4900 MHz are logged, with the band outcome taken from the
    // decision and facts.
    private fun logStaBand(facts: WifiFacts, decision: WifiEligibility.Decision) {
        val sta = facts.staFrequencyMhz ?: return
        if (sta >= 4_900) return
        val band = when {
            decision.reason == WifiEligibility.DeclineReason.NOT_5GHZ -> "refused_not_5ghz"
            facts.debugAllow24Ghz -> "allowed_debug"
            facts.aware24GhzAlone && !facts.otherBluetoothMedia -> "2g4_alone"
            else -> "not_reached"
        }
        // Bluetooth media is only read when 2.4 GHz alone is allowed, hence "unread" otherwise.
        val btMedia = if (facts.aware24GhzAlone) facts.otherBluetoothMedia else "unread"
        val key = "$sta|${facts.aware24GhzAlone}|$btMedia|$band"
        if (key == lastStaBandLog) return
        lastStaBandLog = key
        log("sta_band",
            "staMhz" to sta, "alone24" to facts.aware24GhzAlone,
            "otherBtMedia" to btMedia, "band" to band)
    }

    private fun clearBand24Mark() {
        if (!band24Marked) return
        band24Marked = false
        env.ledger.setBand24Path(hopOwner, false)
    }

    // Inert agents run inline; others run directly when already on the Wi-Fi thread and are posted
    // to it otherwise. In all three cases the block runs under the lock and through contained.
    private fun run(block: () -> Unit) {
        if (inert) synchronized(this) { contained(block) }
        else if (env.scheduler.isWifiThread()) synchronized(this) { contained(block) }
        else env.scheduler.post { synchronized(this) { contained(block) } }
    }

    // Catches Exception only; an Error propagates.
    private fun contained(block: () -> Unit) {
        try {
            block()
        } catch (e: Exception) {
            internalError(e.javaClass.simpleName.ifEmpty { "Exception" })
        }
    }

    // Clears current only when the failing attempt is still current, so a late error from an older
    // attempt leaves a newer one in place; Wi-Fi for the hop still ends.
    private fun attemptInternalError(gen: Long, errorClass: String) = synchronized(this) {
        if (current?.generation == gen) current = null
        endWifiAfterError()
    }

    private fun internalError(errorClass: String) {
        // runCatching keeps a failing log call from blocking the shutdown.
        runCatching { log("internal_error", "error" to errorClass) }
        endWifiAfterError()
    }

    private fun endWifiAfterError() {
        if (internalErrorHandled) return
        internalErrorHandled = true
        runCatching { endWifiForHop("internal_error", logViolation = false) }
    }

    // Before a tuple exists, lines are labelled aware and host.
    private fun log(event: String, vararg f: Pair<String, Any?>) {
        val t = tuple
        env.log(WifiLog.upgrade(event, "hop" to ports.hopKind.log, "level" to level,
            "carrier" to if (t == null || t.bearer == WifiBearer.AWARE) "aware" else "direct",
            "role" to if (t == null || t.localIsHost) "host" else "guest", *f))
    }

    private fun postTimer(name: String, delayMs: Long, body: () -> Unit) {
        val token = timers.getOrPut(name) { Any() }
        // The body runs under the lock and is skipped once closed; the token is reused for the
        // same name until cancelTimer removes it.
        env.scheduler.postDelayed(token, delayMs) { synchronized(this) { contained { if (!closed) body() } } }
    }
    private fun cancelTimer(name: String) {
        timers.remove(name)?.let(env.scheduler::cancel)
    }

    companion object {
        /**
         * Shared by every agent in the process, so generations and owner names stay distinct
         * across hops.
         */
        val nextGeneration = AtomicLong(0)
        val nextAgentId = AtomicLong(0)
    }
}
