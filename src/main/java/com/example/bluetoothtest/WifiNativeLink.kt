package com.example.bluetoothtest

import android.net.wifi.aware.PeerHandle
import android.net.wifi.aware.PublishDiscoverySession
import android.os.Build
import android.os.SystemClock
import java.io.IOException
import java.net.Socket
import java.security.SecureRandom
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread

/**
 * The native Wi-Fi Aware dial and serve: a knock over discovery messages, then a
 * data path and a chat socket. Session work runs on the [WifiRadio] handler and
 * scheduler threads.
 */
class WifiNativeLink(
    private val registry: WifiOfferRegistry,
    private val eligibility: () -> WifiEligibility.Decision,
    private val freeDataPaths: () -> Int,
) {
    lateinit var discovery: AwareDiscovery

    // -------- initiator --------

    private class DialAttempt(
        val key: String,
        val nonceHex: String,
        val machine: NativeKnockMachine,
        val handle: PeerHandle,
        val subGen: Long,
        val epoch: Long,
        val linkGen: Long,
        val result: CompletableFuture<Pair<Socket, AwareDataPathInfo>>,
        val startedAtMs: Long,
    ) {
        @Volatile var exchange: NativeExchange? = null
        val tickTag: String = "a8-knock-$linkGen"
    }

    private val throttle = KnockThrottle()
    private val responders = NativeResponderPolicy()
    private val messageIds = AtomicInteger(1)
    /**
     * The counter starts at 2^40, so the first generation issued is 1099511627777.
     */
    private val linkGens = AtomicLong(1L shl 40)
    private val dials = HashMap<Int, DialAttempt>() // messageId to attempt
    private val answers = HashSet<Int>() // message ids of answer sends
    private var messagesInFlight = 0
    private val liveLinks = AtomicInteger(0)
    fun liveLinks(): Int = liveLinks.get()
    // Live exchanges keyed by link generation.
    private val exchanges = HashMap<Long, NativeExchange>()
    /**
     * Only links a consumer has admitted are counted.
     */
    fun admittedLinks(): Int = exchanges.values.count { it.admitted }
    fun openLinkGens(): Set<Long> = exchanges.keys.toSet()
    private val admission = NativeAdmission(WifiRadio.scheduler) { WifiRadio.releaseNdp(it) }

    /**
     * Dial a peer by its Peer ID key and hand back a chat connection.
     * Blocks until the data path is up, the deadline passes or [cancelled] says so.
     */
    fun dial(
        key: String,
        role: String,
        deadlineMs: Long = 25000L,
        cancelled: () -> Boolean = { false },
    ): WifiNativeConnection {
        val t0 = SystemClock.elapsedRealtime()

        if (!throttle.tryStart(key, t0)) throw nativeFail(role, "throttled", t0)
        // Consent at the entry: switch, eligibility, band and pause.
        if (!WifiDiscovery.widerReachOn()) throw nativeFail(role, "switch_off", t0)
        if (!eligibility().aware) throw nativeFail(role, "not_eligible", t0)
        if (!NativeBandRule.canVerify(Build.VERSION.SDK_INT)) {
            throw nativeFail(role, "band_unverified", t0)
        }
        if (discovery.isPaused()) throw nativeFail(role, "paused", t0)

        val linkGen = linkGens.incrementAndGet()
        // The owner string ties the NDP reservation to this link generation.
        val ndpOwner = "native-$linkGen"
        // Reserve the NDP up front so a dial without a free data path is refused at once.
        if (!WifiRadio.reserveNdp(ndpOwner)) {
            throw nativeFail(role, "no_free_path", t0)
        }
        // Hold the dial intent for the whole dial; released on every exit.
        WifiDiscovery.beginDialIntent()
        discovery.beginDial()
        var attempt: DialAttempt? = null
        var cleanExit = false
        try {
            val sighting = awaitSighting(key, deadlineMs = t0 + deadlineMs, cancelled = cancelled)
                ?: throw nativeFail(role, if (cancelled()) "cancelled" else "peer_gone", t0)

            // 8 random bytes; the nonce also keys the pairing PMK on both sides.
            val nonce = ByteArray(8).also { SecureRandom().nextBytes(it) }
            // Each byte formats as two lowercase hex digits, negative bytes included (-1 gives
            // "ff"), so 8 bytes always make a 16-character key that both sides derive the same
            // way.
            val nonceHex = nonce.joinToString("") { "%02x".format(it) }
            val result = CompletableFuture<Pair<Socket, AwareDataPathInfo>>()
            val a = DialAttempt(
                key = key,
                nonceHex = nonceHex,
                machine = NativeKnockMachine(nonce, t0),
                handle = sighting.handle as PeerHandle,
                subGen = sighting.sessionGeneration,
                epoch = sighting.epoch,
                linkGen = linkGen,
                result = result,
                startedAtMs = t0,
            )
            // Set before the post so the catch can abandon an attempt the handler may already be
            // working on.
            attempt = a
            // Everything the dial alters is owned by the radio handler thread.
            WifiRadio.handler.post { beginAttempt(a) }

            val outcome = NativeDialWait.await(
                a.result,
                t0 + deadlineMs,
                SystemClock::elapsedRealtime,
                cancelled,
            )
            val (socket, info) = when (outcome) {
                is NativeDialWait.Outcome.Done -> outcome.value
                is NativeDialWait.Outcome.Failed -> throw (outcome.cause as? IOException)
                    ?: IOException("native_fail:datapath_failed")
                NativeDialWait.Outcome.TimedOut -> throw nativeFail(role, "attempt_timeout", t0)
                NativeDialWait.Outcome.Cancelled -> throw nativeFail(role, "cancelled", t0)
            }
            val exchange = a.exchange
            // From here the exchange belongs to the returned connection, so the catch below no
            // longer tears it down.
            cleanExit = true
            log("native_up", "initiator",
                "setupMs" to (SystemClock.elapsedRealtime() - t0),
                "peer" to WifiLog.hash(info.peerAddress.hostAddress ?: ""),
                "chMhz" to info.channelsMhz?.firstOrNull())
            return WifiNativeConnection(
                socket.getInputStream(),
                socket.getOutputStream(),
                { exchange?.closeConnection() },
                WifiLog.hash(info.peerAddress.hostAddress ?: ""),
                { WifiRadio.handler.post { markAdmitted(linkGen) } },
            )
        } catch (e: Throwable) {
            // Before cleanExit the dial still owns everything it built. With no attempt, only the
            // NDP reservation exists, so it is released here directly.
            if (!cleanExit) {
                val a = attempt
                if (a == null) {
                    WifiRadio.releaseNdp(ndpOwner)
                } else {
                    // Exchange state belongs to the handler thread, so teardown is posted there.
                    // With no exchange, the NDP never passed to a link and is released. A socketed
                    // exchange is closed, and any other is cancelled.
                    WifiRadio.handler.post {
                        val exchange = a.exchange
                        abandonAttempt(a)
                        if (exchange == null) WifiRadio.releaseNdp(ndpOwner)
                        else if (exchange.hasSocket()) exchange.closeConnection()
                        else exchange.cancel("attempt_timeout")
                    }
                }
            }
            throw e
        } finally {
            // Runs on success and on every failure, so the dial intent begun above is always
            // ended.
            discovery.endDial()
            WifiDiscovery.endDialIntent()
        }
    }

    /** The latest sighting of [key] from the live session, waiting up to 4 s for one. */
    private fun awaitSighting(
        key: String,
        deadlineMs: Long,
        cancelled: () -> Boolean,
    ): WifiSighting? {
        // Only a sighting from the live session generation counts; a handle seen in an older
        // session does not address the peer in the current one.
        discovery.latest(key)?.takeIf { it.sessionGeneration == discovery.liveSessionGeneration() }
            ?.let { return it }
        // A sighting may still be in flight: give it a moment.
        val wait = SystemClock.elapsedRealtime() + 4000L
        // Compared as a difference, not now < wait, so the 4 s window stays correct even if the
        // clock values wrap.
        while (SystemClock.elapsedRealtime() - wait < 0) {
            if (SystemClock.elapsedRealtime() >= deadlineMs || cancelled()) return null
            try {
                Thread.sleep(100)
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
                return null
            }
            discovery.latest(key)?.takeIf { it.sessionGeneration == discovery.liveSessionGeneration() }
                ?.let { return it }
        }
        return null
    }

    /** MWA1 came back on the subscribe session. */
    fun onAnswer(handle: PeerHandle, bytes: ByteArray, gen: Long) {
        val mwa1 = runCatching { WifiWire.decodeMwa1(bytes) }.getOrNull() ?: return
        val nonceHex = mwa1.nonce.joinToString("") { "%02x".format(it) }
        // An unknown nonce means a late or repeated answer for an attempt that has already ended,
        // so it is ignored.
        val attempt = pendingByNonce[nonceHex] ?: return
        // Only the session generation and the peer that was knocked may answer.
        if (attempt.subGen != gen) return
        if (attempt.handle != handle) return
        dispatchAttempt(attempt, attempt.machine.onAnswer(mwa1.nonce, mwa1.port))
    }

    /** In-flight dial attempts keyed by nonce hex. */
    private val pendingByNonce = HashMap<String, DialAttempt>()

    /**
     * The dial may have timed out or been cancelled before the handler ran this, and a finished
     * attempt must not knock.
     */
    private fun beginAttempt(attempt: DialAttempt) {
        // Skip an attempt that already timed out or was cancelled.
        if (attempt.result.isDone) return
        val session = discovery.subscribeSessionOnHandler()
        if (session == null) {
            failAttempt(attempt, "peer_gone")
            return
        }
        // Registered before the first knock goes out, so an answer that comes back at once still
        // finds its attempt.
        pendingByNonce[attempt.nonceHex] = attempt
        val first = attempt.machine.begin()
        if (first is NativeKnockMachine.Action.SendKnock) {
            sendKnock(attempt, first.attempt)
        } else if (first is NativeKnockMachine.Action.Fail) {
            failAttempt(attempt, first.reason)
        }
        // Scheduled even after a Fail, because every tick checks isDone first and then stops.
        scheduleTick(attempt)
    }

    private fun scheduleTick(attempt: DialAttempt) {
        // The tag is unique per link generation, and cancelling first keeps at most one tick
        // pending per attempt.
        WifiRadio.scheduler.cancel(attempt.tickTag)
        WifiRadio.scheduler.postDelayed(attempt.tickTag, 250L) {
            if (attempt.result.isDone) return@postDelayed
            val action = attempt.machine.onTick(SystemClock.elapsedRealtime())
            when (action) {
                is NativeKnockMachine.Action.SendKnock -> {
                    sendKnock(attempt, action.attempt)
                    scheduleTick(attempt)
                }
                is NativeKnockMachine.Action.Fail -> failAttempt(attempt, action.reason)
                else -> scheduleTick(attempt)
            }
        }
    }

    private fun sendKnock(attempt: DialAttempt, n: Int) {
        // A finished dial opens no new send.
        if (attempt.result.isDone) return
        val session = discovery.subscribeSessionOnHandler()
        if (session == null) {
            failAttempt(attempt, "peer_gone")
            return
        }
        // The cap of 2 is shared with answers, because both count in messagesInFlight.
        if (messagesInFlight >= 2) {
            // Too many sends in flight: count this one as failed.
            dispatchAttempt(attempt, attempt.machine.onSendResult(false))
            return
        }
        val id = messageIds.getAndIncrement()
        // Mapped before sending, so a send result for this id can always find its attempt.
        dials[id] = attempt
        messagesInFlight++
        try {
            session.sendMessage(attempt.handle, id, Mwk1(attempt.machine.nonce).encode())
        } catch (e: RuntimeException) {
            // The session died between the liveness check above and this call:
            // no callbacks will ever fire for this send, so count it lost now.
            completeSend(id, ok = false)
            return
        }
        armMessageWatchdog(id)
        log("knock", "sent", "role" to "initiator", "n" to n)
    }

    private fun dispatchAttempt(attempt: DialAttempt, action: NativeKnockMachine.Action) {
        when (action) {
            is NativeKnockMachine.Action.RequestDataPath -> requestDataPath(attempt, action.port)
            is NativeKnockMachine.Action.Fail -> failAttempt(attempt, action.reason)
            else -> { // Other actions are driven by the tick.
            }
        }
    }

    private fun requestDataPath(attempt: DialAttempt, answerPort: Int) {
        val session = discovery.subscribeSessionOnHandler()
        if (session == null) {
            failAttempt(attempt, "peer_gone")
            return
        }
        // Removing the nonce makes a repeated answer fall through in onAnswer. Cancelling the tick
        // stops further knocks once a data path is requested.
        pendingByNonce.remove(attempt.nonceHex)
        WifiRadio.scheduler.cancel(attempt.tickTag)
        val exchange = NativeExchange(
            attempt.linkGen,
            true,
            attempt.handle,
            null,
            session,
            WifiKeys.nativePmk(attempt.epoch, attempt.machine.nonce),
            DialCallbacks(attempt),
            answerPort,
        )
        // The link is attached and the counters raised before start(), so onClosed's decrement and
        // removal always have a matching entry.
        val owner = WifiRadio.newLink(attempt.linkGen, exchange)
        exchange.link = owner
        attempt.exchange = exchange
        liveLinks.incrementAndGet()
        exchanges[attempt.linkGen] = exchange
        exchange.start()
    }

    /** Cancel path: drop the tick and the pending entry without logging a failure. */
    private fun abandonAttempt(attempt: DialAttempt) {
        // Completing the future with cancel(false) makes any queued beginAttempt, tick or
        // sendKnock for this attempt return early.
        if (attempt.result.isDone) return
        pendingByNonce.remove(attempt.nonceHex)
        WifiRadio.scheduler.cancel(attempt.tickTag)
        attempt.result.cancel(false)
    }

    private fun failAttempt(attempt: DialAttempt, reason: String) {
        if (attempt.result.isDone) return
        pendingByNonce.remove(attempt.nonceHex)
        WifiRadio.scheduler.cancel(attempt.tickTag)
        log("native_fail", "initiator",
            "ms" to (SystemClock.elapsedRealtime() - attempt.startedAtMs), "reason" to reason)
        attempt.result.completeExceptionally(IOException("native_fail:$reason"))
        // An exchange that already has a socket is left to the connection that owns it.
        attempt.exchange?.takeUnless { it.hasSocket() }?.cancel(reason)
    }

    private inner class DialCallbacks(private val attempt: DialAttempt) : NativeExchange.Callbacks {
        override fun onArmed(gen: Long, port: Int) {}

        override fun onConnected(gen: Long, socket: Socket, info: AwareDataPathInfo) {
            attempt.result.complete(socket to info)
        }

        override fun onFailed(gen: Long, reason: String) {
            if (attempt.result.isDone) return // a late drop after success is not a failure
            log("native_fail", "initiator",
                "ms" to (SystemClock.elapsedRealtime() - attempt.startedAtMs), "reason" to reason)
            attempt.result.completeExceptionally(IOException("native_fail:$reason"))
        }

        override fun onLost(gen: Long) {
            attempt.exchange?.closeConnection()
        }

        override fun onClosed(gen: Long) {
            // Balances the increment made in requestDataPath.
            liveLinks.decrementAndGet()
            exchanges.remove(gen)
            discovery.onLinksChanged()
        }
    }

    // -------- responder --------

    /** A knock being served. */
    private class Serving(
        val nonceHex: String,
        val handleKey: String,
        val linkGen: Long,
        val exchange: NativeExchange,
    )

    private val serving = HashMap<String, Serving>()

    /** A knock message arrived on the publish session. */
    fun onKnock(
        session: PublishDiscoverySession,
        handle: PeerHandle,
        bytes: ByteArray,
        epoch: Long,
        gen: Long,
    ) {
        val mwk1 = runCatching { WifiWire.decodeMwk1(bytes) }.getOrNull()
        if (mwk1 == null) {
            log("knock", "bad_knock", "role" to "responder")
            return
        }
        // Consent at the serve path, before any answer goes out.
        if (!WifiDiscovery.widerReachOn()) {
            log("knock", "refused_switch_off", "role" to "responder")
            return
        }
        if (!NativeBandRule.canVerify(Build.VERSION.SDK_INT)) {
            log("knock", "refused_band_unverified", "role" to "responder")
            return
        }
        val ctx = NativeResponderPolicy.Context(
            eligibility().aware,
            registry.currentAcceptor() != null,
            freeDataPaths(),
            WifiRadio.activeCount() - liveLinks() > 0,
        )
        val nonceHex = mwk1.nonce.joinToString("") { "%02x".format(it) }
        val now = SystemClock.elapsedRealtime()
        /**
         * The peer is keyed by the handle's hash code.
         */
        when (val decision = responders.onKnock(handle.hashCode().toString(), mwk1.nonce, now, ctx)) {
            is NativeResponderPolicy.Decision.Refuse -> {
                log("knock", "refused_${decision.reason}", "role" to "responder")
                return
            }
            is NativeResponderPolicy.Decision.Resend -> {
                // The answer got lost: send the same port again.
                sendAnswer(session, handle, mwk1.nonce, decision.port)
                log("knock", "resend", "role" to "responder")
                return
            }
            is NativeResponderPolicy.Decision.Serve -> Unit
        }
        /**
         * The acceptor is checked again after the policy decision. Serve may have recorded the
         * nonce, so it is forgotten when nobody accepts.
         */
        if (registry.currentAcceptor() == null) {
            // Nobody is accepting: forget the nonce so a later knock can be served.
            responders.finished(nonceHex)
            return
        }

        /**
         * Responder and initiator generations share one counter, so keys in exchanges never
         * collide across roles.
         */
        val linkGen = linkGens.incrementAndGet()
        val ndpOwner = "native-$linkGen"
        // Reserve an untrusted, preemptable NDP before serving.
        val selfExchange = AtomicReference<NativeExchange?>(null)
        admission.reserved(linkGen, ndpOwner) {
            // Preempted: tear down whatever this knock has built so far.
            val ex = selfExchange.get()
            if (ex == null) responders.finished(nonceHex)
            else if (ex.hasSocket()) ex.closeConnection() else ex.cancel("preempted")
            log("native_fail", "responder", "reason" to "preempted")
        }
        /**
         * If no untrusted path is free, the admission reservation and the nonce are both undone so
         * a later knock can be served.
         */
        if (!WifiRadio.reserveUntrustedNdp(ndpOwner) { admission.preemptPending() }) {
            admission.closed(linkGen)
            responders.finished(nonceHex)
            log("native_fail", "responder", "reason" to "no_free_path")
            return
        }
        val pmk = WifiKeys.nativePmk(epoch, mwk1.nonce)
        val callbacks = ResponderCallbacks(nonceHex, mwk1.nonce, session, handle)
        val exchange = NativeExchange(
            linkGen,
            false,
            handle,
            session,
            null,
            pmk,
            callbacks,
            0,
        )
        val owner = WifiRadio.newLink(linkGen, exchange)
        exchange.link = owner
        /**
         * Set before start(), because onConnected and onLost read this lateinit field.
         */
        callbacks.exchange = exchange
        liveLinks.incrementAndGet()
        exchanges[linkGen] = exchange
        serving[nonceHex] = Serving(nonceHex, handle.hashCode().toString(), linkGen, exchange)
        /**
         * Set only once the exchange is registered, so a preemption from here on tears down the
         * real link.
         */
        selfExchange.set(exchange)
        exchange.start()
    }

    private inner class ResponderCallbacks(
        private val nonceHex: String,
        private val nonce: ByteArray,
        private val session: PublishDiscoverySession,
        private val handle: PeerHandle,
    ) : NativeExchange.Callbacks {
        lateinit var exchange: NativeExchange

        override fun onArmed(gen: Long, port: Int) {
            // The port is recorded before the answer goes out, so a repeated knock gets a Resend
            // with this same port.
            responders.armed(nonceHex, port)
            sendAnswer(session, handle, nonce, port)
            log("knock", "served", "role" to "responder")
        }

        override fun onConnected(gen: Long, socket: Socket, info: AwareDataPathInfo) {
            log("native_up", "responder",
                "peer" to WifiLog.hash(info.peerAddress.hostAddress ?: ""),
                "chMhz" to info.channelsMhz?.firstOrNull())
            // Bind the socket to the exchange before handing it to a consumer.
            exchange.markSocket(socket)
            // Bound the wait for the consumer to admit the link.
            admission.accepted(gen, exchange.ndpOwner) {
                log("native_fail", "responder", "reason" to "admission_timeout")
                exchange.closeConnection()
            }
            val connection = WifiNativeConnection(
                socket.getInputStream(),
                socket.getOutputStream(),
                { exchange.closeConnection() },
                WifiLog.hash(info.peerAddress.hostAddress ?: ""),
                { WifiRadio.handler.post { onAdmitted(gen, nonceHex) } },
            )
            // Hand over on its own thread: a consumer may block.
            thread(name = "WifiNativeAccept", isDaemon = true) {
                // The acceptor is read again on this thread. If it has gone, the connection is
                // closed rather than left open.
                val acceptor = registry.currentAcceptor()
                if (acceptor != null) acceptor(connection) else connection.close.invoke()
            }
        }

        override fun onFailed(gen: Long, reason: String) {
            responders.finished(nonceHex)
            log("native_fail", "responder", "reason" to reason)
        }

        override fun onLost(gen: Long) {
            exchange.closeConnection()
        }

        override fun onClosed(gen: Long) {
            // Closing releases everything the serve took: the nonce, the admission slot, the
            // serving entry, the live count and the exchange entry.
            responders.finished(nonceHex)
            admission.closed(gen)
            serving.remove(nonceHex)
            liveLinks.decrementAndGet()
            exchanges.remove(gen)
            discovery.onLinksChanged()
        }
    }

    private fun sendAnswer(session: PublishDiscoverySession, handle: PeerHandle, nonce: ByteArray, port: Int) {
        // At the cap the answer is dropped without a send, and the knocker's resend covers it.
        if (messagesInFlight >= 2) return
        val id = messageIds.getAndIncrement()
        // Recorded so completeSend knows this id holds an in-flight slot.
        answers.add(id)
        messagesInFlight++
        try {
            session.sendMessage(handle, id, Mwa1(nonce, port).encode())
        } catch (e: RuntimeException) {
            completeSend(id, ok = false)
            return
        }
        armMessageWatchdog(id)
    }

    private fun armMessageWatchdog(messageId: Int) {
        val tag = "a8-msg-$messageId"
        WifiRadio.scheduler.cancel(tag)
        // Backstop only: a send result that never arrives must not leak a slot
        // from the in-flight cap.
        WifiRadio.scheduler.postDelayed(tag, 12000L) { completeSend(messageId, ok = false) }
    }

    /** Result of a discovery message send. */
    fun onSendResult(id: Int, ok: Boolean) = completeSend(id, ok)

    private fun completeSend(messageId: Int, ok: Boolean) {
        WifiRadio.scheduler.cancel("a8-msg-$messageId")
        val attempt = dials.remove(messageId)
        val isAnswer = answers.remove(messageId)
        // The watchdog and the real send result may both arrive for the same id. The second finds
        // no entry and does not release the slot twice.
        if (attempt == null && !isAnswer) return
        // The count is floored at zero.
        if (messagesInFlight > 0) messagesInFlight--
        if (attempt != null) {
            dispatchAttempt(attempt, attempt.machine.onSendResult(ok))
        }
        // A lost or failed answer waits for the knocker's resend.
    }

    /** The consumer admitted a served link: trust its NDP. */
    private fun onAdmitted(linkGen: Long, nonceHex: String) {
        // Trusting the NDP turns the untrusted, preemptable reservation into a kept one.
        admission.admitted(linkGen)
        responders.admitted(nonceHex)
        exchanges[linkGen]?.let {
            it.admitted = true
            WifiRadio.trustNdp(it.ndpOwner)
        }
        discovery.onLinksChanged()
    }

    /** The consumer admitted a link we dialed. */
    private fun markAdmitted(linkGen: Long) {
        // A missing entry means the link has already closed.
        val e = exchanges[linkGen] ?: return
        if (!e.admitted) {
            e.admitted = true
            discovery.onLinksChanged()
        }
    }

    // -------- teardown --------

    /** Fail every pending dial and cancel every exchange that has no socket yet. */
    fun cancelAll(reason: String) {
        // The loop runs over a copy because entries are removed during it. completeExceptionally
        // does nothing on a future that is already done.
        for (a in pendingByNonce.values.toSet()) {
            pendingByNonce.remove(a.nonceHex)
            WifiRadio.scheduler.cancel(a.tickTag)
            log("native_fail", "initiator",
                "ms" to (SystemClock.elapsedRealtime() - a.startedAtMs), "reason" to reason)
            a.result.completeExceptionally(IOException("native_fail:$reason"))
        }
        // The loop runs over a copy so the map can change while exchanges are being cancelled.
        for (e in exchanges.values.toList()) {
            if (!e.hasSocket()) e.cancel(reason)
        }
        // Links that already have a socket survive.
    }

    // -------- helpers --------

    /** Log and return the failure in one motion; call sites throw the result. */
    private fun nativeFail(role: String, reason: String, t0: Long): IOException {
        log("native_fail", role, "ms" to (SystemClock.elapsedRealtime() - t0), "reason" to reason)
        return IOException("native_fail:$reason")
    }

    private fun log(event: String, reason: String, vararg extra: Pair<String, Any?>) {
        // Room for "reason" plus the extra fields, with "reason" always first.
        val fields = ArrayList<Pair<String, Any?>>(extra.size + 3)
        fields.add("reason" to reason)
        fields.addAll(extra)
        WifiLog.emit(WifiLog.discovery(event, *fields.toTypedArray()))
    }
}
