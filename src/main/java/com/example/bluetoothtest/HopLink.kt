/*
 * Runs one encrypted hop. It starts directly on its Bluetooth session and can later move to a
 * CarrierSet that adds Wi-Fi carriers. Before activation, reads come from the session, and
 * onRawBwf1 consumes caps records; noteFirstHeader and noteContentForwarded let the HopCapsPlan
 * decide when to send our own caps. When a bearer is chosen, activate builds the set, attaches the
 * session as carrier 0, starts the agent and a pump thread. From then on, writes go through the
 * set and reads come from the delivered queue that HostImpl fills. hopLock orders this switch
 * against writers.
 */
package com.example.bluetoothtest

import java.io.Closeable
import java.io.IOException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

/**
 * A fresh agent for a newly up link, on the real Wi-Fi environment.
 */
internal fun newHopAgent(ports: WifiHopPorts): WifiHopAgent = WifiHopAgent(ports, RealWifiEnv)

/**
 * Next record, with BWF1 records consumed inline.
 */
internal fun SecureRecordReader.readSkippingBwf1(): SecureRecord {
    while (true) {
        val
                record = read()
        // BWF1 records are dropped here without being decoded, so callers of this extension never
        // see the caps exchange.
        if (record.type == SecureRecordType.BWF1) continue
        return record
    }
}

/**
 * Bluetooth capacity is learned only when both the accept and the send
 * carriers are Bluetooth.
 */
internal fun learnsBluetoothCapacity(acceptKind: CarrierKind, sendKind: CarrierKind): Boolean =
    acceptKind == CarrierKind.BLUETOOTH && sendKind == CarrierKind.BLUETOOTH

/**
 * The hop hub.
 *
 * One [HopLink] governs one encrypted hop (a relay leg or a stream seat). It starts on the
 * hop's own [SecureBluetoothSession]; once both sides have exchanged BWF1 caps through the
 * [HopCapsPlan] and a bearer is chosen, it moves the hop onto a [CarrierSet] whose Wi-Fi
 * carriers are driven by a [WifiHopAgent]. Callers use [writer] and [reader] in either state.
 */
