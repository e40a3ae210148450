package com.example.bluetoothtest

import java.io.IOException
import java.util.BitSet
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

import kotlin.concurrent.thread

/**
 * Runs the store-forward protocol over one secure link.
 *
 * Three internal threads share the duplex link:
 *  - a reader thread reads records, runs the strict state machine and makes
 *    the admission decisions;
 *  - a writer thread owns the regular writes to [link] and multiplexes
 *    control records with the bundle jobs;
 *  - a watchdog enforces the deadlines and suspension by closing the link
 *    from outside.
 */
class StoreForwardLinkSession internal constructor(
    private val link: SecureBluetoothSession,
    private val node: StoreForwardNode,
    private val initiator: Boolean,
    private val closeLink: () -> Unit,
    private val log: (String) -> Unit = {},
    /** Record already read by the dispatcher as the session's first frame. */
    private val firstRecord: SecureRecord? = null,
    /** Called with the running chunk count after each chunk is written. */
    private val afterChunkWritten: (Int) -> Unit = {},
    private val transportLabel: String = "",
    private val setupMs: Long = -1L,
    private val appState: () -> String = { "" },
    private val chatCapable: Boolean = false,
    private val monotonicMs: () -> Long = { System.nanoTime() / 1_000_000L },
) {
    private val peer = link.peerNodeId
    private val limits = node.limits
    /** Grace for a wedged link to release after a close. */
    private val abandonGraceMs: Long get() = maxOf(limits.suspendGraceMs, 100L)
    // Bounded: with maxSummaryEntries of 100 the queue holds 316 records. enqueue throws when it
    // is full, and enqueueQuietly drops the record.
    private val control = LinkedBlockingQueue<StoreForwardMessage>(limits.maxSummaryEntries * 3 + 16)
    private val jobs = CopyOnWriteArrayList<ServeJob>()

    private val suspendRequested = AtomicBoolean(false)
    private val stopWriter = AtomicBoolean(false)
    private val drainThenStop = AtomicBoolean(false)
    private val linkClosed = AtomicBoolean(false)
    private val finished = AtomicBoolean(false)
    // Used with startNs only by the v1 timeouts. The v2 deadlines run on monotonicMs.
    @Volatile private var lastProgressNs = System.nanoTime()
    private val startNs = System.nanoTime()
    private val startMs = monotonicMs()

    // -- benchmark accounting --
    private val timeline = TransferTimeline()

    /** Whether this device speaks messaging v2. */
    private val v2Local = node.v2 != null
    private val v2Limits = node.v2?.limits ?: MessagingV2Limits()
    @Volatile private var v2Active = false
    /** HELLO version this device sent; decides whether inbound v2 messages are understood. */
    @Volatile private var ourHelloVersion = 1
    @Volatile private var chatActive = false
    @Volatile private var helloSent = false
    @Volatile private var helloReceived = false
    @Volatile private var peerSummaryDone = false
    private var tagGeneration = 0
    @Volatile private var tier = node.tierFor(peer, false)
    private val budget = ControlBudget(v2Limits, monotonicMs)
    private val summaryWindow = WindowCounter(v2Limits.summaryWindowMs, monotonicMs)
    /** Time of the last write, for chat keepalives. */
    @Volatile private var lastWriteMs = monotonicMs()
    @Volatile private var idleRequested = false
    @Volatile private var doneSent = false
    @Volatile private var doneReceived = false
    private val doneLock = Object()
    private var peerIsCarrier = false
    /** Idle deadlines for this session; null until a v2 HELLO. */
    @Volatile private var deadlines: SessionDeadlines? = null

    /** Bundles offered to the peer in a SUMMARY, so a chat does not offer them twice. */
    private val offered = ConcurrentHashMap<String, StoredBundle>()

    /** WANTs this side is serving. */
    @Volatile internal var wantsServed = 0
    /** WANTs answered UNKNOWN. */
    private var unknownWants = 0
    /** CANCELs handled from the peer. */
    @Volatile internal var cancelsServed = 0

    // -- things the reader and writer touch together --
    private val served: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val wants = ConcurrentHashMap<String, Wanted>()
    private val reservedBytes = AtomicLong()
    private var cardOffer: CardOffer? = null
    private var cardsReceived = 0
    private var tagTable: Map<String, Set<NodeId>> = emptyMap()
    private val chunksSent = AtomicInteger()
    private val bytesSent = AtomicLong()
    private var chunksReceived = 0
    private var bytesReceived = 0L
    private var duplicates = 0
    private var poisoned = 0
    private val completed = Collections.synchronizedList(mutableListOf<StoreForwardCompletion>())
    private val refusals = ConcurrentHashMap<StoreForwardRefusal, Int>()

    private var summaryEntriesReceived = 0
    @Volatile private var peerDoneReason: StoreForwardDoneReason? = null
    @Volatile private var writerFailed = false
    @Volatile private var forcedOutcome: StoreForwardSyncOutcome? = null
    /** Counted down once the reader thread has finished. */
    private val readerDone = CountDownLatch(1)
    /**
     * Set when our DONE goes out after the peer's DONE was already received
     * on another thread. The writer then closes the link once the DONE is
     * flushed, so the reader is woken from its blocking read instead of
     * idling out the timeout.
     */
    @Volatile private var wakeReaderAfterDone = false
    @Volatile private var readerThread: Thread? = null
    @Volatile private var writerThread: Thread? = null
    @Volatile private var readFailure: Throwable? = null
    @Volatile private var readOutcome: StoreForwardSyncOutcome? = null
    @Volatile private var readDetail: String? = null
    private var legacyDetail: String? = null
    private val abandoned = AtomicBoolean(false)
    /** True once this responder admitted the exchange. */
    @Volatile private var admitted = false

    /**
     * Serialises computing the missing bundles and requesting them, so two
     * triggers cannot both request the same bundle.
     */
    private val pullLock = Object()

    /**
     * Summary entries held back because [inFlightFull] was true when they
     * arrived. Retried in summary order when a request is answered or a
     * bundle completes.
     */
    private val deferred = ArrayList<SummaryEntry>()
    /** SUMMARY entries the peer sent within the current chat window. */
    private val peerSummaryWindow = WindowCounter(v2Limits.summaryWindowMs, monotonicMs)

    /** Arrival of the last PING, for the minimum gap between PINGs. */
    private var lastPingReceivedMs = 0L
    /** Capability flags the peer declared in HELLO; zero on a v1 session. */
    @Volatile private var peerFlags = 0

    /**
     * Ask the exchange to stop. The writer sends DONE(SUSPEND) and closes the
     * link; the watchdog forces the end after the suspend grace. Safe to call
     * from any thread.
     */
    fun requestSuspend() {
        suspendRequested.set(true)
    }

    /** The peer this exchange is with, whether or not admission has completed. */
    val peerId: NodeId get() = peer

    /** Which side opened the exchange. */
    val isInitiator: Boolean get() = initiator

    /** True once a version 2 HELLO has been received. */
    val isV2: Boolean get() = v2Active

    /** True while the link is held open for a chat. */
    val isChat: Boolean get() = chatActive

    /** Internal state of a running session, for diagnostics. */
    internal fun debugState(): String {
        val wants = this.wants.size
        val unanswered = this.wants.values.count { !it.answered }
        return "initiator=$initiator hello=$helloSent/$helloReceived summaryDone=$peerSummaryDone " +
            "done=$doneSent/$doneReceived peerDone=${peerDoneReason} wants=$wants/unanswered=$unanswered " +
            "deferred=${deferred.size} jobs=${jobs.count { !it.finished && !it.cancelled }} " +
            "chat=$chatActive finished=${finished.get()}"
    }

    /**
     * The user ended the chat. Lets outstanding transfers finish, then sends
     * DONE(IDLE). A no-op outside a chat session.
     */
    fun endChat() {
        if (!chatActive) return
        idleRequested = true
        maybeSendDone()
    }

    /**
     * Push bundles queued since the HELLO exchange as SUMMARY records.
     * No-op outside an active chat.
     */
    fun offerNewBundles() {
        if (!chatActive || doneSent || idleRequested || finished.get()) return
        // Pushed offers share the sliding summary window with the HELLO offers. With a limit of
        // 100 and 70 entries still in the window, at most 30 new bundles are offered.
        val room = limits.maxSummaryEntries - summaryWindow.total()
        if (room <= 0) return
        val fresh = node.offers(peer, peerIsCarrier, v2Active)
            .filterNot { offered.containsKey(it.idHex) }.take(room)
        if (fresh.isEmpty()) return
        fresh.forEach { offered[it.idHex] = it }
        summaryWindow.add(fresh.size)
        val entries = fresh.map { node.summaryEntry(it) }
        // Every pushed batch is marked last. In a chat the peer keeps accepting SUMMARY after a
        // last one, so each push stands on its own.
        entries.chunked(256).forEach { enqueueQuietly(StoreForwardMessage.Summary(it, last = true)) }
    }

    /** Re-run the pull planner now. A no-op before a v2 HELLO or after our DONE. */
    fun pullNow() {
        if (!helloReceived || !v2Active || doneSent || finished.get()) return
        // Failures, including a rate limit, are swallowed so a caller outside the reader is never
        // thrown at.
        runCatching { sendPulls() }
    }

    /**
     * Stop pulling a bundle: release its slot and send CANCEL. Chunks still
     * in flight are ignored for the cancel grace.
     */
    fun cancelBundle(bundleId: ByteArray) {
        if (!v2Active || finished.get()) return
        val id = sfHex(bundleId)
        val wanted = wants[id] ?: return
        if (wanted.answered) return
        // Marking it answered keeps it from holding up DONE. The nonzero cancelledUntilMs below
        // lets sendPullsLocked ask for it again.
        wanted.answered = true
        node.v2?.release(id)
        wanted.cancelledUntilMs = monotonicMs() + v2Limits.cancelGraceMs
        enqueueQuietly(StoreForwardMessage.Cancel(bundleId))
        maybeSendDone()
    }

    fun run(): StoreForwardSyncResult {
        node.registerSession(this)
        val writer = thread(name = "StoreForwardWriter", isDaemon = true) { writerLoop() }
        writerThread = writer

        val watchdog = thread(name = "StoreForwardWatchdog", isDaemon = true) { watchdogLoop() }
        val appStateStart = runCatching { appState() }.getOrDefault("")
        var outcome = StoreForwardSyncOutcome.INTERRUPTED
        var detail: String? = null
        var interrupted = false
        try {
            // The reader gets its own thread so this one stays free to react
            // to interruption; a blocked read is released by closing the link.
            thread(name = "StoreForwardReader", isDaemon = true) { readerMain() }
            // Returns once the reader ends, or once it is abandoned after an interrupt or a
            // forceFinish.
            interrupted = awaitReader()
            readOutcome?.let {
                outcome = it
                detail = readDetail
            } ?: run {
                outcome = forcedOutcome ?: StoreForwardSyncOutcome.INTERRUPTED
                detail = if (interrupted) "interrupted" else "the link ignored close"
            }
            // legacyDetail only fills an empty detail, for example after a legacy peer's
            // DONE(ERROR).
            detail = detail ?: legacyDetail
        } finally {
            node.unregisterSession(this)
            // Hand back any slot still reserved by this session.
            node.v2?.let { engine -> wants.keys.forEach { engine.release(it) } }
        }

        // Only a COMPLETE session lets the writer drain queued records and jobs. Any other outcome
        // stops it at its next check.
        val complete = outcome == StoreForwardSyncOutcome.COMPLETE
        try {
            if (complete) {
                drainThenStop.set(true)
            } else {
                stopWriter.set(true)
            }
            // The writer gets progressTimeoutMs plus one second. If it is still alive, closing the
            // link releases a blocked write and it gets one more second.
            interrupted = joinWriter(writer, limits.progressTimeoutMs + 1000L) || interrupted
            if (writer.isAlive) {
                closeOnce()
                interrupted = joinWriter(writer, 1000L) || interrupted
            }
        } finally {
            // stopWriter is set again whatever path was taken. finished ends the watchdog loop,
            // and the interrupt cuts its sleep short.
            stopWriter.set(true)
            finished.set(true)
            watchdog.interrupt()
        }

        // Persist the resume metadata so a dropped link resumes rather than re-sends.
        runCatching { node.store.flushAll() }
        interrupted = joinQuietly(watchdog, 1000L) || interrupted

        if (complete) {
            // Recorded only for COMPLETE, with the digest of what this session offered.
            runCatching { node.ledger.recordSync(NeighborLedger.neighborKey(peer), node.inventoryDigest(offered.values.toList())) }
        }
        // The outcome field uses forcedOutcome, set by the watchdog, the writer or awaitReader,
        // over the reader's.
        val result = StoreForwardSyncResult(
            peer = peer,
            outcome = forcedOutcome ?: outcome,
            chunksSent = chunksSent.get(),
            chunksReceived = chunksReceived,
            duplicateChunks = duplicates,
            poisonedChunks = poisoned,
            bytesSent = bytesSent.get(),
            bytesReceived = bytesReceived,
            completed = completed.toList(),
            cardOffer = cardOffer,
            refusals = refusals.toMap(),
            detail = detail,
            chat = chatActive,
        )
        // An admitted session that moved nothing gives back the exchange cooldown.
        if (admitted && cooldownRefundable(result)) {
            // Refunded only when this side admitted the exchange and the outcome was INTERRUPTED
            // or TIMEOUT, with no chunk moved either way and nothing completed.
            runCatching { node.refundExchangeCooldown(peer) }
        }
        log(
            "BENCHMARK store_forward session peer=${shortLabel(peer)} initiator=$initiator " +
                result.summary(),
        )
        // One line per bundle, then the whole session on one line.
        runCatching {
            val appStateEnd = runCatching { appState() }.getOrDefault("")
            timeline.bundleLines(transportLabel).forEach(log)
            log(timeline.sessionLine(
                "peer=${shortLabel(peer)} initiator=$initiator proto=${if (v2Active) 2 else 1} chat=$chatActive " +
                    "outcome=${result.outcome} opened=${result.opened.size + result.v2Messages.size} " +
                    "completed=${result.completed.size} dup=${result.duplicateChunks} poisoned=${result.poisonedChunks}",
                setupMs = setupMs,
                transport = transportLabel,
                appState = "$appStateStart->$appStateEnd",
            ))
        }
        // Restore an interrupt that arrived while waiting on the threads.
        if (interrupted) Thread.currentThread().interrupt()
        // A failure in the reader is the actual cause of the session dying;
        // rethrowing it lets the caller classify it. The lines above are
        // already logged.
        readFailure?.let { throw it }
        return result
    }

    private fun readerMain() {
        // Published so awaitReader and forceFinish can interrupt this thread and maybeSendDone can
        // tell it apart.
        readerThread = Thread.currentThread()
        try {
            exchangeLoop()
                .also { (out, det) -> readDetail = det; readOutcome = out }
        } catch (t: Throwable) {
            readFailure = t
        } finally {
            readerDone.countDown()
        }
    }

    private fun exchangeLoop(): Pair<StoreForwardSyncOutcome, String?> {
        var outcome = StoreForwardSyncOutcome.INTERRUPTED
        var detail: String? = null
        try {
            node.sweep()
            // A snapshot of the tag table. tagGeneration lets refreshContactsIfChanged rebuild it
            // when the contacts change.
            tagTable = node.tagTable()
            tagGeneration = node.contacts.generation
            // A v1 responder is refused before any HELLO. The peer gets DONE(RATE_LIMITED) and the
            // link closes.
            if (!initiator && !v2Local && !node.admitExchange(peer)) {
                forcedOutcome = StoreForwardSyncOutcome.RATE_LIMITED
                failWith(StoreForwardDoneReason.RATE_LIMITED)
                throw StoreForwardProtocolException("Exchange refused: this neighbour exchanged too recently")
            }
            // A v2 responder is admitted after HELLO (see onHello); a v1
            // responder is admitted here.
            if (!initiator && !v2Local) admitted = true

            // Only the initiator speaks first. The responder sends its HELLO from onHello.
            if (initiator) sendHello()
            // The dispatcher already consumed this frame, so it is handled before the first read
            // from the link.
            firstRecord?.let { handleRecord(it) }

            while (true) {
                if (doneSent && doneReceived) break
                // A peer DONE other than NORMAL or IDLE ends the wait at once.
                val reason = peerDoneReason
                // NORMAL and IDLE keep the loop reading until our own DONE is out as well.
                if (reason != null && reason != StoreForwardDoneReason.NORMAL &&
                    reason != StoreForwardDoneReason.IDLE
                ) {
                    break
                }

                val record = link.reader.read()
                // Checked after the read returns, so a record read after the session gave up is
                // never processed.
                if (abandoned.get()) {
                    // The session gave up on this read; leave through the
                    // exception path so the outcome is an interruption.
                    throw IOException("Exchange abandoned")
                }
                handleRecord(record)
            }
            // The loop breaks only after a peer DONE was received, so the else branch covers
            // NORMAL and IDLE. A writer failure still turns them into INTERRUPTED.
            outcome = when (peerDoneReason) {
                StoreForwardDoneReason.SUSPEND -> StoreForwardSyncOutcome.SUSPENDED_BY_PEER
                StoreForwardDoneReason.RATE_LIMITED -> StoreForwardSyncOutcome.RATE_LIMITED
                StoreForwardDoneReason.TIMEOUT,
                StoreForwardDoneReason.ERROR,
                -> StoreForwardSyncOutcome.INTERRUPTED
                else -> if (writerFailed) StoreForwardSyncOutcome.INTERRUPTED else StoreForwardSyncOutcome.COMPLETE
            }
        } catch (exc: Exception) {
            // An outcome forced by another thread or by a refusal wins over the exception's own
            // classification.
            val override = forcedOutcome
            outcome = override ?: when {
                // Both DONEs were exchanged and the writer closed the link to wake this thread, so
                // the failed read is the normal end of a complete exchange, not an interruption.
                wakeReaderAfterDone && doneSent && doneReceived && !writerFailed -> StoreForwardSyncOutcome.COMPLETE
                // failWith writes DONE directly on this thread. It is skipped when the writer has
                // already failed.
                exc is StoreForwardRateLimited && !writerFailed -> {
                    // Tell the peer we are leaving because of the limit, then close.
                    failWith(StoreForwardDoneReason.RATE_LIMITED)
                    StoreForwardSyncOutcome.RATE_LIMITED
                }
                exc is StoreForwardProtocolException && !writerFailed -> {
                    failWith(StoreForwardDoneReason.ERROR)
                    StoreForwardSyncOutcome.FAILED
                }
                else -> StoreForwardSyncOutcome.INTERRUPTED
            }
            // A COMPLETE outcome reached through the exception path carries no detail.
            if (outcome != StoreForwardSyncOutcome.COMPLETE) {
                detail = exc.message ?: exc.javaClass.simpleName
            }
        }
        return outcome to detail
    }

    /**
     * Waits for the reader to finish, escalating if it does not. Returns
     * whether the thread was interrupted while waiting, so the caller can
     * restore the flag once cleanup is done.
     */
    private fun awaitReader(): Boolean {
        var interrupted = false
        var giveUpNs = 0L
        do {
            try {
                if (readerDone.await(POLL_MS, TimeUnit.MILLISECONDS)) return interrupted
            } catch (e: InterruptedException) {
                // The caller is going away. Close the link so the blocked
                // threads can be released, and bound the wait from here on.
                if (!interrupted) {
                    interrupted = true
                    forcedOutcome = forcedOutcome ?: StoreForwardSyncOutcome.INTERRUPTED
                    stopWriter.set(true)
                    closeOnce()
                    // From the first interrupt the wait is bounded by abandonGraceMs, at least 100
                    // ms even when suspendGraceMs is zero. Before it, the loop waits without limit
                    // and relies on the watchdog to end the reader.
                    giveUpNs = System.nanoTime() + abandonGraceMs * 1_000_000
                }
            }
            if (abandoned.get()) return interrupted
        } while (giveUpNs == 0L || System.nanoTime() < giveUpNs)
        // A close was issued and the read still has not returned.
        readerThread?.interrupt()
        // The reader ignored both the close and the interrupt. Marking it abandoned makes run skip
        // joining the writer and makes a late read leave through an exception.
        abandoned.set(true)
        return interrupted
    }

    /**
     * An interrupted or timed-out session that moved no chunks and completed
     * nothing gives back the exchange cooldown.
     */
    private fun cooldownRefundable(result: StoreForwardSyncResult): Boolean =
        (result.outcome == StoreForwardSyncOutcome.INTERRUPTED ||
            result.outcome == StoreForwardSyncOutcome.TIMEOUT) &&
            result.chunksSent == 0 && result.chunksReceived == 0 && result.completed.isEmpty()

    /**
     * Joins [thread] for up to [timeoutMs]. Returns true, after closing the
     * link, if this thread was interrupted while waiting.
     */
    private fun joinQuietly(thread: Thread, timeoutMs: Long): Boolean {
        return try {
            thread.join(timeoutMs)
            false
        } catch (e: InterruptedException) {
            closeOnce()
            true
        }
    }

    /** Waits for the writer to finish, unless the session was abandoned. */
    private fun joinWriter(writer: Thread, timeoutMs: Long): Boolean {
        if (abandoned.get()) return false
        return joinQuietly(writer, timeoutMs)
    }

    private fun forceFinish() {
        stopWriter.set(true)
        closeOnce()
        // Close first, then interrupt both threads, then abandon them.
        if (readerDone.await(abandonGraceMs, TimeUnit.MILLISECONDS)) return
        // The close alone did not end the reader within the grace. The interrupts also wake a
        // writer waiting on the queue or a thread asleep.
        readerThread?.interrupt()
        writerThread?.interrupt()
        if (readerDone.await(abandonGraceMs, TimeUnit.MILLISECONDS)) return
        runCatching { log("BENCHMARK message_v2 session abandoned peer=${shortLabel(peer)} reason=link_ignored_close") }
        abandoned.set(true)
    }

    private fun handleRecord(record: SecureRecord) {
        // Any record at all is proof of life.
        lastProgressNs = System.nanoTime()
        deadlines?.inbound()
        timeline.onWireIn(record.payload.size)
        if (record.type != SecureRecordType.STORE_FORWARD) {
            throw StoreForwardProtocolException("Unexpected record ${record.type} in a store-forward session")
        }
        val message = try {
            // Extension messages are decoded only when this device speaks v2.
            StoreForwardWire.decode(record.payload, v2 = v2Local)
        } catch (exc: IllegalArgumentException) {
            throw StoreForwardProtocolException(exc.message ?: "Malformed store-forward message")
        }
        if (v2Active) enforceControlBudget(message)
        when (message) {
            is StoreForwardMessage.Hello -> onHello(message)
            is StoreForwardMessage.Card -> {
                if (v2Active) {
                    cardsReceived++
                    if (cardsReceived > v2Limits.maxCardsPerExchange) {
                        throw StoreForwardProtocolException("Too many CARD records")
                    }
                }
                // Each CARD costs a signature check; a non-contact's share is
                // bounded by the asymmetric budget.
                if (v2Active && !budget.asymmetric(tier.contact)) {
                    throw StoreForwardRateLimited("Too many signature checks for a non-contact")
                }
                cardOffer = node.onCardFromLink(message.card, peer)
                log("Store-forward card from ${shortLabel(peer)}: $cardOffer")
                // An accepted card may make bundles already held from this peer readable.
                if (node.v2 != null) onCardOutcome(cardOffer!!)
            }
            is StoreForwardMessage.Summary -> onSummary(message)
            is StoreForwardMessage.Want -> onWant(message)
            is StoreForwardMessage.Header -> onHeader(message)
            is StoreForwardMessage.Chunk -> onChunk(message)
            is StoreForwardMessage.Reply -> onReply(message)
            is StoreForwardMessage.DeliveredLocal -> node.onDeliveredLocal(message.bundleId, peer)
            is StoreForwardMessage.Done -> {
                // A v1 peer treats an unknown HELLO version as an error, so an
                // ERROR before any HELLO after we offered version 2 marks the
                // peer as legacy.
                if (ourHelloVersion == 2 && !helloReceived &&
                    message.reason == StoreForwardDoneReason.ERROR
                ) {
                    // A v1 peer answers an unknown HELLO version with DONE(ERROR) before sending
                    // any HELLO. Marking it legacy makes a later sendHello offer version 1.
                    node.v2?.markLegacy(peer)
                    legacyDetail = "peer does not speak Messaging v2"
                }
                // doneReceived is set before the IDLE check, so a DONE(IDLE) outside a chat is
                // still recorded before the session fails.
                doneReceived = true
                peerDoneReason = message.reason
                // A chat session is over when either side says so. Our own
                // IDLE sets idleRequested in endChat(); a peer IDLE reaching
                // here first means the other device ended it.
                if (message.reason == StoreForwardDoneReason.IDLE) {
                    if (!chatActive) {
                        throw StoreForwardProtocolException("DONE(IDLE) outside a chat session")
                    }
                    if (!idleRequested) {
                        runCatching { log("BENCHMARK message_v2 chat end peer=${shortLabel(peer)} why=peer_ended") }
                    }
                    idleRequested = true
                }
            }
            is StoreForwardMessage.Cancel -> onCancel(message)
            StoreForwardMessage.Ping -> onPing()
        }
        maybeSendDone()
    }

    /** Bound the cheap control records a v2 peer can make this side process. */
    private fun enforceControlBudget(message: StoreForwardMessage) {
        // HELLO, HEADER, CHUNK, CARD and DONE are not counted here. CARD and non-bulk HEADER draw
        // on the asymmetric budget instead.
        val counted = message is StoreForwardMessage.Summary ||
            message is StoreForwardMessage.Want ||
            message is StoreForwardMessage.Cancel ||
            message == StoreForwardMessage.Ping ||
            message is StoreForwardMessage.Reply ||
            // Every DELIVERED_LOCAL triggers an erase, so it counts as well.
            message is StoreForwardMessage.DeliveredLocal
        if (counted && !budget.control()) {
            throw StoreForwardRateLimited("Too many control records")
        }
    }

    private fun sendHello() {
        if (helloSent) return
        helloSent = true
        // The initiator names the version it can offer. A responder names
        // whatever the initiator offered so the two cannot disagree about the
        // wire format.
        val version = when {
            !initiator -> ourHelloVersion
            !v2Local -> 1
            node.v2?.isLegacy(peer) == true -> 1
            else -> 2
        }
        ourHelloVersion = version
        // carrier = false here, because the peer's HELLO, which decides peerIsCarrier, may not
        // have arrived yet.
        val offers = node.offers(peer, peerIsCarrier = false, v2Mode = version == 2)
        // Flag bit 1: pulls are accepted; bit 0: ready for a chat.
        var chatFlags = 0
        if (version == 2) {
            // Version 2 always sets the pull flag (2), and a chat-capable device adds 1, giving 3.
            // Version 1 sends no flags.
            chatFlags = StoreForwardHelloFlags.FILES
            if (chatCapable) chatFlags = chatFlags or StoreForwardHelloFlags.CHAT
        }
        enqueue(
            StoreForwardMessage.Hello(
                version,
                node.freeForeignBytes(),
                node.dailyRemainingBytes(peer),
                node.inventoryDigest(offers),
                flags = chatFlags,
            ),
        )
        runCatching { node.ownCard }.onSuccess { enqueue(StoreForwardMessage.Card(it)) }
    }

    private fun onHello(hello: StoreForwardMessage.Hello) {
        if (helloReceived) throw StoreForwardProtocolException("Repeated HELLO")
        if (hello.version != 1 && (!v2Local || hello.version != 2)) {
            throw StoreForwardProtocolException("Unsupported store-forward version ${hello.version}")
        }
        // A v2 responder decides admission here, once the declared version
        // and chat flag are known, before any further work for the peer.
        if (!initiator && v2Local) {
            // The contact check applies only when the peer declared a chat.
            val declaredChat = hello.version == 2 && (hello.flags and StoreForwardHelloFlags.CHAT) != 0
            val contact = declaredChat && node.v2?.isContact(peer) == true
            // A refusal writes DONE(RATE_LIMITED) directly, closes the link and forces the outcome
            // before the throw reaches exchangeLoop.
            if (!node.admitExchangeAfterHello(peer, contact)) {
                forcedOutcome = StoreForwardSyncOutcome.RATE_LIMITED
                failWith(StoreForwardDoneReason.RATE_LIMITED)
                throw StoreForwardProtocolException("Exchange refused: this neighbour exchanged too recently")
            }
            admitted = true
        }
        // A responder adopts the initiator's version. An initiator requires its own version
        // echoed, so one that offered 2 and receives 1 fails the session.
        if (!helloSent) {
            // The responder answers at the version the initiator offered,
            // which is always a version this device speaks.
            ourHelloVersion = if (v2Local && hello.version == 2) 2 else 1
        } else if (hello.version != ourHelloVersion) {
            throw StoreForwardProtocolException("Store-forward version mismatch")
        }
        helloReceived = true
        timeline.onHelloReceived()
        // A peer declaring free foreign quota is treated as a carrier, and that is passed to
        // node.offers.
        peerIsCarrier = hello.freeQuotaBytes > 0
        if (hello.version == 2) {
            v2Active = true
            peerFlags = hello.flags
            // A chat needs both sides: this device must be chat-capable and the peer must set flag
            // bit 0.
            chatActive = chatCapable && (hello.flags and StoreForwardHelloFlags.CHAT) != 0
            tier = node.tierFor(peer, true)
            // From HELLO onwards an idle link is handled by the deadlines.
            deadlines = SessionDeadlines(chatActive, limits, v2Limits, monotonicMs)
                .also { it.inbound() }
        }
        // Sent only now for the responder, with the version settled above. For the initiator this
        // is a no-op.
        sendHello()
        // Receipts queued for this peer go out with the exchange.
        if (v2Active) runCatching { node.v2?.flushReceipts(peer, force = true) }
        val offers = node.offers(peer, peerIsCarrier, v2Active).take(limits.maxSummaryEntries)
        offers.forEach { offered[it.idHex] = it }
        // In a chat the offers draw on the summary window as soon as they are made.
        if (chatActive) summaryWindow.add(offers.size)
        val entries = offers.map { node.summaryEntry(it) }
        if (entries.isEmpty()) {
            // An empty SUMMARY is still sent so the peer can mark the summary done and reach DONE.
            enqueue(StoreForwardMessage.Summary(emptyList(), last = true))
        } else {
            // Entries go out 256 per SUMMARY, and only the batch that reaches the end is marked
            // last. With 600 entries the batches are 256, 256 and 88, and only the third has (2 +
            // 1) * 256 = 768 >= 600.
            entries.chunked(256).forEachIndexed { index, chunk ->
                enqueue(StoreForwardMessage.Summary(chunk, last = (index + 1) * 256 >= entries.size))
            }
        }
        if (v2Active) sendPulls()
    }

    private fun onSummary(summary: StoreForwardMessage.Summary) {
        if (!helloReceived) throw StoreForwardProtocolException("Unexpected SUMMARY")
        refreshContactsIfChanged()
        // Outside a chat only one SUMMARY sequence is allowed, ending with the last flag.
        if (peerSummaryDone && !chatActive) throw StoreForwardProtocolException("Unexpected SUMMARY")
        // In a chat, a SUMMARY after our DONE is dropped without error.
        if (chatActive && doneSent) return
        // A chat counts entries over a sliding window; otherwise the total
        // for the session is capped.
        if (chatActive) {
            // Example: with a limit of 100, a SUMMARY that takes the window total to 101 fails the
            // session.
            peerSummaryWindow.add(summary.entries.size)
            if (peerSummaryWindow.total() > limits.maxSummaryEntries) {
                throw StoreForwardProtocolException("Too many SUMMARY entries")
            }
        } else {
            summaryEntriesReceived += summary.entries.size
            if (summaryEntriesReceived > limits.maxSummaryEntries) {
                throw StoreForwardProtocolException("Too many SUMMARY entries")
            }
        }
        // Lowest priority class first, then fewest chunks, then earliest expiry.
        val ordered = summary.entries.sortedWith(
            compareBy<SummaryEntry>({ it.priorityClass }, { it.chunkCount }, { it.expiryHour }),
        )
        for (entry in ordered) {
            // An entry for a bundle already in `wants` is a duplicate.
            if (wants.containsKey(entry.idHex)) continue
            // Once any entry is deferred, later ones queue behind it even when a slot is free, so
            // admission keeps the sorted summary order.
            if (v2Active && (deferred.isNotEmpty() || inFlightFull())) {
                deferred.add(entry)
                continue
            }
            admit(entry)
        }
        if (summary.last) peerSummaryDone = true
    }

    /** All in-flight slots are held. */
    private fun inFlightFull(): Boolean {
        val engine = node.v2 ?: return false
        return engine.reservationCount() >= v2Limits.maxInFlightBundles
    }

    private fun onCardOutcome(outcome: CardOffer) {
        if (outcome != CardOffer.AUTO_ACCEPTED) return
        // A card accepted in this exchange may be the one that makes a
        // queued bundle readable, so open what is pending from the peer now.
        refreshContactsIfChanged()
        val delivered = node.openPendingFrom(peer)
            .filter { it -> it is StoreForwardCompletion.V2Message || it is StoreForwardCompletion.Opened }
        // Only V2Message and Opened completions are notified and added to this session's result.
        for (completion in delivered) node.notifyCompletion(peer, completion)
        completed.addAll(delivered)
    }

    private fun refreshContactsIfChanged() {
        if (node.v2 == null) return
        val generation = node.contacts.generation
        if (generation == tagGeneration) return
        tagGeneration = generation
        tagTable = node.tagTable()
        // A change in the contacts can change the peer's tier.
        if (v2Active) tier = node.tierFor(peer, true)
    }

    private fun admit(entry: SummaryEntry) {
        refreshContactsIfChanged()
        when (val admission = node.decide(entry, peer, reservedBytes.get(), tagTable, tier)) {
            is StoreForwardAdmission.Want -> {
                // Each missing chunk reserves 8192 bytes, the same chunk size outgoingLimitReached
                // assumes. Five missing chunks add 40960 bytes, which the next decide call sees.
                reservedBytes.addAndGet(admission.missing.cardinality() * 8192L)
                if (!admission.needHeader) {
                    // On a resume (header already held), chunks not listed as missing count as
                    // resumed. Ten chunks with 4 missing add 6.
                    timeline.resumedChunks += entry.chunkCount - admission.missing.cardinality()
                }
                // Without candidates from the decision, fall back to the
                // contacts behind the entry's tag.
                val candidates = admission.candidates.ifEmpty { tagTable[sfHex(entry.tag)] ?: emptySet() }
                // The missing set is cloned because outstanding bits are cleared as chunks arrive,
                // while the queued WANT still holds the original set.
                wants[entry.idHex] = Wanted(
                    entry, admission.role, candidates, admission.missing.clone() as BitSet,
                    headerReceived = !admission.needHeader,
                )
                enqueue(StoreForwardMessage.Want(entry.bundleId, admission.needHeader, entry.chunkCount, admission.missing))
            }
            is StoreForwardAdmission.AlreadyDelivered ->
                enqueue(StoreForwardMessage.DeliveredLocal(admission.bundleId))
            is StoreForwardAdmission.Skip -> refusals.merge(admission.reason, 1, Int::plus)
        }
    }

    /** Admit deferred entries in summary order while flow slots allow it. */
    private fun drainDeferred() {
        // An entry wanted by another path while it waited is dropped, not admitted twice.
        while (deferred.isNotEmpty() && !inFlightFull()) {
            val entry = deferred.removeAt(0)
            if (wants.containsKey(entry.idHex)) continue
            admit(entry)
        }
    }

    /** Request the bundles the v2 engine wants to pull from this peer. */
    private fun sendPulls() = synchronized(pullLock) { sendPullsLocked() }

    // Runs under pullLock, whether called from the reader, from pullNow or after a segment
    // completes.
    private fun sendPullsLocked() {
        val engine = node.v2 ?: return
        // Only a peer that advertised pull support (flag bit 1) is asked.
        if (peerFlags and StoreForwardHelloFlags.FILES == 0) return
        for (request in engine.pendingPulls(peer)) {
            val entry = request.entry
            val id = entry.idHex
            // An earlier request blocks a new one unless it was answered by a cancel.
            val prior = wants[id]
            // Skips an id whose request is still unanswered, or that was answered without a
            // cancel. Only a bundle this side cancelled (cancelledUntilMs set) is asked for again,
            // and its new Wanted replaces the old one.
            if (prior != null && (!prior.answered || prior.cancelledUntilMs == 0L)) continue
            when (val admission = node.decidePull(entry, peer, reservedBytes.get(), tier)) {
                is StoreForwardAdmission.Want -> {
                    // Each pull draws on the per-bundle WANT budget. Going over it ends the
                    // session as rate limited.
                    if (!budget.want(id)) {
                        engine.release(id)
                        throw StoreForwardRateLimited("Too many WANTs for one bundle")
                    }
                    reservedBytes.addAndGet(admission.missing.cardinality() * 8192L)
                    if (!admission.needHeader) {
                        timeline.resumedChunks += entry.chunkCount - admission.missing.cardinality()
                    }
                    wants[id] = Wanted(
                        entry, admission.role, admission.candidates,
                        admission.missing.clone() as BitSet,
                        headerReceived = !admission.needHeader,
                        pulled = true,
                    )
                    enqueue(
                        StoreForwardMessage.Want(
                            entry.bundleId,
                            admission.needHeader,
                            entry.chunkCount,
                            admission.missing,
                        ),
                    )
                }
                is StoreForwardAdmission.AlreadyDelivered -> Unit
                is StoreForwardAdmission.Skip -> refusals.merge(admission.reason, 1, Int::plus)
            }
        }
    }

    private fun onWant(want: StoreForwardMessage.Want) {
        val id = sfHex(want.bundleId)
        // A peer whose keys changed is served nothing; it gets the same
        // reply as for an unknown bundle.
        if (node.v2 != null) {
            // Checked before any lookup, so a peer whose keys changed learns nothing about which
            // bundles exist.
            val contact = node.contacts.get(peer)
            if (contact?.keysChanged == true) {
                enqueue(StoreForwardMessage.Reply(want.bundleId, StoreForwardRefusal.UNKNOWN))
                return
            }
        }
        // On a v2 link, a complete bundle of our own addressed to this peer
        // is served even if it was not offered in this session.
        val bundle = offered[id]?.let { node.store.get(id) }
            ?: if (v2Active) {
                // This fallback applies only to our own complete bundle addressed to this peer,
                // while it is still QUEUED or HANDED.
                node.store.get(id)?.takeIf {
                    it.role == BundleRole.OWN && it.peerNode == peer.toString() &&
                        it.complete && (it.state == BundleState.QUEUED || it.state == BundleState.HANDED)
                }
            } else {
                null
            }
        // A chunk count that differs from the stored bundle gets the same UNKNOWN reply as a
        // missing bundle.
        if (bundle == null || bundle.chunkCount != want.chunkCount) {
            // Unknown WANTs are capped at maxSummaryEntries per session. One more fails the
            // session.
            unknownWants++
            if (unknownWants > limits.maxSummaryEntries) {
                throw StoreForwardProtocolException("Too many unknown WANTs")
            }
            enqueue(StoreForwardMessage.Reply(want.bundleId, StoreForwardRefusal.UNKNOWN))
            return
        }
        if (v2Active && !budget.want(id)) throw StoreForwardRateLimited("Too many WANTs for one bundle")
        // served is only emptied on a v2 link (ServeJob.release), so on v1 each bundle is served
        // at most once per session.
        if (!served.add(id)) {
            // A second WANT for a bundle still being served.
            throw StoreForwardProtocolException("Repeated WANT")
        }
        // Active jobs are capped at maxSummaryEntries. Finished and cancelled jobs do not count.
        val active = jobs.count { !it.finished && !it.cancelled }
        if (active >= limits.maxSummaryEntries) {
            throw StoreForwardProtocolException("Too many WANTs")
        }
        jobs.add(ServeJob(bundle, want.needHeader, want.missing))
        wantsServed++
    }

    private fun onCancel(message: StoreForwardMessage.Cancel) {
        if (!v2Active) throw StoreForwardProtocolException("Unexpected CANCEL")
        if (!budget.cancel()) throw StoreForwardRateLimited("Too many CANCELs")
        val id = sfHex(message.bundleId)
        // Only the first active job for the id is cancelled. A CANCEL for an id not being served
        // still counts.
        jobs.firstOrNull { it.bundle.idHex == id && !it.finished && !it.cancelled }?.cancel()
        cancelsServed++
    }

    private fun onPing() {
        // Keepalives outside a chat are meaningless.
        if (!chatActive) throw StoreForwardProtocolException("Unexpected PING")
        val now = monotonicMs()
        // The first PING is always accepted, because lastPingReceivedMs starts at zero.
        if (lastPingReceivedMs != 0L && now - lastPingReceivedMs < v2Limits.pingMinGapMs) {
            throw StoreForwardProtocolException("PING more often than every ${v2Limits.pingMinGapMs / 1000} s")
        }
        lastPingReceivedMs = now
        log("BENCHMARK message_v2 chat ping_in peer=${shortLabel(peer)}")
    }

    private fun onHeader(message: StoreForwardMessage.Header) {
        val id = sfHex(message.header.bundleId)
        if (message.header.version == 3 && !v2Active) {
            throw StoreForwardProtocolException("Version 3 bundle in a version 1 exchange")
        }
        val wanted = wants[id] ?: throw StoreForwardProtocolException("Unrequested HEADER")
        // A HEADER after the WANT was answered, for example after our CANCEL, fails the session in
        // the same way as a repeat.
        if (wanted.headerReceived || wanted.answered) throw StoreForwardProtocolException("Repeated HEADER")
        try {
            // Opening a slot for a non-bulk bundle draws on the asymmetric
            // budget, which is tighter for a non-contact.
            if (v2Active && !message.header.isBulk && !budget.asymmetric(tier.contact)) {
                throw StoreForwardRateLimited("Too many slot opens for a non-contact")
            }
            node.beginReceive(message.header, wanted.entry, wanted.role, peer, wanted.candidates, tier)
            wanted.headerReceived = true
        } catch (exc: StoreForwardRateLimited) {
            // Rethrown unchanged so a rate limit never reaches the refusal handling below.
            throw exc
        } catch (exc: IllegalArgumentException) {
            // A StoreForwardRefused carries its own reason. Any other IllegalArgumentException
            // from beginReceive is reported as INVALID.
            val reason = (exc as? StoreForwardRefused)?.reason ?: StoreForwardRefusal.INVALID
            log("Store-forward header refused ($reason): ${exc.message}")
            // A refused open costs more of the same budget.
            if (v2Active && !message.header.isBulk && !budget.asymmetric(tier.contact, 2)) {
                // The refusal is charged again, with a weight of 2, on top of the draw made before
                // beginReceive.
                throw StoreForwardRateLimited("Too many failed slot opens for a non-contact")
            }
            // Marking the WANT answered lets maybeSendDone proceed, and the REPLY tells the sender
            // why.
            wanted.answered = true
            node.v2?.release(id)
            refusals.merge(reason, 1, Int::plus)
            enqueue(StoreForwardMessage.Reply(message.header.bundleId, reason))
        }
    }

    private fun onChunk(message: StoreForwardMessage.Chunk) {
        val id = sfHex(message.bundleId)
        val wanted = wants[id]
        // A chunk already in flight when the CANCEL left is an accident, not
        // a protocol violation; ignore it for the grace window.
        if (wanted != null && wanted.cancelledUntilMs != 0L && monotonicMs() < wanted.cancelledUntilMs) {
            // Dropped without counting. Once the grace has passed, the same chunk is counted as a
            // duplicate below, because the entry is answered.
            return
        }
        // Chunks for an unwanted bundle, before its header, after an answer or for an index
        // already received all count as duplicates. The 1025th ends the session.
        if (wanted == null || !wanted.headerReceived || wanted.answered ||
            !wanted.outstanding[message.index]
        ) {
            // Unrequested chunks are counted rather than refused, up to a cap.
            duplicates++
            if (duplicates > 1024) throw StoreForwardProtocolException("Too many unrequested chunks")
            return
        }
        when (node.store.writeChunk(id, message.index, message.ciphertext)) {
            ChunkWriteResult.ACCEPTED -> {
                chunksReceived++
                timeline.onChunk(true, id, wanted.entry.priorityClass, wanted.entry.chunkCount, message.ciphertext.size)
                deadlines?.chunk()
                bytesReceived += message.ciphertext.size
                node.ledger.add(NeighborLedger.neighborKey(peer), message.ciphertext.size.toLong())
                if (v2Active) node.v2?.onBytesReceived(peer, message.ciphertext.size.toLong())
            }
            // A duplicate does not return early. It still clears the outstanding bit below and may
            // complete the bundle.
            ChunkWriteResult.DUPLICATE -> duplicates++
            ChunkWriteResult.POISONED -> {
                poisoned++
                log("Store-forward poisoned chunk ${message.index} of ${id.take(16)} from ${shortLabel(peer)}")
                if (poisoned > limits.maxPoisonedChunks) {
                    throw StoreForwardProtocolException("Too many poisoned chunks")
                }
                // The poisoned index stays outstanding, so the peer may send it again.
                return
            }
            ChunkWriteResult.UNKNOWN_BUNDLE ->
                throw StoreForwardProtocolException("Chunk for an unknown bundle")
        }
        wanted.outstanding.clear(message.index)
        val stored = node.store.get(id)
        // Continues only while the stored bundle is complete and still RECEIVING. Otherwise this
        // chunk just waits for the rest.
        if (stored == null || !stored.complete || stored.state != BundleState.RECEIVING) return
        timeline.onBundleComplete(true, id)
        val completion = node.onComplete(stored, peer)
        completed.add(completion)
        log("Store-forward bundle ${id.take(16)} complete from ${shortLabel(peer)}: $completion")
        if (completion is StoreForwardCompletion.V2Message && chatActive) {
            log("BENCHMARK message_v2 chat_recv peer=${shortLabel(peer)} id=${completion.message.messageIdHex.take(16)} createdMs=${completion.message.createdMs} arrivalMs=${completion.message.arrivalMs}")
        }
        node.notifyCompletion(peer, completion)
        // Every completion that settles the bundle here is acknowledged to
        // the sender with DELIVERED_LOCAL.
        val settles = completion is StoreForwardCompletion.Opened ||
            completion is StoreForwardCompletion.ReceiptOpened ||
            completion == StoreForwardCompletion.PendingContact ||
            completion is StoreForwardCompletion.V2Message ||
            completion == StoreForwardCompletion.V2Duplicate ||
            completion is StoreForwardCompletion.V2Receipts ||
            completion is StoreForwardCompletion.V2Segment
        if (settles) {
            enqueue(StoreForwardMessage.DeliveredLocal(stored.header.bundleId))
        }
        if (v2Active && completion is StoreForwardCompletion.Rejected) {
            // Typed, so the sender can stop resending the bundle.
            refusals.merge(StoreForwardRefusal.INVALID, 1, Int::plus)
            enqueue(StoreForwardMessage.Reply(stored.header.bundleId, StoreForwardRefusal.INVALID))
        }
        if (v2Active && completion is StoreForwardCompletion.V2Segment && !completion.completedFile) {
            // A segment of an unfinished file arrived; plan the next pulls.
            sendPulls()
        }
        // A slot may have been freed, so a deferred entry can take it now.
        if (v2Active) drainDeferred()
    }

    private fun onReply(message: StoreForwardMessage.Reply) {
        val wanted = wants[sfHex(message.bundleId)] ?: return
        wanted.answered = true
        node.v2?.release(sfHex(message.bundleId))
        if (message.reason != StoreForwardRefusal.SENT) {
            refusals.merge(message.reason, 1, Int::plus)
        }
        // The answered request freed a slot for a deferred entry.
        if (v2Active) drainDeferred()
        // A pulled bundle the peer no longer has is reported to the engine.
        if (v2Active && wanted.pulled && message.reason == StoreForwardRefusal.UNKNOWN) {
            runCatching { node.v2?.onSegmentUnavailable(sfHex(message.bundleId), peer) }
        }
    }

    private fun maybeSendDone() {
        synchronized(doneLock) {
            // DONE needs the peer's HELLO, its full summary, every WANT answered and nothing
            // deferred. In a chat it also needs a request to end.
            if (doneSent || !helloReceived || !peerSummaryDone) return
            if (wants.values.any { !it.answered }) return
            // Deferred entries still owe a decision of their own.
            if (deferred.isNotEmpty()) return
            // A chat session ends only when a side asks for it.
            if (chatActive && !idleRequested) return

            // Only another thread needs the writer to close the link. On the reader thread,
            // exchangeLoop sees both DONE flags after this record and leaves by itself.
            if (doneReceived && Thread.currentThread() !== readerThread) {
                // The peer's DONE is already in hand, so the reader has nothing
                // left to read; the writer closes the link once ours is flushed.
                wakeReaderAfterDone = true
            }
            // Set under doneLock before queuing, so concurrent callers queue at most one DONE.
            doneSent = true
            // Queued quietly, because callers on any thread must not throw here.
            enqueueQuietly(
                StoreForwardMessage.Done(
                    if (chatActive) StoreForwardDoneReason.IDLE else StoreForwardDoneReason.NORMAL,
                ),
            )
        }
    }

    /** Queue a control record; a full queue is a protocol failure. */
    private fun enqueue(message: StoreForwardMessage) {
        // A full queue throws. On the reader this ends the session as a protocol failure.
        if (!control.offer(message)) throw StoreForwardProtocolException("Outbound queue full")
    }

    /** Queue a record the session can live without and never throw. */
    private fun enqueueQuietly(message: StoreForwardMessage) {
        control.offer(message)
    }

    /** Whether one more chunk would exceed the tier's session or daily outgoing budget. */
    private fun outgoingLimitReached(): Boolean {
        val chunkSize = 8 * 1024L
        // A full 8 KiB is assumed for the next chunk, whatever its real size. With a 1048576-byte
        // session budget and 1045000 bytes sent, 1045000 + 8192 exceeds it and the job ends with
        // RATE.
        if (bytesSent.get() + chunkSize > tier.sessionBytesOut) return true
        val today = node.ledger.today(NeighborLedger.neighborKey(peer))
        // Bytes already sent today to this neighbour also count, including those from earlier
        // sessions.
        return today.bytesOut + chunkSize > tier.dailyBytesOut
    }

    private fun noteWritten() {
        lastWriteMs = monotonicMs()
        deadlines?.outbound()
    }

    private fun writeMessage(message: StoreForwardMessage) {
        val encoded = StoreForwardWire.encode(message)
        link.writer.write(SecureRecordType.STORE_FORWARD, encoded)
        timeline.onWireOut(encoded.size)
        noteWritten()
    }

    private fun failWith(reason: StoreForwardDoneReason) {
        // Written directly, ahead of anything still queued, then the link closes.
        runCatching {
            writeMessage(StoreForwardMessage.Done(reason))
            link.writer.flush()
        }
        closeOnce()
    }

    private fun closeOnce() {
        // compareAndSet makes closeLink run at most once, whichever thread gets here first. Its
        // errors are swallowed.
        if (linkClosed.compareAndSet(false, true)) runCatching { closeLink() }
    }

    private fun nextJob(): ServeJob? {
        jobs.removeAll { it.finished || it.cancelled }
        if (!v2Active) return jobs.firstOrNull()
        // Lowest priority class first, then the job with the fewest chunks left.
        return jobs.minWithOrNull(compareBy<ServeJob>({ it.priorityClass }, { it.remainingChunks }))
    }

    /** The writer thread: drains the control queue and the serve jobs onto the link. */
    private fun writerLoop() {
        // Control records are flushed only when there is nothing left to write. Chunks are flushed
        // one by one in ServeJob.
        var dirty = false
        try {
            while (!stopWriter.get()) {
                // Checked before the queue so a busy queue cannot hide a suspension.
                if (suspendRequested.get()) {
                    forcedOutcome = forcedOutcome ?: StoreForwardSyncOutcome.SUSPENDED_LOCAL
                    failWith(StoreForwardDoneReason.SUSPEND)
                    return
                }
                // Control records go before chunks, so a WANT or REPLY is not stuck behind a
                // bundle.
                val message = control.poll()
                if (message != null) {
                    writeMessage(message)
                    dirty = true
                    lastProgressNs = System.nanoTime()
                    continue
                }
                val job = nextJob()
                if (job != null) {
                    // writeNext writes one record per call, so control records can interleave with
                    // a bundle's chunks.
                    if (job.writeNext()) {
                        dirty = true
                        lastProgressNs = System.nanoTime()
                    }
                    continue
                }
                if (dirty) {
                    link.writer.flush()
                    dirty = false
                    // Our DONE is out and theirs is in hand; closing the link
                    // wakes the reader from its blocking read.
                    if (wakeReaderAfterDone && doneSent && doneReceived) {
                        closeOnce()
                        return
                    }
                }
                if (drainThenStop.get()) {
                    // While draining, the writer exits only once the queue is empty and no job is
                    // active. It does not wait on the queue meanwhile.
                    if (control.isEmpty() && jobs.none { !it.finished && !it.cancelled }) {
                        return
                    }
                    continue
                }
                // An open chat with nothing queued still sends a keepalive so
                // the peer can tell it from a dead link.
                if (chatActive && !doneSent &&
                    monotonicMs() - lastWriteMs >= v2Limits.pingIntervalMs
                ) {
                    writeMessage(StoreForwardMessage.Ping)
                    log("BENCHMARK message_v2 chat ping_out peer=${shortLabel(peer)}")
                    dirty = true
                    continue
                }
                // Wake up often enough that the suspend check above stays live.
                val waited = control.poll(POLL_MS, TimeUnit.MILLISECONDS)
                if (waited != null) {
                    writeMessage(waited)
                    dirty = true
                    lastProgressNs = System.nanoTime()
                }
            }
        } catch (e: Exception) {
            // An exception after a stop was requested is the expected result of the closed link,
            // not a writer failure.
            if (!stopWriter.get()) {
                writerFailed = true
                closeOnce()
            }
        }
    }

    private fun watchdogLoop() {
        try {
            var suspendSeenAt = 0L
            while (!finished.get()) {
                Thread.sleep(POLL_MS)
                if (suspendRequested.get()) {
                    // The grace starts counting the first time it is seen;
                    // past it the session is ended by force.
                    if (suspendSeenAt == 0L) suspendSeenAt = System.nanoTime()
                    // Example: with a 2000 ms grace, the end is forced on the first tick at least
                    // 2000 ms after the request was first seen.
                    if ((System.nanoTime() - suspendSeenAt) / 1_000_000 >= limits.suspendGraceMs) {
                        forcedOutcome = forcedOutcome ?: StoreForwardSyncOutcome.SUSPENDED_LOCAL
                        forceFinish()
                        return
                    }
                }
                val now = System.nanoTime()
                val deadlines = deadlines
                // Without v2 deadlines the v1 timeouts apply: no progress for progressTimeoutMs,
                // or the whole session running past sessionTimeoutMs.
                val expired = if (deadlines != null) {
                    // Recomputed each tick: an unanswered WANT or a job still serving counts as an
                    // active transfer for the deadlines.
                    deadlines.transferActive = wants.values.any { !it.answered } ||
                        jobs.any { !it.finished && !it.cancelled }
                    // The ceiling on how long a chat is kept open.
                    if (chatActive && !idleRequested &&
                        monotonicMs() - startMs > v2Limits.chatMaxMs
                    ) {
                        endChat()
                    }
                    deadlines.expired() != null
                } else {
                    (now - lastProgressNs) / 1_000_000 > limits.progressTimeoutMs ||
                        (now - startNs) / 1_000_000 > limits.sessionTimeoutMs
                }
                if (expired) {
                    // Which deadline was crossed and what the session held at the time.
                    if (deadlines != null) {
                        runCatching {
                            val reason = deadlines.expired()
                            val deadlineLine = deadlines.describe()
                            log("BENCHMARK message_v2 deadline peer=${shortLabel(peer)} reason=$reason $deadlineLine state=${debugState()}")
                        }
                    }
                    forcedOutcome = forcedOutcome ?: StoreForwardSyncOutcome.TIMEOUT
                    forceFinish()
                    return
                }
            }
        } catch (e: InterruptedException) {
        }
    }

    /** Serves one bundle the peer asked for; used only from the writer thread. */
    private inner class ServeJob(
        val bundle: StoredBundle,
        needHeader: Boolean,
        private val missing: BitSet,
    ) {
        @Volatile var cancelled = false
        @Volatile var finished = false
            private set
        private var headerPending = needHeader
        /**
         * nextIndex is -1 when nothing is missing. The job then ends with SENT right after the
         * header, if one is pending.
         */
        private var nextIndex = missing.nextSetBit(0)

        val priorityClass: Int get() = bundle.header.priorityClass

        /**
         * Example: missing {2, 5, 9} with nextIndex 5 counts bits 5 to 9, giving 2.
         */
        val remainingChunks: Int
            get() = if (nextIndex < 0) 0 else missing.get(nextIndex, maxOf(nextIndex, missing.length())).cardinality()

        /** Writes the next record of this job; returns whether anything was written. */
        fun writeNext(): Boolean {
            if (finished || cancelled) return false
            if (headerPending) {
                headerPending = false
                writeMessage(StoreForwardMessage.Header(bundle.header, 0))
                return true
            }
            // Indices this store does not hold are skipped, and the job can still end with SENT.
            while (nextIndex >= 0 && !bundle.has(nextIndex)) {
                nextIndex = missing.nextSetBit(nextIndex + 1)
            }
            if (nextIndex < 0) {
                finish(StoreForwardRefusal.SENT)
                return true
            }
            if (outgoingLimitReached()) {
                finish(StoreForwardRefusal.RATE)
                return true
            }
            val index = nextIndex
            // Advanced before the read, so a damaged index is never retried.
            nextIndex = missing.nextSetBit(nextIndex + 1)
            val ciphertext = runCatching { node.store.readChunk(bundle.idHex, index) }.getOrNull()
            if (ciphertext != null && bundle.header.verifyChunk(index, ciphertext)) {
                val chunkRecord = StoreForwardWire.encode(
                    StoreForwardMessage.Chunk(bundle.header.bundleId, index, ciphertext),
                )
                link.writer.write(SecureRecordType.STORE_FORWARD, chunkRecord)
                link.writer.flush()
                timeline.onWireOut(chunkRecord.size)
                timeline.onChunk(false, bundle.idHex, bundle.header.priorityClass, bundle.chunkCount, ciphertext.size)
                noteWritten()
                deadlines?.chunk()
                chunksSent.incrementAndGet()
                bytesSent.addAndGet(ciphertext.size.toLong())
                node.ledger.add(NeighborLedger.neighborKey(peer), bytesOut = ciphertext.size.toLong())
                afterChunkWritten(chunksSent.get())
                return true
            }
            // A stored chunk that cannot be read or verified ends the job.
            node.store.markCorrupt(bundle.idHex, "Stored chunk $index is damaged")
            log("Store-forward bundle ${bundle.idHex.take(16)} chunk $index is damaged; skipped")
            finish(StoreForwardRefusal.INVALID)
            return true
        }

        fun cancel() {
            cancelled = true
            release()
        }

        private fun finish(reason: StoreForwardRefusal) {
            finished = true
            release()
            if (reason == StoreForwardRefusal.SENT) {
                timeline.onBundleComplete(false, bundle.idHex)
            }
            // finish runs on the writer thread, so the REPLY is written directly rather than
            // queued.
            writeMessage(StoreForwardMessage.Reply(bundle.header.bundleId, reason))
        }

        /** On a v2 link a finished or cancelled bundle may be requested again. */
        private fun release() {
            // On v1 the id stays in served, so the bundle is not served again this session.
            if (v2Active) served.remove(bundle.idHex)
        }
    }

    /** Receiver-side state for one bundle requested from the peer. */
    private class Wanted(
        val entry: SummaryEntry,
        val role: BundleRole,
        val candidates: Set<NodeId>,
        val outstanding: BitSet,
        var headerReceived: Boolean,
        /** Requested through the pull planner rather than from the peer's summary. */
        val pulled: Boolean = false,
    ) {
        @Volatile var answered = false
        /**
         * After a cancel, late chunks are ignored until this time rather than
         * treated as unrequested: the link already carried them.
         */
        @Volatile var cancelledUntilMs = 0L
    }

    private companion object {
        /**
         * The step for the writer's queue wait, the watchdog tick and each awaitReader wait.
         */
        const val POLL_MS = 50L
    }
}
