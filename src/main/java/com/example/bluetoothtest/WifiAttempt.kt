/*
 * Runs one Wi-Fi upgrade attempt by turning platform, bearer, bind-thread, timer and record
 * callbacks into AttemptEvent values, which pass through one serial queue into AttemptModel. The
 * effects that come back are carried out on the AWARE link or a BearerDriver, the record ports,
 * the scheduler's timers, or a per-socket bind thread whose result is posted back to the wifi
 * thread. An effect that dispatches again only queues its event, which is handled after the
 * current effects finish. The attempt owns the uw bytes, knock nonces, sockets and timers, and
 * cleans them up in release, which runs once and reports through onEnded. An internal exception
 * goes through abort instead.
 */
package com.example.bluetoothtest

import java.net.Socket

/**
 * Hop engine for one carrier generation: constructed at arming, `start()`-ed
 * once on the wifi event thread, fed callbacks through the typed entry points.
 * Everything that can mutate runs inside [dispatch] → model → effects on the
 * wifi event thread; bind-thread results are posted back to it.
 */
class WifiAttempt(
    val role: AttemptRole,
    val generation: Long,
    val ticket: ByteArray,
    /** Zeroed at release. */
    private val uw: ByteArray,
    private val decision: WifiEligibility.Decision,
    private val env: WifiEnv,
    private val ports: WifiHopPorts,
    private val icm: Boolean,
    /** NDP owner released in the ledger when the attempt ends without success; may be null. */
    private val ndpOwner: String?,
    private val bearer: WifiBearer = WifiBearer.AWARE,
    /** Host frequency known to the guest; values below 4900 are not used. */
    private val hostFreqMhz: Int = 0,
    private val onInternalError: (String) -> Unit = {},
    /**
     * Called once when the attempt ends, with the setup time and, on success,
     * the handed-off carrier.
     */
    private val onEnded: (Outcome, Long?, HandedCarrier?) -> Unit,
) : AwareLinkEvents, BearerEvents {

    /** Log level tag: "wider" when the decision accepts unverified bands. */
    private val level = if (decision.acceptsUnverifiedBand) "wider" else "private"
    /** Debug arm, read once at construction. */
    private val bandStrict = WifiDebugArms.bandStrict()

    // Receives each queued event and returns the effects that perform carries out, taking
    // env.random()'s nextBytes as its byte source.
    private val model = AttemptModel(
        role, generation, decision.acceptsUnverifiedBand,
        env.random()::nextBytes, bearer, bandStrict,
    )
    // Shared with the host bind thread. Its consumed flag lets startBind's catch tell failures
    // before the ticket from failures after it, and release wipes it.
    private val gate = TicketGate(ticket)
    // True only for the AWARE bearer when env.facts() reports derived ports. It is read once here,
    // so later fact changes do not alter the port choice.
    private val derivedPort = bearer == WifiBearer.AWARE && env.facts().derivedPort
    /** Publish-side port requested from the platform. */
    private val port = if (bearer != WifiBearer.AWARE || role != AttemptRole.HOST) {
        0
    } else if (derivedPort) {
        WifiKeys.port(uw, ticket)
    } else {
        AwarePorts.randomPort(env.random())
    }

    // Filled on the wifi thread by onSocketAccepted and onConnected. startBind reads an entry, and
    // CloseSocket removes and closes it.
    private val sockets = HashMap<Int, Pair<Socket, Long>>()   // ordinal → (socket, acceptedAtNs)
    // Holds the last AwarePeer seen per ordinal, refreshed on discovery and on every message.
    // Knock and challenge effects for an ordinal missing here are skipped.
    private val peers = HashMap<Int, AwarePeer>()
    // The queue and the running flag make dispatch non-reentrant: a nested call only appends to
    // the queue.
    private val queue = ArrayDeque<AttemptEvent>()
    private var running = false
    // Set once by abort, so a second failure during cleanup does nothing.
    private var aborted = false
    // Set by release. After it, dispatch drops events and late sockets or bind results are closed.
    private var ended = false
    // Holds a copy of the value sent in each knock, by ordinal. A guest checks an incoming
    // challenge against it, and release zeroes every entry.
    private val knockNonces = HashMap<Int, ByteArray>()
    // Set by start(). It measures ndp_up timing and the guest's setupMs.
    private var startedAtMs = 0L
    // Overwritten at each SendHost, so the host's setupMs counts from the most recent Host record.
    private var hostSentAtMs = 0L
    @Volatile
    private var bound: WifiBinding.Bound? = null
    private var handed: HandedCarrier? = null
    private var bandRule: AwareBand.Rule? = null
    private var pathInfo: AwareDataPathInfo? = null
    // Set by onHostReady. SendHost and the host's handOff read it.
    private var readyFreqMhz = 0
    // Set by onJoined. It stays null until then, or if the platform reported no frequency.
    private var joinedFreqMhz: Int? = null
    // Holds one tag object per timer kind, so cancel(kind) and release can cancel through the
    // scheduler by tag.
    private val timerTags = HashMap<TimerKind, Any>()
    // Exactly one of link and driver is non-null, chosen by bearer. Effects for the other carrier
    // type become no-ops through the ?. calls.
    private val link: AwareLink? = if (bearer == WifiBearer.AWARE) env.newLink(generation, this) else null
    private val driver: BearerDriver? = if (bearer == WifiBearer.AWARE) {
        null
    } else {
        env.newBearerDriver(bearer, generation, "wifi-$generation", this)
    }

    fun start() {
        // The check throws to the caller instead of aborting. Only after it is startedAtMs stamped
        // and Start queued.
        check(env.scheduler.isWifiThread()) { "WifiAttempt.start on the wrong thread" }
        startedAtMs = env.scheduler.nowMs()
        dispatch(Start(generation))
    }

    fun dispatch(event: AttemptEvent) {
        // If ended, the event is dropped. If a drain is already running, the event only waits in
        // the queue. Otherwise this call drains the queue in FIFO order, so each event's effects
        // all run before the next event is handled. An exception stops the drain. running is reset
        // before abort clears the rest of the queue.
        check(env.scheduler.isWifiThread()) { "WifiAttempt.dispatch on the wrong thread" }
        if (ended) return
        queue.addLast(event)
        if (running) return
        running = true
        var internal: Exception? = null
        try {
            while (queue.isNotEmpty()) {
                val next = queue.removeFirst()
                model.handle(next).forEach(::perform)
            }
        } catch (e: Exception) {
            internal = e
        } finally {
            running = false
        }
        if (internal != null) abort(internal)
    }

    /**
     * One guard around every event/callback entry: an internal bug aborts the
     * attempt instead of escaping to the caller.
     */
    private fun guarded(block: () -> Unit) {
        try {
            block()
        } catch (e: Exception) {
            abort(e)
        }
    }

    private fun abort(e: Exception) {
        // Runs at most once. Decline and the CANCELLED release are attempted only if release has
        // not already run. onInternalError always gets just the exception's simple class name,
        // never its message.
        if (aborted) return
        aborted = true
        queue.clear()
        // Every cleanup step is best-effort: this already runs while failing.
        val reason = e.javaClass.simpleName.ifEmpty { "Exception" }
        runCatching { log("internal_error", "error" to reason) }
        if (!ended) {
            runCatching { ports.sendRecord(Bwf.Decline(ticket, 1)) }
            runCatching { release(Outcome(OutcomeKind.CANCELLED, "internal_error")) }
        }
        runCatching { onInternalError(reason) }
    }

    // --- typed entry points ---------------------------------------------------
    fun onPick(ticketMatches: Boolean, challenge: ByteArray) =
        dispatch(PickIn(generation, ticketMatches, challenge))
    // Record entry points pass the caller's ticket comparison into the event rather than filtering
    // here. In onCreds the ipv4 array is copied, so later changes by the caller do not reach the
    // queued event.
    fun onArmed(ticketMatches: Boolean) = dispatch(ArmedIn(generation, ticketMatches))
    fun onDecline(ticketMatches: Boolean, reason: Int) = dispatch(DeclineIn(generation, ticketMatches, reason))
    fun onCreds(ticketMatches: Boolean, port: Int, ipv4: ByteArray) =
        dispatch(CredsIn(generation, ticketMatches, port, ipv4.copyOf()))

    // Commands use the same queue and are stamped with this generation.
    fun command(cmd: Cmd) = dispatch(Command(generation, cmd))

    // --- effect interpreter ---------------------------------------------------

    private fun perform(effect: AttemptEffect) {
        // Runs inside dispatch's drain. Any dispatch from here, such as SendFailed or
        // RequestFiled, is handled after the remaining effects of the current event.
        when (effect) {
            AcquireAttach -> link?.acquire()
            is StartSession -> {
                val l = link
                if (l != null) {
                    // Both roles compute the service name the same way, from uw and ticket.
                    val service = WifiKeys.serviceName(uw, ticket)
                    val lease = 25
                    // Instant communication is applied only when it is requested and the link
                    // reports support. The icm log records both values.
                    val icmArmed = icm && l.caps.instantCommunicationSupported
                    if (icm) {
                        log("icm",
                            "supported" to l.caps.instantCommunicationSupported,
                            "applied" to icmArmed)
                    }
                    if (effect.role == AttemptRole.HOST) {
                        l.publish(service, lease, icmArmed)
                    } else {
                        l.subscribe(service, lease, icmArmed)
                    }
                }
            }
            SendHost -> {
                // AWARE and other bearers differ only in the second field (1 or 2) and the last
                // field. For bearers, the last field is the ready frequency, or 0 when it is unset
                // or below 4900; for example, 2437 sends 0 and 5180 sends 5180.
                val record = if (bearer == WifiBearer.AWARE) {
                    Bwf.Host(
                        1, 1, ticket, 20000, 0,
                    )
                } else {
                    Bwf.Host(
                        1, 2, ticket, 20000,
                        readyFreqMhz.takeIf { it >= 4900 } ?: 0,
                    )
                }
                hostSentAtMs = env.scheduler.nowMs()
                // A false send becomes a SendFailed event, queued behind the current effects.
                if (!ports.sendRecord(record)) dispatch(SendFailed(generation, "host"))
            }
            is SendDecline -> {
                // Unlike the other records, the result of the Decline send is not checked.
                ports.sendRecord(Bwf.Decline(ticket, effect.reason))
                log("decline", "dir" to "sent", "reason" to effect.reason)
            }
            is SendPick -> {
                if (!ports.sendRecord(Bwf.Pick(ticket, effect.challenge))) {
                    dispatch(SendFailed(generation, "pick"))
                }
            }
            SendArmed -> {
                if (!ports.sendRecord(Bwf.Armed(ticket))) dispatch(SendFailed(generation, "armed"))
            }
            is SendKnock -> {
                val l = link
                val peer = peers[effect.ordinal]
                if (l != null && peer != null) {
                    // The nonce is stored before sending, so a challenge from this ordinal can be
                    // checked even when the send reports failure.
                    knockNonces[effect.ordinal] = effect.gN.copyOf()
                    val ok = l.sendMessage(peer, WifiKeys.knock(uw, ticket, effect.gN))
                    log("knock", "dir" to "sent", "valid" to true, "result" to (if (ok) "ok" else "fail"))
                }
            }
            is SendChallenge -> {
                val l = link
                val peer = peers[effect.ordinal]
                if (l != null && peer != null) {
                    val ok = l.sendMessage(
                        peer, WifiKeys.awareChallenge(uw, ticket, effect.gN, effect.c),
                    )
                    log("challenge", "dir" to "sent", "result" to (if (ok) "ok" else "fail"))
                }
            }
            is RequestPath -> {
                val l = link
                if (l != null) {
                    val peer = peers[effect.ordinal]
                    // Without a known peer, the model gets RequestFiled(false) at once. Without a
                    // link, nothing is dispatched.
                    if (peer == null) {
                        dispatch(RequestFiled(generation, false))
                    } else {
                        // A fresh pmk is derived for each request and zeroed in the finally block,
                        // even if the request throws.
                        val pmk = WifiKeys.pmk(uw, ticket)
                        // The pmk copy is zeroed here at the call site, never in the callee.
                        val requested = try {
                            // Only the responder passes this attempt's port. The port log records
                            // whether it was derived or random.
                            if (effect.responder) {
                                log("port", "source" to (if (derivedPort) "derived" else "random"))
                                l.requestResponder(peer, pmk, port, 12000)
                            } else {
                                l.requestInitiator(peer, pmk, 12000)
                            }
                        } finally {
                            pmk.fill(0)
                        }
                        // Carries the request call's boolean result. The data path state arrives
                        // later through the separate network callbacks.
                        dispatch(RequestFiled(generation, requested))
                        log("ndp_request", "role" to (if (effect.responder) "responder" else "initiator"))
                    }
                }
            }
            Listen -> {
                // Needs pathInfo from onDataPathReady, so before that call Listen does nothing.
                val info = pathInfo
                if (info != null) {
                    link?.listen(
                        info, port, 4, 5000,
                    )
                }
            }
            // For a derived-port guest with no platform port, pathInfo already carries the derived
            // port.
            Connect -> pathInfo?.let {
                link?.connect(it, 5000, 5000)
            }
            is StartBind -> startBind(effect.ordinal)
            is CloseSocket -> {
                // Removing the entry first makes a later StartBind for this ordinal return early.
                // close receives null when no entry existed.
                AwareSockets.close(sockets.remove(effect.ordinal)?.first)
            }
            is HandOff -> handOff(effect.ordinal)
            is Arm -> arm(effect.kind, effect.ms)
            is Cancel -> cancel(effect.kind)
            is LogEvent -> env.log(WifiLog.upgrade(effect.event, *commonFieldsWith(effect.fields)))
            is End -> release(effect.outcome)
            // --- bearer carrier ---------------------------------------------
            PrepareBearer -> prepareBearer()
            StartBearerHost -> {
                driver?.let {
                    // Credentials only go into the driver, never into a log.
                    val c = WifiKeys.directCredentials(uw, ticket)
                    it.startHost(c.ssid, c.psk)
                    log("bearer", "step" to "start_host")
                }
            }
            StartBearerGuest -> {
                driver?.let {
                    val c = WifiKeys.directCredentials(uw, ticket)
                    // The guest passes hostFreqMhz to the driver without the 4900 filter used in
                    // SendHost and handOff.
                    it.startGuest(c.ssid, c.psk, hostFreqMhz)
                    log("bearer", "step" to "start_guest")
                }
            }
            is SendCreds -> {
                // The port and ipv4 come from the model's effect, so this record is sent only
                // after the model has them.
                val sent = ports.sendRecord(Bwf.Creds(ticket, effect.port, effect.ipv4))
                if (!sent) dispatch(SendFailed(generation, "creds"))
                else log("creds", "dir" to "sent")
            }
            is ConnectBearer -> driver?.connect(effect.ipv4, effect.port)
        }
    }

    private fun startBind(ordinal: Int) {
        // With no socket for this ordinal, no thread starts and no BindFinished is dispatched.
        val (socket, acceptedAtNs) = sockets[ordinal] ?: return
        val role = role
        // role, the uw copy and localReady are captured here on the wifi thread. The bind thread
        // then uses these locals together with gate, ticket and env.
        val uw = uw.copyOf()                 // per-bind copy, zeroed by the bind thread
        val ready = ports.localReady()
        val thread = Thread({
            // The bind runs off the wifi thread. Its result, or a failure mapped in the catch, is
            // posted back and handled by onBindResult under guarded.
            val result: Any = try {
                if (role == AttemptRole.HOST) {
                    env.binder().host(socket, acceptedAtNs, uw, gate, ticket, ready)
                } else {
                    env.binder().guest(socket, acceptedAtNs, uw, ticket, ready)
                }
            } catch (e: Exception) {
                // For a host, a throw after the gate was consumed reports
                // FailedAfterTicket("exception"); before that it reports Rejected("frame2"). For a
                // guest, any throw reports Failed("frame1").
                if (role == AttemptRole.HOST) {
                    // A throw after the gate consumed the ticket can no longer
                    // be classified as a pre-ticket rejection.
                    if (gate.consumed) {
                        WifiBinding.HostResult.FailedAfterTicket("exception")
                    } else {
                        WifiBinding.HostResult.Rejected("frame2")
                    }
                } else {
                    WifiBinding.GuestResult.Failed("frame1")
                }
            } finally {
                // The local uw copy is zeroed whether the bind succeeded or threw.
                uw.fill(0)
            }
            env.scheduler.post {
                guarded { onBindResult(ordinal, socket, result) }
            }
        }, "wifi-bind-$generation-$ordinal")
        // Daemon, so a stuck bind does not keep the JVM alive.
        thread.isDaemon = true
        thread.start()
    }

    private fun onBindResult(ordinal: Int, socket: Socket, result: Any) {
        // After release, nothing is dispatched and bound is left untouched, because the result is
        // closed here instead.
        if (ended) {
            // Late bind completion after release: close whatever it produced,
            // including a Bound's streams.
            val bound = when (result) {
                is WifiBinding.HostResult.Ok -> result.bound
                is WifiBinding.GuestResult.Ok -> result.bound
                else -> null
            }
            if (bound != null) {
                runCatching { bound.reader.close() }
                runCatching { bound.writer.close() }
            }
            AwareSockets.close(socket)
            return
        }
        // Ok stores the bound and leaves the socket open for handOff. Every failure closes the
        // socket before reporting. A guest failure is reported with the same code as a host
        // pre-ticket rejection. A result of any other type produces no event.
        when (result) {
            is WifiBinding.HostResult.Ok -> {
                bound = result.bound
                dispatch(BindFinished(generation, ordinal, BindCode.BOUND, "ok"))
            }
            is WifiBinding.HostResult.Rejected -> {
                AwareSockets.close(socket)
                dispatch(BindFinished(generation, ordinal, BindCode.REJECTED_BEFORE_TICKET, result.stage))
            }
            is WifiBinding.HostResult.FailedAfterTicket -> {
                AwareSockets.close(socket)
                dispatch(BindFinished(generation, ordinal, BindCode.FAILED_AFTER_TICKET, result.stage))
            }
            is WifiBinding.GuestResult.Ok -> {
                bound = result.bound
                dispatch(BindFinished(generation, ordinal, BindCode.BOUND, "ok"))
            }
            is WifiBinding.GuestResult.Failed -> {
                AwareSockets.close(socket)
                dispatch(BindFinished(generation, ordinal, BindCode.REJECTED_BEFORE_TICKET, result.stage))
            }
        }
    }

    private fun handOff(ordinal: Int) {
        val b = bound
        // Without a successful bind there is nothing to hand over, so the model gets a failed
        // HandOffResult.
        if (b == null) {
            dispatch(HandOffResult(generation, false))
            return
        }
        AwareSockets.closeOwned(generation, b.socket)
        val kind = bearer.carrierKind()
        // Bearer verification is the frequency: the host uses its own ready
        // frequency, the guest its joined frequency, else the host's known one.
        val freq = if (role == AttemptRole.HOST) {
            readyFreqMhz
        } else {
            joinedFreqMhz?.takeIf { it > 0 } ?: hostFreqMhz.takeIf { it >= 4900 } ?: 0
        }
        val channel: Int?
        val verified: Boolean
        // For AWARE, the path is verified when the path info lists any channels, and the channel
        // is the highest listed. For bearers, 5180 is verified with channel 5180, 2437 is
        // unverified with channel 2437, and 0 gives a null channel.
        if (bearer == WifiBearer.AWARE) {
            verified = pathInfo?.channelsMhz != null
            channel = pathInfo?.channelsMhz?.maxOrNull()
        } else {
            verified = freq >= 4900
            channel = freq.takeIf { it > 0 }
        }
        // The carrier gets the bound streams through the ports' link, plus its own ticket copy.
        // releaseLink closes whichever of link or driver exists.
        val leases = ports.carrierLink(b.reader, b.writer)
        val carrier = WifiSocketCarrier(
            kind = kind,
            socket = b.socket,
            link = leases,
            releaseLink = {
                link?.close(it) ?: driver?.close(it)
            },
            ledger = env.ledger,
            ndpOwner = ndpOwner,
            ticket = ticket.copyOf(),         // zeroed when the handoff fails
            peerReady = b.peerReady,
            bandVerified = verified,
            channelMhz = channel,
        )
        // The platform side gets a loss callback into the carrier. A false result, or a missing
        // link or driver, counts as a refused handoff.
        val accepted = if (bearer == WifiBearer.AWARE) {
            link?.handOff { carrier.platformLoss(it) } ?: false
        } else {
            driver?.handOff { carrier.platformLoss(it) } ?: false
        }
        // Each failure from here on zeroes only the carrier's ticket copy. bound stays set, so a
        // later non-SUCCESS release closes its streams and socket.
        if (!accepted) {
            carrier.ticket.fill(0)
            dispatch(HandOffResult(generation, false))
            return
        }
        // A throwing disarm counts as a failed handoff.
        if (runCatching { b.disarm() }.isFailure) {
            carrier.ticket.fill(0)
            dispatch(HandOffResult(generation, false))
            return
        }
        log("ready",
            "recvCeilingKbps" to b.peerReady.recvCeilingKbps,
            "familyCapKbps" to b.peerReady.familyCapKbps,
            "transportBudgetKbps" to b.peerReady.transportBudgetKbps)
        val offeredId = ports.offerCarrier(carrier)
        // A negative id means the carrier was not offered.
        if (offeredId < 0) {
            carrier.ticket.fill(0)
            dispatch(HandOffResult(generation, false))
            return
        }
        // Late platform loss of this offered carrier is reported to the hop.
        carrier.lossHandler = { reason ->
            val prefix = if (bearer == WifiBearer.AWARE) "aware_down_" else "bearer_lost_"
            ports.carrierDied(offeredId, prefix + reason.name.lowercase())
        }
        // bandRule comes from onDataPathReady. Without a band judgement, such as on bearers,
        // band24 is false.
        val band24 = bandRule == AwareBand.Rule.ALONE_24
        // handed keeps its own ticket copy. release passes it to onEnded only on SUCCESS and
        // clears it in every case.
        handed = HandedCarrier(offeredId, verified, channel, ticket.copyOf(), bearer, band24)
        dispatch(HandOffResult(generation, true))
    }

    // --- bearer carrier ------------------------------------------------------

    private fun prepareBearer() {
        val d = driver
        // An attempt with no driver fails as "no_driver" with decline 1, not local.
        val failure = if (d == null) BearerFailure("no_driver", 1, local = false) else d.prepare()
        if (failure == null) dispatch(BearerPrepared(generation))
        else dispatch(BearerFailed(generation, failure.reason, failure.decline, failure.local))
        // This call comes from perform, so the dispatch above only queued its event, and this log
        // still precedes the model's handling of it.
        log("bearer", "step" to "prepare", "reason" to failure?.reason)
    }

    private fun commonFieldsWith(extra: List<Pair<String, Any?>>): Array<Pair<String, Any?>> {
        val base = listOf(
            ("hop" to ports.hopKind.log),
            ("level" to level),
            ("carrier" to (if (bearer == WifiBearer.AWARE) "aware" else "direct")),
            ("role" to (if (role == AttemptRole.HOST) "host" else "guest")),
            ("gen" to generation),
        )
        // The base fields come first, then the caller's extras, so any duplicate key appears twice
        // in the log.
        return (base + extra).toTypedArray()
    }

    private fun log(event: String, vararg fields: Pair<String, Any?>) {
        // Every local log gets the hop, level, carrier, role and generation fields.
        env.log(WifiLog.upgrade(event, *commonFieldsWith(fields.toList())))
    }

    private fun arm(kind: TimerKind, ms: Long) {
        // Each kind keeps one tag until cancel or release removes it, and a later arm of that kind
        // reuses it.
        val tag = timerTags.getOrPut(kind) { Any() }
        val armedAt = env.scheduler.nowMs()
        env.scheduler.postDelayed(tag, ms) {
            guarded {
                // Lateness is now − armedAt − ms, floored at 0. For example, a timer armed at 1000
                // for 500 that runs at 1620 is 120 ms late. After release, dispatch drops the
                // TimerFired event.
                val late = maxOf(0L, env.scheduler.nowMs() - armedAt - ms)
                // Lateness diagnostics only.
                if (late > WifiAttemptLimits.LATE_TIMER_LOG_MS) log("timer", "late_ms" to late, "kind" to kind.name.lowercase())
                dispatch(TimerFired(generation, kind, late))
            }
        }
    }

    private fun cancel(kind: TimerKind) {
        // Removing the tag means the next arm of this kind gets a fresh one.
        timerTags.remove(kind)?.let(env.scheduler::cancel)
    }

    /**
     * The exactly-once release: cancels timers, closes the link or driver and
     * the owned sockets on every non-SUCCESS exit, releases the NDP owner,
     * zeroes Uw and the knock nonces, wipes the gate and reports the outcome.
     */
    private fun release(outcome: Outcome) {
        if (ended) return
        // ended is set before any cleanup, so a nested or later release returns at once and
        // dispatch drops every further event.
        ended = true
        timerTags.values.forEach(env.scheduler::cancel)
        timerTags.clear()
        // A fault is recorded in the ledger for any outcome kind, SUCCESS included.
        outcome.fault?.let { env.ledger.recordLocalFault(it) }
        if (outcome.kind != OutcomeKind.SUCCESS) {
            // On SUCCESS the link, driver, sockets, NDP owner and bound belong to the handed
            // carrier, so none of them is closed here.
            if (bearer == WifiBearer.AWARE) {
                // Carrier never opened: close the session.
                runCatching { link?.close(outcome.reason) }
            } else {
                // Bearer carriers are closed through their driver.
                runCatching { driver?.close(outcome.reason) }
            }
            AwareSockets.closeOwned(generation)
            ndpOwner?.let(env.ledger::releaseNdp)
            // An exit without handoff closes the Bound's streams here; a
            // handed-off carrier's streams live inside the carrier.
            bound?.let {
                runCatching { it.reader.close() }
                runCatching { it.writer.close() }
                AwareSockets.close(it.socket)
            }
        }
        // bound is cleared on every exit. After SUCCESS, its streams are owned by the carrier.
        bound = null
        uw.fill(0)
        knockNonces.values.forEach { it.fill(0) }
        knockNonces.clear()
        gate.wipe()
        // Host measures from sending the Host record, guest from start().
        val setupMs = if (outcome.kind != OutcomeKind.SUCCESS) {
            null
        } else if (role == AttemptRole.HOST) {
            (env.scheduler.nowMs() - hostSentAtMs).coerceAtLeast(0L)
        } else {
            (env.scheduler.nowMs() - startedAtMs).coerceAtLeast(0L)
        }
        log("release",
            "outcome" to outcome.kind.name.lowercase(),
            "reason" to outcome.reason,
            "setupMs" to setupMs,
            "fault" to outcome.fault)
        // The carrier failure log skips CANCELLED as well as SUCCESS.
        if (outcome.kind != OutcomeKind.SUCCESS && outcome.kind != OutcomeKind.CANCELLED) {
            env.log(WifiLog.carrier(
                ports.hopKind.log,
                if (bearer == WifiBearer.AWARE) "aware" else "direct",
                "bluetooth",
                outcome.reason,
            ))
        }
        // Only a SUCCESS exit hands the carrier over.
        val transferred = if (outcome.kind == OutcomeKind.SUCCESS) handed else null
        handed = null
        onEnded(outcome, setupMs, transferred)
    }

    // --- platform/bind callback entry points (wifi event thread) --------------

    override fun onAttached(gen: Long) {
        // Each callback first drops other generations, so a late callback from an earlier link or
        // driver never reaches this model.
        if (gen != generation) return
        dispatch(AttachOk(gen))
    }

    override fun onAttachFailed(gen: Long, reason: AttachFailure) {
        if (gen != generation) return
        dispatch(AttachFailed(gen, reason))
    }

    override fun onSessionStarted(gen: Long) {
        if (gen != generation) return
        // guarded also covers the log call, so a failure there aborts the attempt instead of
        // reaching the platform caller.
        guarded {
            log(if (role == AttemptRole.HOST) "publish" else "subscribe", "result" to "ok")
            dispatch(SessionStarted(gen))
        }
    }

    override fun onSessionFailed(gen: Long, reason: String, local: Boolean) {
        if (gen != generation) return
        guarded {
            log(if (role == AttemptRole.HOST) "publish" else "subscribe", "result" to "fail", "reason" to reason)
            dispatch(SessionFailed(gen, reason, local))
        }
    }

    override fun onSessionTerminated(gen: Long) {
        if (gen != generation) return
        dispatch(SessionTerminated(gen))
    }

    override fun onPeerDiscovered(gen: Long, peer: AwarePeer) {
        if (gen != generation) return
        // The thread check is outside guarded, so a wrong-thread call throws to the caller instead
        // of aborting.
        check(env.scheduler.isWifiThread())
        guarded {
            peers[peer.ordinal] = peer
            dispatch(PeerDiscovered(gen, peer.ordinal))
        }
    }

    override fun onMessage(gen: Long, peer: AwarePeer, bytes: ByteArray) {
        if (gen != generation) return
        check(env.scheduler.isWifiThread())
        guarded {
            // The peer is recorded before the ended check, so peers is updated even after release.
            peers[peer.ordinal] = peer
            if (ended) return@guarded
            if (role == AttemptRole.HOST) {
                // A host judges the bytes as a knock, and a guest as a challenge against the nonce
                // it sent to that ordinal. With no stored nonce, the challenge is invalid. Only
                // valid messages pass their first 16 bytes on.
                val valid = WifiKeys.knockMatches(uw, ticket, bytes)
                dispatch(KnockIn(gen, peer.ordinal, valid, if (valid) bytes.copyOfRange(0, 16) else null))
            } else {
                val gN = knockNonces[peer.ordinal]
                val valid = gN != null && WifiKeys.challengeMatches(uw, ticket, gN, bytes)
                dispatch(ChallengeIn(gen, peer.ordinal, valid, if (valid) bytes.copyOfRange(0, 16) else null))
            }
        }
    }

    override fun onNetworkAvailable(gen: Long) {
        if (gen != generation) return
        dispatch(NetworkAvailable(gen))
    }

    override fun onDataPathReady(gen: Long, info: AwareDataPathInfo) {
        if (gen != generation) return
        guarded {
            // A guest in derived-port mode without a platform port uses the
            // derived one.
            val portDerived = derivedPort && role == AttemptRole.GUEST && info.port == 0
            val pi = if (portDerived) {
                info.copy(port = WifiKeys.port(uw, ticket))
            } else info
            // Stored before the band check, so Listen, Connect and handOff see this path even if
            // judging throws.
            pathInfo = pi
            val setupMs = (env.scheduler.nowMs() - startedAtMs).coerceAtLeast(0L)
            val facts = env.facts()
            val staMhz = facts.staFrequencyMhz
            log("ndp_up", "setupMs" to setupMs, "staMhz" to staMhz,
                "addr" to WifiLog.hash(pi.peerAddress.hostAddress ?: ""),
                "iface" to WifiLog.hash(pi.interfaceName))
            if (role == AttemptRole.GUEST) {
                val source = when {
                    portDerived -> "derived"
                    pi.port != 0 -> "platform"
                    else -> "none"
                }
                if (info.port != 0) log("port", "source" to source,
                    "match" to (info.port == WifiKeys.port(uw, ticket)))
                else log("port", "source" to source)
            }
            val alone24 = facts.aware24GhzAlone
            // Other Bluetooth media is only read where the 2.4 GHz-alone rule applies.
            val btOk = if (alone24) ports.otherBluetoothMedia() else null
            val judgement = AwareBand.judge(pi.channelsMhz, bandStrict, alone24, btOk ?: true)
            bandRule = judgement.rule
            log("band",
                "chMhz" to pi.channelsMhz?.joinToString(","),
                "verdict" to judgement.verdict.name.lowercase(),
                "strict" to bandStrict,
                "alone24" to alone24,
                "otherBtMedia" to (btOk ?: "unread"),
                "band" to judgement.rule.log)
            // The hasPort fact reflects the possibly derived port, so a derived-port guest reports
            // a port even when the platform gave none.
            dispatch(NetworkReady(gen, PathFacts(pi.channelsMhz, pi.port != 0, alone24, btOk ?: true)))
        }
    }

    override fun onNetworkUnavailable(gen: Long, elapsedMs: Long, timedOut: Boolean) {
        if (gen != generation) return
        dispatch(NetworkUnavailable(gen, elapsedMs, timedOut))
    }

    override fun onNetworkLost(gen: Long) {
        if (gen != generation) return
        dispatch(NetworkLost(gen))
    }

    override fun onAwareDown(gen: Long, reason: AwareDownReason) {
        if (gen != generation) return
        dispatch(AwareDown(gen, reason))
    }

    override fun onServerListening(gen: Long) {
        if (gen != generation) return
        dispatch(ServerListening(gen))
    }

    override fun onServerFailed(gen: Long, reason: String) {
        if (gen != generation) return
        dispatch(ServerFailed(gen, reason))
    }

    override fun onSocketAccepted(gen: Long, socket: Socket, ordinal: Int, acceptedAtNs: Long) {
        if (gen != generation) return
        check(env.scheduler.isWifiThread())
        guarded {
            // The accept() thread only hands over; bookkeeping stays here.
            if (ended) {
                AwareSockets.close(socket)
                return@guarded
            }
            sockets[ordinal] = socket to acceptedAtNs
            dispatch(SocketAccepted(gen, ordinal))
        }
    }

    override fun onSocketRejected(gen: Long, reason: String) {
        if (gen != generation) return
        dispatch(SocketRejected(gen, reason))
    }

    override fun onConnected(gen: Long, socket: Socket, connectedAtNs: Long) {
        if (gen != generation) return
        check(env.scheduler.isWifiThread())
        guarded {
            // A connected socket is tracked like an accepted one, under ordinal 1.
            if (ended) {
                AwareSockets.close(socket)
                return@guarded
            }
            sockets[1] = socket to connectedAtNs
            dispatch(Connected(gen))
        }
    }

    override fun onConnectFailed(gen: Long, reason: String, refusedOnly: Boolean) {
        if (gen != generation) return
        dispatch(ConnectFailed(gen, reason, refusedOnly))
    }

    // --- bearer carrier -------------------------------------------------------

    override fun onHostReady(gen: Long, freqMhz: Int, ipv4: ByteArray, port: Int) {
        if (gen != generation) return
        guarded {
            // Stored before dispatch, so SendHost and a host handOff later read this frequency.
            readyFreqMhz = freqMhz
            log("bearer", "step" to "host_ready", "freqMhz" to freqMhz)
            dispatch(
                BearerHostReady(gen, freqMhz, port, ipv4.copyOf())
            )
        }
    }

    override fun onJoined(gen: Long, freqMhz: Int?) {
        if (gen != generation) return
        guarded {
            // A null frequency is kept. handOff then falls back to hostFreqMhz.
            joinedFreqMhz = freqMhz
            log("bearer", "step" to "joined", "freqMhz" to freqMhz)
            dispatch(BearerJoined(gen, freqMhz))
        }
    }

    override fun onFailed(gen: Long, failure: BearerFailure) {
        if (gen != generation) return
        guarded {
            // Bearer failures take the same BearerFailed path as a failed prepare.
            log("bearer", "step" to "failed", "reason" to failure.reason)
            dispatch(BearerFailed(gen, failure.reason, failure.decline, failure.local))
        }
    }

    override fun onLost(gen: Long, reason: AwareDownReason) {
        if (gen != generation) return
        dispatch(AwareDown(gen, reason))   // same path as an AWARE down
    }

}