internal class HopLink(
    val role: HopCapsPlan.HopRole,
    val session: SecureBluetoothSession,
    private val closeRaw: () -> Unit,
    private val anyLocalSwitchOn: () -> Boolean,
    private val log: (String) -> Unit,
    private val owner: HopOwner,
    private val newAgent: (WifiHopPorts) -> WifiHopAgent?,
    neighbourIsRelay: Boolean = false,
    carrier0IsBluetooth: Boolean = true,
    private val localCaps: () -> Bwf.Caps = {
        WifiLocalCaps.build(RealWifiEnv, session.hopWifiKey != null)
    },
    private val nanoClock: () -> Long = { System.nanoTime() },
) : Closeable {
    /** Fixed for the hop's whole lifetime. */
    val mode: HopWifiGate.Mode =
        HopWifiGate.mode(
            session.wifiReadOptIn,
            anyLocalSwitchOn(),
            carrier0IsBluetooth,
        )

    // The plan uses the fixed mode. In OFF mode it never says our caps are due, and only ACTIVE
    // mode can reach a role choice.
    private val plan = HopCapsPlan(
        role,
        mode,
        WifiHopGate.peerCapable(session),
        session.wifiBuildTagGate,
        neighbourIsRelay,
    )

    // This is a short hex tag for thread names. The counter is masked to 16 bits and padded, so
    // the first hop is 0001 and the 65536th wraps to 0000.
    private val id = nextId.incrementAndGet().and(0xffff).toString(16).padStart(4, '0')
    // Stream roles log to the stream hop log, and both relay roles log to the relay log.
    private val hopLog = if (role == HopCapsPlan.HopRole.STREAM_PARENT || role == HopCapsPlan.HopRole.STREAM_CHILD) WifiHopKind.STREAM.log else WifiHopKind.RELAY.log

    /** Record types whose sequence numbers the carrier set governs. */
    private val governedTypes: Set<SecureRecordType> = HopRecordTypes.content(role)

    // The same tickets are shared by the marker codec, the agent ports and offerCarrier, which
    // registers each new carrier's ticket here.
    private val tickets = CarrierTickets()
    // Guards the move from session to carrier set. Activation publishes carriers under this lock,
    // and every write path checks carriers under it, so no session write can interleave with the
    // publication.
    private val hopLock = Any()
    private val closed = AtomicBoolean(false)
    // Makes activate run at most once, even when it fails part way.
    private val activated = AtomicBoolean(false)
    // endAgent and closeCarriers can both be reached from close and from activate's race paths;
    // these flags make the second call a no-op.
    private val agentEnded = AtomicBoolean(false)
    private val carriersClosed = AtomicBoolean(false)
    // Ensures owner.hopEnded is called at most once per hop.
    private val endReported = AtomicBoolean(false)
    /** Once-per-hop latches for [noteFirstHeader] and [noteContentForwarded]. */
    private val firstHeaderDone = AtomicBoolean(false)
    private val contentForwardedDone = AtomicBoolean(false)

    // Stays null before activation, and also when newAgent returns null.
    @Volatile private var agent: WifiHopAgent? = null
    // Null until activation publishes the set. Once it is non-null, writer, reader and control
    // traffic all take the carrier-set path.
    @Volatile private var carriers: CarrierSet? = null
    @Volatile private var chosenBearer: WifiBearer? = null
    // Set by noted on the writing side and cleared by Source.read, which then runs activate on the
    // reading thread.
    @Volatile private var pendingActivation = false
    // Set by a malformed BWF1. After that, incoming caps and note calls are ignored.
    @Volatile private var wifiEnded = false
    @Volatile private var pump: Thread? = null
    /** The first governed record type written; later governed types are sent unsequenced. */
    @Volatile private var space: SecureRecordType? = null

    /** Records handed over by the carrier set, waiting for [reader]. */
    private val delivered = LinkedBlockingQueue<SecureRecord>(HOP_DELIVERED_CAPACITY)
    // Only the first end reason is kept. Source.read reports it once delivered is empty.
    @Volatile private var ended: Ended? = null

    private val seqLock = Any()
    // Starts at -1, so a first sequence of 0 is accepted. After that, governed sequences must
    // strictly increase.
    private var lastGovernedSeq = -1L
    // The caps last advertised. They stay zero until sendOwnCapsRaw runs, and are then used for
    // the role choice and handed to the agent.
    @Volatile var ownCaps = Bwf.Caps(0, 0, 0)
        private set

    val writer: HopRecordSink = Sink()

    val reader: HopRecordSource = Source()

    init {
        // The session reader accepts Wi-Fi whenever the mode is not OFF, and this is decided once
        // here.
        if (mode != HopWifiGate.Mode.OFF) session.reader.acceptWifi = true
        // Registering lets HopLinks.switchOffAll reach this hop; close unregisters it.
        HopLinks.register(this)
    }

    // Reports Bluetooth until a carrier set exists.
    val acceptKind: CarrierKind get() = carriers?.acceptKind ?: CarrierKind.BLUETOOTH

    val sendKind: CarrierKind get() = carriers?.snapshot()?.sendKind ?: CarrierKind.BLUETOOTH

    /** Sequence number of a governed record, or null when it cannot be read. */
    private fun readableSequence(type: SecureRecordType, payload: ByteArray): Long? =
        try { HopSequence.of(type, payload) }
        catch (_: IllegalArgumentException) { null }
        catch (_: IOException) { null }

    /** Sends a record outside the governed sequence; returns the bytes accounted for it. */
    private fun sendHopRecord(set: CarrierSet, type: SecureRecordType, payload: ByteArray): Int =
        if (set.sendHopToSender(type, payload)) payload.size + 33 else 0

    // Called only from Source.read, before activation, so any activation it triggers runs on the
    // reading thread.
    private fun onRawBwf1(payload: ByteArray) {
        if (wifiEnded) return
        val record = try { WifiWire.decodeBwf1(payload) }
            catch (error: WifiWireException) {
                // An unknown kind is only logged and the hop carries on. Any other decode error
                // ends Wi-Fi negotiation for this hop.
                if (error.error == WifiWireError.KIND) {
                    log("bwf1_unexpected: kind=?")
                    return
                }
                wifiEnded = true
                log("bwf1_bad: hop=${role.name} | reason=${error.error}")
                return
            }
        when (record) {
            is Bwf.Caps -> {
                // A repeated caps record is rejected, and the first one is kept.
                if (!plan.onPeerCaps(record)) {
                    log("bwf1_unexpected: kind=1 | reason=caps_repeat")
                    return
                }
                // Because peerCapsSeen is true, the plan makes our caps due at once, whatever the
                // role, unless the mode is OFF or they were already sent.
                if (plan.shouldSendOwn(false, false, true)) sendOwnCapsRaw()
                // Returns null unless the mode is ACTIVE, our caps were sent, no choice was made
                // yet, and WifiRoles.choose finds a tuple.
                val choice = plan.attemptChoice(ownCaps)
                if (choice != null) {
                    chosenBearer = choice.bearer
                    activate()
                }
            }
            else -> log("bwf1_unexpected: kind=${record.kind}")
        }
    }

    fun noteFirstHeader() {
        if (wifiEnded) return
        // Only the first call counts, because the latch flips just once.
        if (!firstHeaderDone.compareAndSet(false, true)) return
        noted(firstHeaderSeen = true, contentForwarded = false)
    }

    fun noteContentForwarded() {
        if (wifiEnded) return
        // Only the first call counts, because the latch flips just once.
        if (!contentForwardedDone.compareAndSet(false, true)) return
        noted(firstHeaderSeen = false, contentForwarded = true)
    }

    /** Common tail of [noteFirstHeader]/[noteContentForwarded]: advertises own caps when the
     *  plan asks for it and, once a bearer is chosen, leaves activation to the next [reader] read. */
    private fun noted(firstHeaderSeen: Boolean, contentForwarded: Boolean) {
        // Tells the plan whether peer caps already arrived. If they did, our caps are due
        // immediately.
        if (!plan.shouldSendOwn(firstHeaderSeen, contentForwarded, plan.peer != null)) return
        if (wifiEnded) return
        sendOwnCapsRaw()
        val choice = plan.attemptChoice(ownCaps) ?: return
        chosenBearer = choice.bearer
        // This may run on a writing thread, so activation is left to the next reader read.
        pendingActivation = true
    }

    /** Advertises own caps straight on the Bluetooth session, not through [writer]. */
    private fun sendOwnCapsRaw() {
        // Real local caps are sent only in ACTIVE mode with a local switch on; otherwise Caps(0,
        // 0, 0) is advertised.
        val caps =
            if (mode == HopWifiGate.Mode.ACTIVE && anyLocalSwitchOn()) {
                localCaps()
            } else {
                Bwf.Caps(0, 0, 0)
            }
        // Stored before the write, so attemptChoice and the agent see exactly what was advertised.
        ownCaps = caps
        val record = caps.encode()
        // Write and flush happen together under hopLock, so they cannot interleave with Sink
        // writes or with the carriers being published.
        synchronized(hopLock) {
            session.writer.write(SecureRecordType.BWF1, record)
            session.writer.flush()
        }
    }

    /** Builds the carrier set, attaches the Bluetooth session as its primary carrier,
     *  starts the agent and then the pump. */
    private fun activate() {
        if (closed.get() || !activated.compareAndSet(false, true)) return
        pendingActivation = false
        // If building fails, the error is logged and the hop stays on the session. activated
        // remains set, so activation is never retried.
        val cs = try { buildCarrierSet() }
            catch (error: Exception) { internalError("carrier_set", error); return }
        var published = false
        try {
            // The closed check and the publication happen under hopLock, so a set is never
            // published after close has begun.
            published = synchronized(hopLock) {
                if (closed.get()) {
                    false
                } else {
                    // The hop's own session becomes carrier 0 with Bluetooth liveness rules.
                    cs.attachPrimary(
                        SessionCarrier(CarrierKind.BLUETOOTH, "hop", session,
                            CarrierLivenessPolicy.BLUETOOTH, false) {}, 0)
                    // Copies the current ciphertext ceiling; later changes arrive through
                    // Source.maxCiphertextBytes.
                    cs.setMaxCiphertextBytes(session.reader.maxCiphertextBytes)
                    carriers = cs
                    true
                }
            }
        } catch (error: Exception) {
            internalError("attach", error)
        }
        // A set that was never published is closed directly, because no other path can see it.
        if (!published) { runCatching { cs.close() }; return }
        // If close ran after publication, closeCarriers makes a second close harmless.
        if (closed.get()) { closeCarriers(cs); return }
        try {
            cs.onCallActive()
            val a = newAgent(PortsImpl()); agent = a
            // If close raced agent creation, the new agent is ended at once.
            if (closed.get()) { a?.let(::endAgent); return }
            // checkNotNull holds because a bearer is chosen only after attemptChoice has seen peer
            // caps.
            a?.onCapsExchanged(ownCaps, checkNotNull(plan.peer))
            a?.onVideo(local = true)
        } catch (error: Exception) {
            // After an agent failure the agent is ended, but the pump still starts, so the hop
            // keeps running over carrier 0.
            internalError("agent", error)
            agent?.let(::endAgent)
        }
        startPump(cs)
    }

    private fun internalError(stage: String, error: Exception) {
        // Logging failures are swallowed, so error reporting itself cannot throw.
        runCatching { log(WifiLog.upgrade("internal_error", "scope" to "hop", "stage" to stage, "error" to error.javaClass.simpleName)) }
    }

    private fun endAgent(a: WifiHopAgent) {
        if (agentEnded.compareAndSet(false, true)) runCatching { a.onCallEnded() }
    }

    private fun closeCarriers(set: CarrierSet) {
        if (carriersClosed.compareAndSet(false, true)) runCatching { set.close() }
    }

    // Queue capacity is recomputed from the owner's target. For example, 2000 kbit/s gives
    // 2000*1000/8*2/1200 = 416 records, while a null target gives 64. An unreadable governed
    // sequence throws.
    private fun buildCarrierSet(): CarrierSet = CarrierSet(
        cutover = CarrierCutover(),
        markers = WifiMarkerCodec(tickets),
        host = HostImpl(),
        threadPrefix = "hop-$id",
        queueCapacityRecords = {
            // Twice the target byte rate in 1200-byte units, never below 64.
            val kbps = owner.targetKbps() ?: 0
            maxOf(64, kbps * 1000 / 8 * 2 / 1_200)
        },
        nanoClock = nanoClock,
        contentTypes = governedTypes,
        sequenceOf = { t, p -> readableSequence(t, p) ?: throw IllegalArgumentException("Invalid hop record sequence") },
        passTypes = HopRecordTypes.PASS,
        hopLabel = if (role == HopCapsPlan.HopRole.STREAM_PARENT || role == HopCapsPlan.HopRole.STREAM_CHILD) "stream" else "relay",
    )

    /** The hop's inbound loop: reads the hop session and feeds every record into the
     *  carrier set as carrier 0. A read failure while open kills that carrier. */
    private fun startPump(set: CarrierSet) {
        // A daemon thread, so it never keeps the process alive.
        pump = thread(isDaemon = true, name = "hop-$id-pump") {
            try {
                while (!closed.get()) {
                    // Every session record enters the set as carrier 0, generation 0; reading
                    // blocks on the session.
                    set.onInbound(0, 0, session.reader.read())
                }
            } catch (error: Exception) {
                // Failures after close are expected, because close interrupts the pump and closes
                // the session, so they are ignored.
                if (!closed.get()) set.carrierDied(0, "read failed: ${error.javaClass.simpleName}")
            }
        }
    }

    /** Reader of the carrier currently accepting; the hop session's own reader otherwise. */
    fun measureReader(): SecureRecordReader {
        val c = carriers
        // Uses the accepting carrier's reader and falls back to the session when there is no set
        // or no link.
        val link = c?.linkOf(c.acceptCarrier)?.reader
        if (link != null) return link
        return session.reader
    }

    /** Writes a control record on the session before activation, through the carrier set after. */
    fun sendHopControl(type: SecureRecordType, payload: ByteArray) {
        // Before activation the record is written on the session without a flush. After activation
        // it goes through the set, outside the lock.
        val carrierSet = synchronized(hopLock) { carriers ?: run { session.writer.write(type, payload); return } }
        carrierSet.sendHopToSender(type, payload)
    }

    // Does nothing until an agent exists.
    fun onSwitchOff() { agent?.onSwitchOff() }

    /** True when Wi-Fi Direct was chosen or a Direct carrier is attached. */
    fun usesDirect(): Boolean = chosenBearer == WifiBearer.DIRECT ||
        carriers?.snapshot()?.kinds?.containsValue(CarrierKind.WIFI_DIRECT) == true

    override fun close() {
        // Only the first close acts. It ends the agent, closes carriers, interrupts the pump, then
        // drops the key, closes raw and closes the session, swallowing failures in the last three
        // steps.
        if (!closed.compareAndSet(false, true)) return
        HopLinks.unregister(this)
        agent?.let(::endAgent)
        carriers?.let(::closeCarriers)
        // Gives a reader blocked on the delivered queue an end reason to throw.
        if (ended == null) ended = Ended("closed", null)
        pump?.interrupt()
        runCatching { session.dropWifiKey() }
        runCatching { closeRaw() }
        runCatching { session.close() }
    }

    private class Ended(val reason: String, val cause: Exception?)

    // Receives the carrier set's callbacks. Records meant for the reader are pushed into delivered
    // through offer.
    private inner class HostImpl : CarrierSet.Host {
        override fun heard(carrierId: Int, generation: Int): Boolean = true

        override fun onHeartbeat(carrierId: Int, generation: Int, record: SecureRecord) {
            // Heartbeats are passed to the reader for every role except STREAM_CHILD.
            if (role != HopCapsPlan.HopRole.STREAM_CHILD) offer(record)
        }

        /**
         * Raw payload delivery is unused, because records arrive through deliverRecord.
         */
        override fun deliver(carrierId: Int, generation: Int, payload: ByteArray) {}

        override fun deliverRecord(carrierId: Int, generation: Int, type: SecureRecordType, payload: ByteArray) {
            offer(SecureRecord(type, payload))
        }

        override fun onHopRecord(carrierId: Int, record: SecureRecord) {
            offer(record)
        }

        override fun onWifiRecord(carrierId: Int, payload: ByteArray) {
            // Wi-Fi control records go to the agent and are dropped when there is none.
            agent?.onRecord(carrierId, payload)
        }

        override fun onCutoverAction(action: CarrierCutover.Action) {
            when (action) {
                // Keyframe and reassert requests are passed to the owner unchanged.
                CarrierCutover.Action.ForceLocalKeyframe -> owner.localKeyframeNeeded()
                CarrierCutover.Action.RequestPeerKeyframe -> owner.peerKeyframeNeeded()
                CarrierCutover.Action.ReassertState -> owner.reassertState()
                // Fragment handling needs no work on a hop.
                CarrierCutover.Action.ResetSendFragments, CarrierCutover.Action.SuppressFragments -> {}
                // The carrier set acts on every other action itself and never forwards it here.
                else -> {}
            }
        }

        override fun onSendCarrierChanged(sendOn: Int, kind: CarrierKind?, reason: String) {
            // The initial attach is not reported to the owner or logged.
            if (reason == "attach") return
            owner.sendCarrierChanged(kind ?: CarrierKind.BLUETOOTH)
            // A non-empty debug override wins; otherwise the switch hub decides between aware and
            // bluetooth.
            val requested = DebugTunables.wifiForceCarrier.ifEmpty {
                if (WifiSwitchHub.current().carrier) "aware" else "bluetooth"
            }
            val effective = when (kind) {
                CarrierKind.WIFI_AWARE -> "aware"
                CarrierKind.WIFI_DIRECT -> "direct"
                else -> "bluetooth"
            }
            // For example, a move to WIFI_DIRECT while the hub's carrier is on logs requested
            // aware, effective direct, why switch.
            val why = when {
                kind == null -> "none"
                kind.isWifi -> "switch"
                else -> "fallback"
            }
            log(WifiLog.carrier(hopLog, requested, effective, why))
        }

        override fun onEndSession(reason: String) {
            ended = ended ?: Ended(reason, null)
            if (endReported.compareAndSet(false, true)) {
                // The owner is told once, on its own daemon thread, so the carrier set's thread
                // never blocks on the owner.
                thread(isDaemon = true, name = "hop-$id-end") { owner.hopEnded(reason) }
            }
        }

        override fun heartbeatPayload(carrierId: Int): ByteArray? = null

        override fun bluetoothSilent(carrierId: Int): Boolean = false

        override fun onProgress(carrierId: Int, nowNs: Long) {}

        override fun onProtocolError(carrierId: Int, message: String) {
            log("bwf1_unexpected: carrier=$carrierId | reason=$message")
            // A protocol error kills only the carrier that raised it.
            carriers?.carrierDied(carrierId, message)
        }

        override fun onConsumerError(error: Exception) {
            // The first end reason wins, and the exception becomes the cause of the IOException
            // thrown by Source.read.
            ended = ended ?: Ended(error.message ?: "consumer", error)
        }

        override fun requeueUndelivered(cookies: List<Any>) {}

        override fun atFrameBoundary(): Boolean = true

        override fun renewalBusy(): Boolean = false

        override fun log(line: String) {
            // Strips the BENCHMARK prefix so hop lines match the hop's own log format.
            this@HopLink.log(line.removePrefix("BENCHMARK "))
        }

        /** Blocks until [delivered] takes the record or the hop closes. */
        private fun offer(record: SecureRecord) {
            // Retries every 100 ms while the 256-record queue is full. Once the hop closes, the
            // record is dropped.
            while (!closed.get() && !delivered.offer(record, 100L, TimeUnit.MILLISECONDS)) {}
        }
    }

    // Exposes the hop to the WifiHopAgent. Answers that depend on the carrier set are empty or -1
    // before activation.
    private inner class PortsImpl : WifiHopPorts {
        override val hopKind: WifiHopKind get() =
            if (role == HopCapsPlan.HopRole.STREAM_PARENT || role == HopCapsPlan.HopRole.STREAM_CHILD) WifiHopKind.STREAM else WifiHopKind.RELAY
        override fun isLinkInitiator(): Boolean = plan.localIsInitiator
        override val tickets: CarrierTickets get() = this@HopLink.tickets
        override fun optedIn(): Boolean = session.reader.acceptWifi
        /**
         * These three answers are constant for a hop.
         */
        override fun callActive(): Boolean = true
        override fun revealsDone(): Boolean = true
        override fun renewalRunning(): Boolean = false
        override fun hasWifiCarrier(): Boolean = carriers?.hasWifiCarrier() ?: false
        override fun fallbackCount(): Int = carriers?.fallbackCount ?: 0
        override fun sendRecord(record: Bwf): Boolean {
            val encoded = record.encode()
            synchronized(hopLock) {
                // Before activation the BWF1 is written and flushed on the session under hopLock;
                // after activation it is sent on carrier 0.
                if (carriers == null) {
                    session.writer.write(SecureRecordType.BWF1, encoded)
                    session.writer.flush()
                    return true
                }
            }
            return carriers?.sendHop(0, SecureRecordType.BWF1, encoded) ?: false
        }
        override fun uwCopy(): ByteArray? =
            if (closed.get()) null else wifiKeyFor(true, null, session.hopWifiKey)?.copyOf()
        override fun offerCarrier(carrier: WifiSocketCarrier): Int {
            // Returns -1 before activation or when the set refuses the carrier.
            val managed = carriers ?: return -1
            val id = managed.addCarrier(carrier)
            if (id < 0) return -1
            // The ticket is registered before the carrier is marked pending and then up, in that
            // order.
            tickets.register(id, carrier.ticket)
            managed.carrierPending(id)
            managed.carrierUp(id)
            return id
        }
        override fun carrierLink(reader: SecureRecordReader, writer: SecureRecordWriter): SecureBluetoothSession {
            // Each Wi-Fi carrier shares the session's other state but uses its own reader and
            // writer.
            return session.copy(reader = reader, writer = writer)
        }
        override fun carrierDied(id: Int, reason: String) { carriers?.carrierDied(id, reason) }
        override fun localReady(): Bwf.Ready = owner.wifiReady()
        override fun protocolViolation(carrierId: Int, reason: String) {
            WifiLog.emit("bwf1_unexpected: carrier=$carrierId | reason=$reason")
            // Carrier 0, the Bluetooth session, is never killed by a Wi-Fi protocol violation.
            if (carrierId != 0) carriers?.carrierDied(carrierId, "wifi_protocol_$reason")
        }
        override fun carrierSwitchOff() { carriers?.switchOff() }

        override fun carrierSample(id: Int): CarrierSample? {
            // Returns null before activation or for an id the snapshot does not know.
            val s = carriers?.snapshot() ?: return null
            val st = s.stats[id] ?: return null
            return CarrierSample(s.sendCarrier == id, st.bytesWritten, st.queuedContent, st.oldestQueuedAgeMs)
        }
        override fun bluetoothBudgetKbps(): Int? = owner.bluetoothBudgetKbps()
        override fun requestedMediaKbps(): Int? = owner.targetKbps()
        override fun qualityFallback() {
            carriers?.qualityFallback()
        }
    }

    private inner class Sink : HopRecordSink {
        override fun write(type: SecureRecordType, payload: ByteArray): Int {
            synchronized(hopLock) {
                // Before activation the session writer's own return value is passed back.
                if (carriers == null) return session.writer.write(type, payload)
            }
            val carrierSet = carriers ?: return 0
            // Types outside the governed set bypass sequencing.
            if (type !in governedTypes) {
                return sendHopRecord(carrierSet, type, payload)
            }
            // The first governed type written claims the sequence space, and other governed types
            // are sent unsequenced.
            val expectedType = space ?: type.also { space = it }
            if (type != expectedType) { log("hop_seq_mixed: hop=${role.name} | type=${type.wireValue}"); return sendHopRecord(carrierSet, type, payload) }
            val sequence = readableSequence(type, payload)
            if (sequence == null) { log("hop_seq_bad: hop=${role.name} | type=${type.wireValue}"); return sendHopRecord(carrierSet, type, payload) }
            synchronized(seqLock) {
                // For example, after sequence 5, writing 5 or 3 goes unsequenced, while 6 enters
                // the set's sink.
                if (sequence <= lastGovernedSeq) { log("hop_seq_regress: hop=${role.name} | type=${type.wireValue}"); return sendHopRecord(carrierSet, type, payload) }
                lastGovernedSeq = sequence
            }
            return carrierSet.sink.write(type, payload)
        }
        override fun flush() {
            synchronized(hopLock) {
                if (carriers == null) {
                    // Before activation, flush works on the session; after activation it only
                    // requests a flush from the set.
                    session.writer.flush()
                    return
                }
            }
            carriers?.requestFlush()
        }
    }

    private inner class Source : HopRecordSource {
        override fun read(): SecureRecord {
            while (true) {
                val carrierSet = carriers
                if (carrierSet == null) {
                    // A deferred activation runs here before the next read.
                    if (pendingActivation) { pendingActivation = false; activate(); continue }
                    val r = session.reader.read()
                    // Caps records are consumed before activation and never returned to the
                    // caller.
                    if (r.type == SecureRecordType.BWF1) { onRawBwf1(r.payload); continue }
                    return r
                }
                // Polls in 100 ms steps so that ended is rechecked.
                val next = try { delivered.poll(100, TimeUnit.MILLISECONDS) }
                    catch (_: InterruptedException) { Thread.currentThread().interrupt(); throw IOException("interrupted") }
                if (next != null) return next
                val end = ended
                // This is thrown only when the queue is empty, so records already queued are read
                // first.
                if (end != null) throw IOException("Wi-Fi hop ended: ${end.reason}", end.cause)
            }
        }
        override var maxCiphertextBytes: Int
            get() = session.reader.maxCiphertextBytes
            set(value) {
                // Under hopLock, so the session and a set being published get the same ceiling.
                synchronized(hopLock) {
                    session.reader.maxCiphertextBytes = value
                    carriers?.setMaxCiphertextBytes(value)
                }
            }
    }

    companion object {
        /** Capacity of the queue between the carrier set and [reader]. */
        const val HOP_DELIVERED_CAPACITY = 256
        /**
         * Shared by all hops in the process and used only for the id tags.
         */
        private val nextId = AtomicInteger()
    }
}
