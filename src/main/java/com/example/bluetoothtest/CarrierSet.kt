/*
 * Carries one secure session's records over a set of carriers: carrier 0, plus at most one live
 * added carrier at a time. A `CarrierCutover` state machine decides which carrier sends, which
 * carrier's content is accepted and when the session ends. Outbound records go from `sink` through
 * `sendContent`, are routed by the cutover and wait in per-carrier `Runtime` queues until writer
 * threads write them. Inbound records go from reader threads through `onInbound` into the inbound
 * queue, and a consumer thread feeds them to the cutover and delivers them through `perform`.
 * Until the first carrier is added, fanout is off and sends and receives run inline on the
 * caller's thread. All cutover calls and `runtimes` access hold `cutoverLock`; host callbacks are
 * gathered in a deferred list and run after the lock is released.
 */
package com.example.bluetoothtest

import java.io.Closeable
import java.io.IOException
import java.util.Locale
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread
import kotlin.math.max

/**
 * Constructor functions are read at use time, not once: `queueCapacityRecords` when each `Runtime`
 * is built, `flushIntervalNs` after each content write, and `keepFifoSlot` once per record sent. A
 * change in what they return therefore only affects carriers or records handled afterwards.
 */
class CarrierSet(
    private val cutover: CarrierCutover,
    // Codec for BWF1 marker records.
    private val markers: CarrierMarkerCodec,
    private val host: Host,
    private val threadPrefix: String,
    // Content queue capacity for Wi-Fi carriers.
    private val queueCapacityRecords: () -> Int = { 64 },
    // Content queue capacity for the other carriers.
    private val bluetoothQueueRecords: Int = Companion.BLUETOOTH_QUEUE_RECORDS,
    // Per-kind flush interval, used when the carrier's liveness policy sets
    // none (`Carrier.liveness.flushIntervalNs`).
    private val flushIntervalNs: (CarrierKind) -> Long = { 0L },
    private val nanoClock: () -> Long = System::nanoTime,
    // Record types sequenced through the cutover.
    private val contentTypes: Set<SecureRecordType> = setOf(SecureRecordType.END_TO_END_CONTENT),
    // Reads a content record's sequence number.
    private val sequenceOf: (SecureRecordType, ByteArray) -> Long = { _, bytes ->
        EndToEndContentProtocol.inspect(
            bytes,
            true,
            true,
            true,
            true,
        ).sequence
    },
    // Other record types handed to the host as hop records.
    private val passTypes: Set<SecureRecordType> = emptySet(),
    // Label for the benchmark log lines.
    private val hopLabel: String = "unlabelled",
    // Whether a content record may go past a full queue instead of waiting
    // for room.
    private val keepFifoSlot: () -> Boolean = { CutoverSwitches.keepFifoSlot },
) : Closeable {
    // Guards the cutover and the runtime map.
    private val cutoverLock = Any()

    // Serialises `consume`.
    private val recvLock = Any()

    // Lifecycle.
    // Idempotent `close()`.
    private val closed = AtomicBoolean(false)

    // The host gets `onEndSession` exactly once.
    private val hostEndReported = AtomicBoolean(false)
    // Carrier 0 is never issued from this counter. IDs only grow and are never reused, so at most
    // `MAX_CARRIER_ID` carriers can ever be added to one set.
    private val nextId = AtomicInteger(1)
    // Keyed by carrier ID and guarded by `cutoverLock`. Entries are never removed, only marked
    // dead or replaced (carrier 0), so every reader filters on `dead`. Insertion order also fixes
    // the order that `monitorTick` and `setMaxCiphertextBytes` visit carriers.
    private val runtimes = LinkedHashMap<Int, Runtime>()

    // Content records, by tag.
    private val payloadStore = PayloadStore()

    // Every spawned thread, interrupted on close.
    private val threads = ArrayList<Thread>()

    // Inbound queue. Readers block on `put` when the consumer is behind.
    private val inbound = LinkedBlockingQueue<Item>(512)

    // Carrier up and death events, routed past the inbound backlog.
    private val controlEvents = ConcurrentLinkedQueue<Item>()

    // Cookie bound by `withCookie` for the current sender thread.
    private val pendingCookie = ThreadLocal<Pending?>()

    // Inline writes in progress; the primary writer waits for them before its
    // first write.
    private val inlineInFlight = AtomicInteger(0)

    // Frame bound applied to carrier readers, including ones added later.
    @Volatile private var maxCiphertextBytes: Int = Int.MAX_VALUE

    // Last send/accept carriers reported to the host.
    @Volatile private var reportedSendOn: Int = -1
    // Both values are -1 until the first report; `reportCarrierChangesLocked` compares them with
    // the cutover to report each change once.
    @Volatile private var reportedAccept: Int = -1

    // Last freshness of carrier 0 passed to the cutover.
    @Volatile private var standbyFreshReported: Boolean = true

    // Host reports, queued under `cutoverLock` and delivered after it is
    // released.
    private val reports = ConcurrentLinkedQueue<() -> Unit>()
    // Set while one thread is draining `reports`, so only one thread calls the host's report
    // callbacks at a time.
    private val reportsDelivering = AtomicBoolean(false)

    // Switch-burn benchmark state, only used in debug builds.
    private var lastOfferMs: Long = -1
    // These counters are only changed inside cutover hooks and `perform`, which run under
    // `cutoverLock`.
    private var burnedSwitches = 0
    private var burnReleased = 0
    private var burnDelivered = 0
    private var burnDropped = 0
    private var burnRead = 0
    private var burnHeld = 0
    private var burnAwaitingHold = false
    private var burnSummaryLogged = false
    private var burnAtMs = -1L

    // Carrier the most recent marker arrived on.
    private var markerArrivedOn = -1

    // Bound to a sender thread by `withCookie` and taken by the first `sendContent` on that
    // thread, so it attaches to one record only.
    private class Pending(
        val cookie: Any?,
        val onWritten: ((carrierId: Int, nanoTime: Long) -> Unit)?,
    )

    // Per-carrier state shared by the sender, writer, reader, consumer and monitor threads.
    // `generation` tells replacement runtimes for the same ID apart; added carriers get 0, carrier
    // 0 gets whatever `attachPrimary` or `replacePrimary` passes. Inner so `stats` can read
    // `fanout`.
    private inner class Runtime(
        val id: Int,
        val carrier: Carrier,
        val generation: Int,
        createdNs: Long,
    ) {
        // Outbound.

        // Hop records, written ahead of the media queue.
        val control = ConcurrentLinkedQueue<Out.Hop>()

        // Content and non-priority marker records.
        val media = LinkedBlockingDeque<Out>()

        // Content records queued or being written.
        val contentCount = AtomicInteger(0)

        // Set once the carrier died or is closing; no more records are
        // accepted.
        val dead = AtomicBoolean(false)

        // Content capacity, never below one.
        val capacity: Int =
            max(
                1,
                if (carrier.kind.isWifi) queueCapacityRecords() else bluetoothQueueRecords,
            )

        /**
         * Written counts use the byte count the writer returns; read counts add a fixed 33 bytes
         * of overhead to each payload in `onInbound`.
         */
        val bytesWritten = AtomicLong()
        val recordsWritten = AtomicLong()
        val bytesRead = AtomicLong()
        val recordsRead = AtomicLong()

        // Refreshed by the reader on any inbound record, seeded to creation.
        // Progress is set when the writer's `flush()` returns.
        @Volatile var lastHeardNs: Long = createdNs
        /**
         * Stays 0 until the writer's first flush.
         */
        @Volatile var lastProgressNs: Long = 0L
        /**
         * Nonzero only while a content write and its possible flush are in progress;
         * `livenessVerdict` uses it for stall detection and `ageOfOldestContent` for backlog age.
         */
        @Volatile var writeStartedNs: Long = 0L

        // Set by `requestFlush`, handled by the writer.
        @Volatile var flushRequested = false

        // Reserves a slot through `contentCount`; fails when the queue is full.
        fun tryOfferContent(item: Out.Content): Boolean {
            // The compare-and-set loop reserves a slot before the record is queued, so concurrent
            // senders cannot push the count past capacity. With capacity 2, counts go 0 to 1 to 2,
            // and a third offer sees 2 >= 2 and returns false.
            while (true) {
                val current = contentCount.get()
                if (current >= capacity) return false
                if (contentCount.compareAndSet(current, current + 1)) break
            }
            // Only content is counted; markers queued on `media` do not use a slot.
            media.offerLast(item)
            return true
        }

        // Enqueues regardless of capacity.
        fun offerContentOverCapacity(item: Out.Content) {
            // The count may now exceed capacity; the sender then blocks in `awaitRoom` after
            // releasing `cutoverLock`.
            contentCount.incrementAndGet()
            media.offerLast(item)
        }

        // Waits until the backlog is back within capacity.
        fun awaitRoom(closedFlag: AtomicBoolean) {
            // Polls every 5 ms. It returns once the count is at or below capacity (a strict `>`
            // test), or as soon as the carrier dies or the set closes.
            while (contentCount.get() > capacity && !dead.get() && !closedFlag.get()) awaitSpace(5L)
        }

        // Called from the sender while the carrier backlog is full.
        fun awaitSpace(ms: Long) {
            // The interrupt is restored rather than thrown, so callers keep running and can see
            // the interrupted status.
            try {
                Thread.sleep(ms)
            } catch (interrupted: InterruptedException) {
                Thread.currentThread().interrupt()
            }
        }

        /**
         * Queue depth and oldest-content age are reported only with fanout on; with fanout off
         * nothing is ever queued, so both are 0.
         */
        fun stats(now: Long): CarrierStats {
            val writeStarted = writeStartedNs
            return CarrierStats(
                carrier.kind,
                lastHeardNs,
                lastProgressNs,
                writeStarted,
                if (fanout) contentCount.get() else 0,
                bytesWritten.get(),
                recordsWritten.get(),
                bytesRead.get(),
                recordsRead.get(),
                ageOfOldestContent(
                    now,
                    media = if (fanout) media else null,
                    writeStartedNs = writeStarted,
                ),
            )
        }
    }

    // `fanoutFlag` is set once by `startFanout` and never cleared.
    val fanout: Boolean get() = fanoutFlag

    val callActive: Boolean get() = callActiveFlag

    val switchedOff: Boolean get() = switchedOffFlag

    // True while a death that would end the session is held during a renewal; it is read without
    // the lock.
    val endDeferred: Boolean get() = heldEnd != null
    // Both counts are read from the cutover under the lock.
    val fallbackCount: Int get() = synchronized(cutoverLock) { cutover.fallbackCount }
    val heldCount: Int get() = synchronized(cutoverLock) { cutover.heldCount }

    // `onEndSession` sent to the host, or the cutover ended with no end held.
    val ended: Boolean get() = synchronized(cutoverLock) { hostEndReported.get() || cutover.ended && heldEnd == null }

    // -1 when the cutover has no send or accept carrier.
    val sendCarrier: Int get() = synchronized(cutoverLock) { cutover.sendOn }
    val acceptCarrier: Int get() = synchronized(cutoverLock) { cutover.accept }

    // Falls back to BLUETOOTH when the send carrier is -1, unknown or dead. Each lookup takes the
    // lock separately, so the ID and its kind can come from different moments.
    val sendKind: CarrierKind
        get() = kindOf(sendCarrier) ?: CarrierKind.BLUETOOTH

    val acceptKind: CarrierKind
        get() = kindOf(acceptCarrier) ?: CarrierKind.BLUETOOTH

    // Null for an unknown or dead carrier.
    fun kindOf(id: Int): CarrierKind? =
        synchronized(cutoverLock) {
            runtimes[id]?.takeUnless { it.dead.get() }?.carrier?.kind
        }

    // False both for an unknown ID and for a dead carrier.
    fun isLive(id: Int): Boolean = synchronized(cutoverLock) { runtimes[id]?.dead?.get() == false }

    fun liveCount(): Int = synchronized(cutoverLock) { runtimes.values.count { !it.dead.get() } }

    // Scans every runtime, including dead ones left in the map, and counts only live Wi-Fi
    // carriers.
    fun hasWifiCarrier(): Boolean =
        synchronized(cutoverLock) {
            runtimes.values.any { !it.dead.get() && it.carrier.kind.isWifi }
        }

    // Null when the carrier is unknown or dead, so a caller never gets the link of a closed
    // carrier.
    fun linkOf(id: Int): SecureBluetoothSession? =
        synchronized(cutoverLock) {
            runtimes[id]?.takeUnless { it.dead.get() }?.carrier?.link
        }

    // Stats are sampled at one `nanoClock()` reading, taken while the lock is held.
    fun stats(id: Int): CarrierStats? =
        synchronized(cutoverLock) {
            runtimes[id]?.takeUnless { it.dead.get() }?.stats(nanoClock())
        }

    // Built in one lock hold, so the send and accept IDs, live carriers and counts all match one
    // cutover state. The ended flag uses the same test as `ended`.
    fun snapshot(): CarrierSnapshot =
        synchronized(cutoverLock) {
            // One clock reading is shared by every carrier's stats.
            val now = nanoClock()
            val live = runtimes.values.filter { !it.dead.get() }
            CarrierSnapshot(
                callActiveFlag,
                cutover.sendOn,
                cutover.accept,
                live.size,
                live.associate { it.id to it.carrier.kind },
                live.associate { it.id to it.stats(now) },
                cutover.fallbackCount,
                cutover.heldCount,
                switchedOffFlag,
                hostEndReported.get() || cutover.ended && heldEnd == null,
                heldEnd != null,
            )
        }

    // The entry point for outbound content; the returned size comes from `sendContent`, and 0
    // means nothing was sent.
    val sink: RecordSink =
        object : RecordSink {
            override fun write(
                type: SecureRecordType,
                payload: ByteArray,
            ) = sendContent(type, payload)
        }

    // The `finally` removes the binding even if the block throws or sends nothing, so a cookie
    // never carries over to a later send on a reused thread. A nested call replaces the outer
    // binding and then removes it, leaving none for the rest of the outer block.
    fun <T> withCookie(
        cookie: Any?,
        onWritten: ((carrierId: Int, writtenNs: Long) -> Unit)? = null,
        block: () -> T,
    ): T {
        pendingCookie.set(Pending(cookie, onWritten))
        try {
            return block()
        } finally {
            pendingCookie.remove()
        }
    }

    // Installs carrier 0 unless a live one is already attached.
    fun attachPrimary(
        carrier: Carrier,
        generation: Int,
    ) {
        // Host callbacks queued while the lock is held run only after it is released.
        val deferred = mutableListOf<() -> Unit>()
        synchronized(cutoverLock) {
            val existing = runtimes[0]
            // A live carrier 0 is kept and the passed carrier is not installed; the attach report
            // still names the passed carrier's kind.
            if (existing == null || existing.dead.get()) runtimes[0] = Runtime(0, carrier, generation, nanoClock())
            // The reported values are synced to the cutover first, so `reportCarrierChangesLocked`
            // below does not also report the same state as a switch.
            reportedSendOn = cutover.sendOn
            reportedAccept = cutover.accept
            // This holds the send carrier's ID, not a kind; it is captured here so the later
            // report uses the value seen under the lock.
            val reportedKind = cutover.sendOn
            queueReportLocked(deferred) {
                host.onSendCarrierChanged(reportedKind, carrier.kind, "attach")
            }
            reportCarrierChangesLocked(deferred)
            flushHintLog(deferred)
        }
        runDeferred(deferred)
    }

    // Returns the carrier ID, or `-1` when the carrier was not admitted.
    fun addCarrier(carrier: Carrier): Int {
        // Stays -1 unless the checks below admit the carrier.
        var freshId = -1
        val deferred = mutableListOf<() -> Unit>()
        synchronized(cutoverLock) {
            // Only one live carrier besides carrier 0, and IDs stay within
            // `MAX_CARRIER_ID`.
            val accepted =
                !closed.get() &&
                    !cutover.ended &&
                    !switchedOffFlag &&
                    runtimes.values.none { it.id != 0 && !it.dead.get() } &&
                    nextId.get().let { next -> next in 1..MAX_CARRIER_ID }
            // Admission also needs the set open, the cutover not ended and no switch-off
            // requested.
            if (accepted) {
                // Incremented only on admission, so a refused carrier uses no ID.
                val id = nextId.getAndIncrement()
                freshId = id
                val runtime = Runtime(id, carrier, 0, nanoClock())
                // Copies the current frame bound, so a carrier added after `setMaxCiphertextBytes`
                // still gets it.
                runtime.carrier.link.reader.maxCiphertextBytes = maxCiphertextBytes
                runtimes[id] = runtime
                // The first admitted carrier turns fanout on. Its writer is queued after the
                // consumer, carrier 0's writer and the monitor. Its reader is not started here;
                // `consumeUp` starts it once the cutover tracks the carrier.
                if (!fanoutFlag) startFanout(deferred)
                deferred.add { startWriter(id) }
                deferred.add {
                    host.onCarrierEvent(CarrierEvent.ADDED, id, carrier.kind, "added")
                }
                deferred.add { host.log("carrier_added kind=${carrier.kind.name}") }
            }
            reportCarrierChangesLocked(deferred)
            flushHintLog(deferred)
        }
        runDeferred(deferred)
        return freshId
    }

    // Starts the consumer, carrier 0's writer and the monitor once carrier 0
    // exists.
    private fun startFanout(deferred: MutableList<() -> Unit>) {
        // Fanout needs carrier 0; without it the flag stays off, and a later admission tries
        // again.
        if (fanoutFlag || runtimes[0] == null) return
        fanoutFlag = true
        deferred.add { startConsumer() }
        deferred.add { startWriter(0) }
        deferred.add { startMonitor() }
    }

    // Carrier events.
    fun carrierPending(id: Int) {
        // Performs the cutover's pending transition for a live carrier; a carrier the cutover does
        // not take is closed afterwards.
        val deferred = mutableListOf<() -> Unit>()
        var stale: Runtime? = null
        synchronized(cutoverLock) {
            val runtime = runtimes[id]
            if (!closed.get() && !cutover.ended && runtime != null && !runtime.dead.get()) {
                // The time is kept for the benchmark's `sinceOfferMs` field.
                lastOfferMs = nowMs()
                for (action in cutover.onCarrierPending(id, nowMs())) perform(action, deferred)
                // A carrier the cutover did not take as pending or new is closed.
                val isCurrent = cutover.pendingCarrier == id || cutover.newCarrier == id
                // The close runs only after the lock is released and the deferred callbacks have
                // run, since it takes the lock itself and calls the host directly.
                if (!isCurrent) stale = runtime
            }
            reportCarrierChangesLocked(deferred)
            flushHintLog(deferred)
        }
        runDeferred(deferred)
        // `closeIgnoredCarrier` checks `dead` again, so a death recorded in the meantime makes
        // this a no-op.
        stale?.let { closeIgnoredCarrier(it) }
    }

    // Unknown or dead carriers are ignored.
    fun carrierUp(id: Int) {
        val rt =
            synchronized(cutoverLock) {
                runtimes[id]
            } ?: return
        if (rt.dead.get()) return
        // With fanout on, the transition and the reader start happen in `consumeUp` on the
        // consumer thread.
        if (fanoutFlag) {
            // Handled by the consumer thread, ahead of the inbound backlog.
            controlEvents.offer(Item.Up(id, rt.generation))
            return
        }
        // Fanout off: the same transition, applied inline.
        val deferred = mutableListOf<() -> Unit>()
        // With fanout off the transition is applied inline, and no reader is started and no
        // carrier is closed as ignored.
        synchronized(cutoverLock) {
            if (!closed.get() && !cutover.ended) {
                for (action in cutover.onCarrierUp(id, nowMs(), oldQueueAgeMs(), host.atFrameBoundary())) {
                    perform(action, deferred)
                }
            }
            reportCarrierChangesLocked(deferred)
            flushHintLog(deferred)
        }
        runDeferred(deferred)
    }

    // The flag is set before the cutover call and outside the lock; `snapshot` reads it.
    fun onCallActive() {
        callActiveFlag = true
        val deferred = mutableListOf<() -> Unit>()
        synchronized(cutoverLock) {
            if (!cutover.ended) {
                for (action in cutover.onCallActive(nowMs(), oldQueueAgeMs(), host.atFrameBoundary())) {
                    perform(action, deferred)
                }
            }
            reportCarrierChangesLocked(deferred)
            flushHintLog(deferred)
        }
        runDeferred(deferred)
    }

    // Handled exactly as `onCallActive`.
    fun onHopActive() = onCallActive()

    // ---------------------------------------------------------------------------
    // Death.
    // ---------------------------------------------------------------------------

    // `fromReader` puts the death on the inbound queue, behind the reader's own
    // frames. The queued content's cookies are handed back through
    // `requeueUndelivered`.
    fun carrierDied(
        id: Int,
        reason: String,
        generation: Int = -1,
        fromReader: Boolean = false,
    ): Boolean {
        // For an unknown ID nothing is recorded; the result only says whether nothing is live and
        // no end is held. A caller can read a true result as "nothing left to carry the session".
        val found = synchronized(cutoverLock) { runtimes[id] } ?: return liveCount() == 0 && !endDeferred
        // A death reported for an older generation is ignored; -1 matches any generation.
        if (generation != -1 && generation != found.generation) return false
        // `dead` is set and the queue drained under the lock, so a send racing
        // this death either lands before and is swept, or sees `dead`.
        val drained =
            synchronized(cutoverLock) {
                // Only the caller that flips `dead` drains the queues and reports the death; a
                // repeat or racing call returns the liveness answer without doing anything.
                if (!found.dead.compareAndSet(false, true)) return@synchronized null
                drainForDeath(found)
            } ?: return liveCount() == 0 && !endDeferred
        val kind = found.carrier.kind
        // Sampled now and carried in the `Died` item, so the consumer decides whether to hold the
        // end from the state at the time of death.
        val repairing = host.renewalBusy()
        val deferred = mutableListOf<() -> Unit>()
        // `close` is deferred: the death may come from the carrier's own
        // reader or writer thread.
        deferred.add { found.carrier.close() }
        // Loss-to-decision measurement, debug builds only.
        if (BuildConfig.DEBUG && kind.isWifi) {
            val ageNs = nanoClock()
            // A stall measures from when the write began; any other reason measures from the last
            // inbound record. With last heard at 10,000 ms and now 10,750 ms, `ageMs` is 750.
            val lossNs = found.writeStartedNs.takeIf { reason == "write stalled" && it != 0L } ?: found.lastHeardNs
            val ageMs = ((ageNs - lossNs) / 1_000_000L).coerceAtLeast(0)
            deferred.add {
                host.log("BENCHMARK carrier_death: carrier=${kind.name} | reason=$reason | ageMs=$ageMs")
            }
        }
        // Cookies of queued, unwritten content go back to the host so those records can be sent
        // again.
        if (drained.isNotEmpty()) deferred.add { host.requeueUndelivered(drained) }
        deferred.add {
            host.onCarrierEvent(CarrierEvent.ENDED, id, kind, reason)
        }
        // With fanout on, the cutover learns of the death on the consumer thread; the carrier is
        // already dead and drained here.
        if (fanoutFlag) {
            val item = Item.Died(id, found.generation, reason, repairing)
            // A reader's death goes behind its own queued frames, so content it read before
            // failing is still consumed first. `put` blocks while the inbound queue is full; if
            // interrupted, the death takes the control path instead.
            if (fromReader) {
                try {
                    inbound.put(item)
                } catch (interrupted: InterruptedException) {
                    Thread.currentThread().interrupt()
                    controlEvents.offer(item)
                }
            } else {
                controlEvents.offer(item)
            }
            runDeferred(deferred)
            // The caller is told the session has nothing left only when no carrier is live and no
            // renewal was in flight.
            return liveCount() == 0 && !repairing
        }
        // With fanout off the cutover handles the death inline, and an end action is reported back
        // through the return value.
        var endNow = false
        synchronized(cutoverLock) {
            if (!cutover.ended) {
                for (action in cutover.onCarrierDied(id, nowMs())) {
                    if (action is CarrierCutover.Action.EndSession) endNow = true
                    perform(action, deferred)
                }
            }
            reportCarrierChangesLocked(deferred)
            flushHintLog(deferred)
        }
        runDeferred(deferred)
        return endNow || liveCount() == 0
    }

    // Under `cutoverLock`: empties a dead carrier's queues and returns the
    // cookies of its unwritten content.
    private fun drainForDeath(rt: Runtime): List<Any> {
        // Runs under `cutoverLock`. Marker records in `media` and all control records are
        // discarded without a trace. Content the writer has already taken is not in the queue, so
        // its slot is not released here.
        val drained = ArrayList<Any>()
        val queued = ArrayList<Out>()
        rt.media.drainTo(queued)
        for (item in queued) {
            if (item is Out.Content) {
                // Each drained content record gives back its slot, so `contentCount` no longer
                // counts it.
                rt.contentCount.decrementAndGet()
                val cookie = item.cookie
                if (cookie != null) drained.add(cookie)
            }
        }
        rt.control.clear()
        return drained
    }

    // Returns whether this call left a switch-off pending that was not pending
    // before.
    fun switchOff(): Boolean {
        // Set outside the lock and before the cutover call, so `addCarrier` refuses new carriers
        // even when the cutover has already ended.
        val deferred = mutableListOf<() -> Unit>()
        switchedOffFlag = true
        var keptOnWifi = false
        synchronized(cutoverLock) {
            if (!cutover.ended) {
                val pendingBefore = cutover.switchOffPendingNow
                for (action in cutover.onSwitchOff(nowMs())) perform(action, deferred)
                // True only when this call moved the cutover's pending switch-off from false to
                // true; a second call while it is pending returns false.
                keptOnWifi = !pendingBefore && cutover.switchOffPendingNow
            }
            reportCarrierChangesLocked(deferred)
            flushHintLog(deferred)
        }
        runDeferred(deferred)
        return keptOnWifi
    }

    // Passes a quality fallback to the cutover unless it has ended.
    fun qualityFallback() {
        val deferred = mutableListOf<() -> Unit>()
        synchronized(cutoverLock) {
            if (!cutover.ended) {
                for (action in cutover.onQualityFallback(nowMs())) perform(action, deferred)
            }
            reportCarrierChangesLocked(deferred)
            flushHintLog(deferred)
        }
        runDeferred(deferred)
    }

    // Swaps carrier 0 for a new one and resolves a held end. Returns whether
    // the cutover asked to reassert state.
    fun replacePrimary(
        carrier: Carrier,
        generation: Int,
    ): Boolean {
        // A held end is resolved whether or not the cutover reasserts state.
        val deferred = mutableListOf<() -> Unit>()
        var machineReasserts = false
        synchronized(cutoverLock) {
            val old = runtimes[0]
            // The old instance is marked dead and drained under the lock, so racing sends either
            // land before the drain or see `dead`; its close is deferred until the lock is
            // released.
            if (old != null && !old.dead.get()) {
                old.dead.set(true)
                val cookies = drainForDeath(old)
                if (cookies.isNotEmpty()) deferred.add { host.requeueUndelivered(cookies) }
                deferred.add { old.carrier.close() }
            }
            // Items queued by the old instance still carry the old generation and are discarded by
            // `consume`.
            val fresh = Runtime(0, carrier, generation, nanoClock())
            // Copies the frame bound to the new reader, as `addCarrier` does.
            fresh.carrier.link.reader.maxCiphertextBytes = maxCiphertextBytes
            runtimes[0] = fresh
            // The cutover is told of the replacement only with fanout on; before that it only sees
            // the new runtime's liveness.
            if (!cutover.ended && fanoutFlag) {
                for (action in cutover.onStandbyReplaced(nowMs())) {
                    if (action == CarrierCutover.Action.ReassertState) machineReasserts = true
                    perform(action, deferred)
                }
            }
            val held = heldEnd
            if (held != null) {
                heldEnd = null
                // A held death of carrier 0 is dropped because the replacement stands in for it; a
                // held death of an added carrier is now applied to the cutover.
                if (held.id != 0) {
                    for (action in cutover.onCarrierDied(held.id, nowMs())) perform(action, deferred)
                }
                deferred.add { host.log("end_deferral_resolved result=replaced | ms=${heldAgeMs(held)}") }
            }
            // Only with fanout on does the new carrier 0 get a writer; otherwise sends write to it
            // inline.
            if (fanoutFlag) deferred.add { startWriter(0) }
            deferred.add { host.onCarrierEvent(CarrierEvent.PRIMARY_REPLACED, 0, carrier.kind, "renewal") }
            reportCarrierChangesLocked(deferred)
            flushHintLog(deferred)
        }
        runDeferred(deferred)
        return machineReasserts
    }

    // Clamped at 0, so a clock reading behind `heldAtNs` logs 0 rather than a negative age.
    private fun heldAgeMs(held: HeldEnd): Long = ((nanoClock() - held.heldAtNs) / 1_000_000L).coerceAtLeast(0)

    // Written under `cutoverLock`, except in `close`; read without the lock by `endDeferred` and
    // `monitorTick`.
    @Volatile private var heldEnd: HeldEnd? = null

    // The deadline is `RENEWAL_END_DEFER_MS` after `heldAtNs`: with 12,000 ms, `deadlineNs` is
    // `heldAtNs + 12_000_000_000`.
    private class HeldEnd(
        val id: Int,
        val reason: String,
        val heldAtNs: Long,
        val deadlineNs: Long,
    ) {
        // When the host first reported no renewal in flight while this end is
        // held, 0 until then.
        var busyFalseSinceNs: Long = 0
    }

    companion object {
        /**
         * Content capacity of each non-Wi-Fi carrier.
         */
        const val BLUETOOTH_QUEUE_RECORDS = 2
        /**
         * Upper bound for added carrier IDs; with IDs starting at 1, it allows 62 added carriers
         * per set.
         */
        const val MAX_CARRIER_ID = 62

        // How long a death may be held while a renewal is in flight, and how
        // long the renewal may be reported idle before the end goes through.
        const val RENEWAL_END_DEFER_MS = 12_000L
        /**
         * With the 100 ms monitor tick, the grace period takes about five ticks to run out.
         */
        const val RENEWAL_END_GRACE_MS = 500L

        // How recently carrier 0 must have been heard to count as fresh.
        const val STANDBY_FRESH_MS = 3000L

        // Only for policies with a silence bound; returns the death reason or
        // null.
        internal fun livenessVerdict(
            nowNs: Long,
            lastHeardNs: Long,
            writeStartedNs: Long,
            policy: CarrierLivenessPolicy,
        ): String? {
            // A policy with no silence bound is never judged here, even if it sets a stall bound.
            if (policy.deadAfterSilenceNs <= 0) return null
            // Silence is tested first. With a 2 s bound and the last record 2.1 s ago, the verdict
            // is "silence" even when a write is also stalled.
            if (nowNs - lastHeardNs >= policy.deadAfterSilenceNs) return "silence"
            // A stall counts only while a write is in progress (`writeStartedNs` nonzero) and the
            // policy sets a stall bound.
            if (policy.deadAfterStalledWriteNs > 0 &&
                writeStartedNs != 0L &&
                nowNs - writeStartedNs >= policy.deadAfterStalledWriteNs
            ) {
                return "write stalled"
            }
            return null
        }
    }

    // Callbacks that change host state run after `cutoverLock` is released. `atFrameBoundary` is
    // called while the lock is held, and `heard`, `renewalBusy`, `heartbeatPayload` and
    // `bluetoothSilent` are called from reader, writer or monitor threads.
    interface Host {
        /**
         * By default the record type is dropped and the payload forwarded to `deliver`.
         */
        fun deliverRecord(
            carrierId: Int,
            generation: Int,
            type: SecureRecordType,
            payload: ByteArray,
        ) = deliver(carrierId, generation, payload)

        /**
         * By default any hop record is reported as a protocol error, so only a host that overrides
         * this accepts `passTypes` records.
         */
        fun onHopRecord(
            carrierId: Int,
            record: SecureRecord,
        ) = onProtocolError(carrierId, "Unexpected private-call record ${record.type}")

        /**
         * No-op by default; receives ADDED, ENDED, PRIMARY_REPLACED and ACCEPT_CHANGED events.
         */
        fun onCarrierEvent(
            event: CarrierEvent,
            carrierId: Int,
            kind: CarrierKind?,
            reason: String,
        ) {
        }

        /**
         * Passed to the cutover with each up, call-active and tick transition.
         */
        fun atFrameBoundary(): Boolean

        /**
         * Asked on each monitor tick for carriers with no silence bound; true kills the carrier
         * with reason "silence".
         */
        fun bluetoothSilent(carrierId: Int): Boolean

        fun deliver(
            carrierId: Int,
            generation: Int,
            payload: ByteArray,
        )

        /**
         * Returning false drops the record after `lastHeardNs` is updated, so it still counts as
         * liveness but is not counted as read.
         */
        fun heard(
            carrierId: Int,
            generation: Int,
        ): Boolean

        /**
         * Null makes `writeHeartbeat` use the link's own heartbeat.
         */
        fun heartbeatPayload(carrierId: Int): ByteArray?

        fun log(line: String)

        /**
         * Receives any exception from processing one inbound item; the consumer keeps running.
         */
        fun onConsumerError(error: Exception)

        /**
         * Receives the cutover's keyframe, fragment and reassert actions.
         */
        fun onCutoverAction(action: CarrierCutover.Action)

        /**
         * Called at most once per set, guarded by `hostEndReported`.
         */
        fun onEndSession(reason: String)

        fun onHeartbeat(
            carrierId: Int,
            generation: Int,
            record: SecureRecord,
        )

        /**
         * Called after each flush, with the time the flush returned.
         */
        fun onProgress(
            carrierId: Int,
            nowNs: Long,
        )

        fun onProtocolError(
            carrierId: Int,
            message: String,
        )

        /**
         * Receives -1 and a null kind when no carrier sends.
         */
        fun onSendCarrierChanged(
            sendOn: Int,
            kind: CarrierKind?,
            reason: String,
        )

        /**
         * Receives BWF1 payloads that are not markers; an exception here takes the carrier down.
         */
        fun onWifiRecord(
            carrierId: Int,
            payload: ByteArray,
        )

        /**
         * Sampled when a carrier dies and on each monitor tick while an end is held.
         */
        fun renewalBusy(): Boolean

        /**
         * Receives cookies of content that was queued but never written.
         */
        fun requeueUndelivered(cookies: List<Any>)
    }

    // Written under `cutoverLock` and read from all threads without it.
    @Volatile private var fanoutFlag = false

    @Volatile private var callActiveFlag = false

    // Once set it is never cleared, so the set admits no more carriers.
    @Volatile private var switchedOffFlag = false

    // Counted by the cutover's stat hook and reported as one log line per flush.
    private var ignoredHints = 0

    // Benchmark lines, appended under the lock and logged after it.
    private val burnLines = mutableListOf<String>()

    // Every cutover call here is made under `cutoverLock`, so the counters the hook updates stay
    // under that lock. The scratch copy in `consumeDied` has its hook cleared, so simulated deaths
    // are not counted.
    init {
        cutover.onStat = { key ->
            when (key) {
                "switch-burned" -> noteSwitchBurned()
                "hold-ended" -> noteHoldAfterBurn()
                "old-dead-hint" -> ignoredHints++
                else -> {}
            }
        }
    }

    // Monotonic time in whole milliseconds, truncated; it is the time base for every cutover call.
    private fun nowMs(): Long = nanoClock() / 1_000_000L

    // Stored before the loop, so a carrier created concurrently copies the new bound. Dead
    // runtimes left in the map are updated too.
    fun setMaxCiphertextBytes(n: Int) {
        maxCiphertextBytes = n
        synchronized(cutoverLock) {
            for (runtime in runtimes.values) runtime.carrier.link.reader.maxCiphertextBytes = n
        }
    }

    // Waits until the carrier's content queue is empty and no write is in
    // progress. Fanout off has nothing queued.
    fun awaitDrained(
        id: Int,
        maxMs: Long,
    ): Boolean {
        // False for an unknown carrier.
        val runtime = synchronized(cutoverLock) { runtimes[id] } ?: return false
        if (!fanoutFlag) return true
        // The deadline uses wall-clock time, unlike the rest of this class.
        val deadline = System.currentTimeMillis() + maxMs
        // Drained means no content is counted and no write is in progress; markers still in
        // `media` do not count.
        while (runtime.contentCount.get() != 0 || runtime.writeStartedNs != 0L) {
            if (System.currentTimeMillis() >= deadline) return false
            try {
                Thread.sleep(2)
            } catch (interrupted: InterruptedException) {
                // An interrupt ends the wait early and reports not drained.
                Thread.currentThread().interrupt()
                return false
            }
        }
        return true
    }

    // True means the record was queued or written, not that a queued record reached the wire.
    fun sendHop(
        id: Int,
        type: SecureRecordType,
        payload: ByteArray,
    ): Boolean {
        var inline = false
        var accepted = false
        synchronized(cutoverLock) {
            val found = runtimes[id]
            if (!closed.get() && found != null && !found.dead.get()) {
                // Fanout off: written inline on the caller's thread.
                if (!fanoutFlag) {
                    // The counter makes carrier 0's writer wait if fanout starts while this write
                    // is still running.
                    inlineInFlight.incrementAndGet()
                    inline = true
                } else {
                    // The control queue is polled ahead of `media`, so hop records pass queued
                    // content.
                    found.control.offer(Out.Hop(type, payload, control = true))
                }
                accepted = true
            }
        }
        if (inline) {
            // Looked up again after releasing the lock; if carrier 0 was replaced in between, the
            // write goes to the new instance.
            val writeTo = synchronized(cutoverLock) { runtimes[id] } ?: return false
            try {
                // Write and flush failures are not caught and reach the caller, but the in-flight
                // count is still released.
                writeTo.carrier.link.writer.write(type, payload)
                writeTo.carrier.link.writer.flush()
            } finally {
                inlineInFlight.decrementAndGet()
            }
        }
        return accepted
    }

    // Current send carrier first, else any live carrier.
    fun sendHopToSender(
        type: SecureRecordType,
        payload: ByteArray,
    ): Boolean {
        // The send carrier is tried first; the fallback below skips it so it is not tried twice.
        val current = sendCarrier
        if (current != -1 && isLive(current) && sendHop(current, type, payload)) return true
        // Fallback candidates in ascending ID order.
        val candidates =
            synchronized(cutoverLock) {
                runtimes.values
                    .filter { !it.dead.get() }
                    .map { it.id }
                    .sorted()
            }
        // Returns on the first carrier that accepts the record; each attempt checks liveness
        // again.
        for (id in candidates) if (id != current && sendHop(id, type, payload)) return true
        return false
    }

    // Fanout off: flushes carrier 0 directly. Otherwise each live writer
    // flushes on its next pass.
    fun requestFlush() {
        // With fanout off only carrier 0 can be flushed, and it is flushed on the caller's thread
        // outside the lock.
        val inline =
            synchronized(cutoverLock) {
                runtimes[0]?.takeIf { !fanoutFlag && !it.dead.get() }
            }
        if (inline != null) {
            inline.carrier.link.writer.flush()
            return
        }
        synchronized(cutoverLock) {
            // Each writer sees the flag within one poll of at most 20 ms.
            for (runtime in runtimes.values) if (!runtime.dead.get()) runtime.flushRequested = true
        }
    }

    // Age of the oldest content on carrier 0.
    fun oldQueueAgeMs(): Long =
        if (!fanoutFlag) {
            0
        } else {
            synchronized(cutoverLock) {
                val old = runtimes[0]
                // A missing carrier 0 counts as age 0.
                if (old != null) ageOfOldestContent(nanoClock(), media = old.media, writeStartedNs = old.writeStartedNs) else 0
            }
        }

    // Age in ms of the oldest queued content, or of the write in progress if
    // that is older.
    private fun ageOfOldestContent(
        now: Long,
        media: Collection<Out>?,
        writeStartedNs: Long,
    ): Long {
        // Markers in the queue are skipped; only the first content record counts. With the oldest
        // content queued 40 ms ago and a write started 55 ms ago, the result is 55.
        var age = 0L
        (media?.firstOrNull { it is Out.Content } as? Out.Content)?.let { content ->
            age = ((now - content.queuedNs) / 1_000_000L).coerceAtLeast(0)
        }
        if (writeStartedNs != 0L) age = maxOf(age, ((now - writeStartedNs) / 1_000_000L).coerceAtLeast(0))
        return age
    }

    // ---------------------------------------------------------------------------
    // Shutdown.
    // ---------------------------------------------------------------------------

    // Marks every carrier dead, closes them and interrupts the threads other
    // than the calling one.
    override fun close() {
        // Only the first call does anything.
        if (!closed.compareAndSet(false, true)) return
        val closing =
            synchronized(cutoverLock) {
                // Marking every carrier dead stops writer and reader loops and makes racing sends
                // fail their liveness checks.
                for (runtime in runtimes.values) runtime.dead.set(true)
                runtimes.values.map { it.carrier }
            }
        // Carriers are closed outside the lock, and each failure is swallowed so the rest still
        // close.
        for (carrier in closing) runCatching { carrier.close() }
        val self = Thread.currentThread()
        synchronized(threads) {
            // The calling thread is skipped, so a close from a worker thread does not interrupt
            // itself.
            for (thread in threads) if (thread !== self) runCatching { thread.interrupt() }
        }
        // A held end is dropped without being reported.
        heldEnd = null
        val deferred = mutableListOf<() -> Unit>()
        synchronized(cutoverLock) {
            // The forced summary logs burn counts even before the usual 3 s wait.
            noteBurnSummary(force = true)
            flushHintLog(deferred)
        }
        runDeferred(deferred)
        // Content still waiting for the cutover loses its payload, so a later `Deliver` finds
        // nothing to deliver.
        payloadStore.clear()
    }

    // -----------------------------------------------------------------------
    // Receive path.
    // -----------------------------------------------------------------------

    // Reader entry point: heartbeats, markers, content and hop records. Blocks
    // when the inbound queue is full.
    fun onInbound(
        id: Int,
        generation: Int,
        record: SecureRecord,
    ) {
        // Records from an unknown carrier, a dead one or an older generation are dropped before
        // any counting.
        val rt = synchronized(cutoverLock) { runtimes[id] } ?: return
        if (rt.dead.get() || rt.generation != generation) return
        val now = nanoClock()
        // Liveness is refreshed before the host check, so even records the host rejects keep the
        // carrier alive.
        rt.lastHeardNs = now
        if (!host.heard(id, generation)) return
        // The same 33-byte overhead that `sendContent` adds for its wire size.
        rt.bytesRead.addAndGet((record.payload.size + 33).toLong())
        rt.recordsRead.incrementAndGet()

        if (record.type == SecureRecordType.LINK_HEARTBEAT) {
            host.onHeartbeat(id, generation, record)
            return
        }
        // A BWF1 record becomes a marker only if `markers.decode` returns a value; a decode
        // exception or a null result sends it to the host as a Wi-Fi record.
        val wire =
            if (record.type == SecureRecordType.BWF1) {
                try {
                    markers.decode(record.payload)
                } catch (error: RuntimeException) {
                    // Not a marker: handed to the host as a Wi-Fi record.
                    wifiRecord(id, record.payload)
                    return
                }
            } else {
                null
            }
        if (wire != null) {
            ingest(Item.Marker(id, rt.generation, wire))
            return
        }
        if (record.type == SecureRecordType.BWF1) {
            wifiRecord(id, record.payload)
            return
        }
        // An exception other than `IllegalArgumentException` or `IllegalStateException` goes up to
        // the reader loop, which reports the carrier dead.
        if (record.type in contentTypes) {
            val seq =
                try {
                    sequenceOf(record.type, record.payload)
                } catch (error: RuntimeException) {
                    if (error is IllegalArgumentException || error is IllegalStateException) {
                        // Fanout off passes the record through; with fanout on
                        // it cannot be sequenced and is a protocol error.
                        if (!fanoutFlag) {
                            host.deliverRecord(id, generation, record.type, record.payload)
                        } else {
                            host.onProtocolError(id, "Invalid end-to-end content")
                        }
                    } else {
                        throw error
                    }
                    return
                }
            // The payload stays in the store and only sequence, size and tag go to the cutover;
            // `perform` takes the payload back by tag on delivery or drop.
            val tag = payloadStore.put(record.type, record.payload)
            ingest(Item.Content(id, rt.generation, CarrierCutover.Rec(seq, record.payload.size, tag)))
        } else if (record.type in passTypes) {
            ingest(Item.Hop(id, rt.generation, record))
        } else {
            host.onProtocolError(id, "Unexpected private-call record ${record.type}")
        }
    }

    // A failing host callback takes the carrier down: a death for an added
    // carrier, a switch-off for carrier 0.
    private fun wifiRecord(
        carrierId: Int,
        payload: ByteArray,
    ) {
        // This runs on the reader thread, so the death is queued behind that reader's frames.
        try {
            host.onWifiRecord(carrierId, payload)
        } catch (error: RuntimeException) {
            host.log("wifi_record_failed | carrier=$carrierId | error=${error.javaClass.simpleName}")
            if (carrierId != 0) {
                carrierDied(carrierId, "wifi_record_failed", fromReader = true)
            } else {
                // A failure on carrier 0 switches the set off instead of killing the carrier.
                switchOff()
            }
        }
    }

    // With fanout off, items are consumed on the reader's or caller's thread.
    private fun ingest(item: Item) {
        if (!fanoutFlag) {
            // Fanout off: consumed inline.
            consume(item)
            return
        }
        // Blocks once 512 items are waiting, which holds the reader back until the consumer
        // catches up.
        inbound.put(item)
    }

    // `recvLock` runs inline and consumer-thread items one at a time, so the cutover sees arrivals
    // in a single order.
    private fun consume(item: Item) {
        synchronized(recvLock) {
            val live = synchronized(cutoverLock) { runtimes[item.id] }
            // Markers, ups, deaths and hops from a stale generation are discarded silently.
            if (live == null || live.generation != item.generation) {
                // A late item from a replaced or unknown carrier: only its
                // payload is freed.
                if (item is Item.Content) {
                    // Only content holds a payload in the store; taking it frees it.
                    payloadStore.take(item.rec.tag)
                    host.log("carrier_drop reason=old_generation")
                }
                return
            }
            val deferred = mutableListOf<() -> Unit>()
            when (item) {
                is Item.Content ->
                    synchronized(cutoverLock) {
                        if (!cutover.ended) {
                            val actions = cutover.onArrive(item.id, CarrierCutover.Wire.Content(item.rec), nowMs())
                            // Benchmark only: after a burned switch, content from added carriers
                            // is counted, and it counts as held when the cutover neither delivers
                            // nor drops it.
                            if (burnedSwitches > 0 && item.id != 0) {
                                burnRead++
                                val held =
                                    actions.none {
                                        it is CarrierCutover.Action.Deliver ||
                                            it is CarrierCutover.Action.Drop
                                    }
                                if (held) burnHeld++
                            }
                            // The item's generation goes with each delivery, so a record is
                            // delivered with the generation it arrived on.
                            for (action in actions) perform(action, deferred, generation = item.generation, dropSource = "arrive")
                        }
                        reportCarrierChangesLocked(deferred)
                        flushHintLog(deferred)
                    }
                is Item.Marker ->
                    synchronized(cutoverLock) {
                        // Kept for the benchmark line of the next burned switch.
                        markerArrivedOn = item.id
                        if (!cutover.ended) {
                            for (action in cutover.onArrive(item.id, item.wire, nowMs())) {
                                perform(action, deferred, generation = item.generation)
                            }
                        }
                        reportCarrierChangesLocked(deferred)
                        flushHintLog(deferred)
                    }
                is Item.Up -> consumeUp(item, deferred)
                is Item.Died -> consumeDied(item, deferred)
                is Item.Hop -> {}
            }
            // Outside `cutoverLock`.
            if (item is Item.Hop) {
                // Hop records skip the cutover and go to the host after the lock is released.
                deferred.add { host.onHopRecord(item.id, item.record) }
            }
            runDeferred(deferred)
        }
    }

    // Runs under `recvLock`.
    private fun consumeUp(
        item: Item.Up,
        deferred: MutableList<() -> Unit>,
    ) {
        // Captured before the cutover call, so only this instance can be
        // closed as ignored.
        val upRuntime = synchronized(cutoverLock) { runtimes[item.id] }
        // Set only when the carrier is live and the cutover tracks it neither as pending nor as
        // new.
        var ignored: Runtime? = null
        synchronized(cutoverLock) {
            if (!cutover.ended) {
                // Unlike the inline path in `carrierUp`, this runs even after `close`, since only
                // the cutover's end is checked.
                for (action in cutover.onCarrierUp(item.id, nowMs(), oldQueueAgeMs(), host.atFrameBoundary())) {
                    perform(action, deferred, generation = item.generation)
                }
            }
            // A carrier the cutover tracks as pending or new gets its reader;
            // any other live one is closed.
            val tracked = cutover.pendingCarrier == item.id || cutover.newCarrier == item.id
            reportCarrierChangesLocked(deferred)
            flushHintLog(deferred)
            // Only a tracked carrier gets a reader thread, so an untracked one never reads.
            if (tracked) {
                deferred.add { startReader(item.id) }
            } else if (upRuntime != null && !upRuntime.dead.get()) {
                ignored = upRuntime
            }
        }
        // Runs after the lock is released, while `recvLock` is still held.
        ignored?.let(::closeIgnoredCarrier)
    }

    // Closes a carrier the cutover did not take; no-op if it is already dead.
    private fun closeIgnoredCarrier(rt: Runtime) {
        // Host callbacks are called directly here, so callers must not hold `cutoverLock`.
        val drained =
            synchronized(cutoverLock) {
                // Losing the race to another death or close makes this a no-op.
                if (!rt.dead.compareAndSet(false, true)) return@synchronized null
                drainForDeath(rt)
            } ?: return
        val id = rt.id
        val kind = rt.carrier.kind
        rt.carrier.close()
        if (drained.isNotEmpty()) host.requeueUndelivered(drained)
        host.onCarrierEvent(CarrierEvent.ENDED, id, kind, "ignored")
        host.log("carrier_ignored kind=${kind.name}")
    }

    // Runs under `recvLock` via `consume`.
    private fun consumeDied(
        item: Item.Died,
        deferred: MutableList<() -> Unit>,
    ) {
        // The deferred host callbacks are run by `consume`.
        synchronized(cutoverLock) {
            // While an end is held, further deaths are discarded without reaching the cutover.
            if (cutover.ended || heldEnd != null) return@synchronized
            // While a renewal is in flight, a death that would end the session
            // is held instead. The check runs on a scratch copy of the cutover.
            var held = false
            // Holding applies only with fanout on and a renewal in flight at death time.
            if (fanoutFlag && item.busy) {
                // The death is tried on a copy first, so the real cutover is left unchanged when
                // it is held.
                val scratch = cutover.copy()
                scratch.onStat = null
                held = scratch.onCarrierDied(item.id, nowMs()).any { it is CarrierCutover.Action.EndSession }
            }
            if (held) {
                // `monitorTick` resolves the hold at the deadline or after the grace period, and
                // `replacePrimary` resolves it on renewal.
                heldEnd =
                    HeldEnd(
                        item.id,
                        item.reason,
                        nanoClock(),
                        nanoClock() + RENEWAL_END_DEFER_MS * 1_000_000L,
                    )
                // The carrier is already dead but still in the map, so its kind can still be
                // looked up.
                val carrier = runtimes[item.id]?.carrier?.kind?.name ?: "none"
                deferred.add { host.log("end_deferred carrier=$carrier | reason=${item.reason}") }
            } else {
                // Not held: the death reaches the real cutover with the item's generation.
                for (action in cutover.onCarrierDied(item.id, nowMs())) perform(action, deferred, generation = item.generation)
            }
            reportCarrierChangesLocked(deferred)
            flushHintLog(deferred)
        }
    }

    // Errors are reported to the host, not rethrown, so the consumer keeps
    // running.
    private fun consumeCatching(item: Item) {
        // Both `consume` and the host calls it makes run inside this guard.
        try {
            consume(item)
        } catch (error: Exception) {
            // A failure in the error callback itself is swallowed.
            runCatching { host.onConsumerError(error) }
        }
    }

    // A set already closed starts no consumer.
    private fun startConsumer() {
        if (closed.get()) return
        val consumer =
            thread(start = false, name = "$threadPrefix-in") {
                // The loop ends on close or interrupt; an interrupt from `close` breaks out of the
                // timed poll.
                while (!closed.get()) {
                    // Control events go first. A death is put back behind the
                    // same carrier's frames still waiting in the inbound queue.
                    val urgent = controlEvents.poll()
                    if (urgent != null) {
                        // The requeued death goes to the tail, so all frames queued now are
                        // consumed first. If the queue is full, the death is consumed immediately
                        // instead.
                        if (urgent is Item.Died && inbound.any { it.id == urgent.id && it !is Item.Died }) {
                            if (inbound.offer(urgent)) continue
                        }
                        consumeCatching(urgent)
                        continue
                    }
                    val item =
                        try {
                            // The 20 ms timeout bounds how long a new control event waits while
                            // the inbound queue is idle.
                            inbound.poll(20, TimeUnit.MILLISECONDS)
                        } catch (interrupted: InterruptedException) {
                            Thread.currentThread().interrupt()
                            break
                        }
                    if (item == null) continue
                    consumeCatching(item)
                }
            }
        register(consumer)
    }

    // Skipped for a dead or unknown carrier and after close.
    private fun startReader(id: Int) {
        val rt =
            synchronized(cutoverLock) {
                runtimes[id]
            } ?: return
        if (rt.dead.get() || closed.get()) return
        val reader =
            thread(start = false, name = "$threadPrefix-r$id") {
                try {
                    // Each record is read and handled on this thread, and `onInbound` blocks here
                    // while the inbound queue is full.
                    while (!closed.get() && !rt.dead.get()) {
                        onInbound(id, rt.generation, rt.carrier.link.reader.read())
                    }
                } catch (interrupted: InterruptedException) {
                    Thread.currentThread().interrupt()
                } catch (error: Exception) {
                    // Read errors caused by closing or killing the carrier are expected and not
                    // reported again.
                    if (!closed.get() && !rt.dead.get()) {
                        carrierDied(id, "read failed: ${error.javaClass.simpleName}", rt.generation, fromReader = true)
                    }
                }
            }
        register(reader)
    }

    // The thread is listed before it starts, so `close` can interrupt it.
    private fun register(t: Thread) {
        synchronized(threads) { threads.add(t) }
        t.start()
    }

    // A daemon thread, so it does not keep the process alive.
    private fun startMonitor() {
        if (closed.get()) return
        val monitor =
            thread(start = false, isDaemon = true, name = "$threadPrefix-mon") {
                while (!closed.get() && fanoutFlag) {
                    try {
                        // A failing tick is ignored and the next one runs 100 ms later.
                        monitorTick()
                    } catch (error: Exception) {
                    }
                    try {
                        Thread.sleep(100L)
                    } catch (interrupted: InterruptedException) {
                        break
                    }
                }
            }
        register(monitor)
    }

    // Runs, in order: liveness checks, standby freshness, held-end resolution, then the cutover's
    // tick. Each stage takes the lock separately and runs its host callbacks before the next stage
    // begins.
    private fun monitorTick() {
        val now = nanoClock()
        val wifiDead = ArrayList<Pair<Int, String>>()
        val bluetoothIds = ArrayList<Int>()
        // Verdicts are gathered under the lock but applied after, because `carrierDied` takes the
        // lock itself and calls the host.
        synchronized(cutoverLock) {
            for (rt in runtimes.values) {
                if (rt.dead.get()) continue
                val policy = rt.carrier.liveness
                if (policy.deadAfterSilenceNs > 0) {
                    livenessVerdict(now, rt.lastHeardNs, rt.writeStartedNs, policy)?.let {
                        wifiDead.add(rt.id to it)
                    }
                } else {
                    bluetoothIds.add(rt.id)
                }
            }
        }
        for ((id, reason) in wifiDead) carrierDied(id, reason)
        // Carriers without a silence bound ask the host instead.
        for (id in bluetoothIds) if (host.bluetoothSilent(id)) carrierDied(id, "silence")

        // Freshness of carrier 0, passed to the cutover on each change.
        val rt0 = synchronized(cutoverLock) { runtimes[0] }
        // With the 3000 ms bound, a carrier 0 last heard 2.9 s ago is fresh and one heard 3.0 s
        // ago is not; a missing or dead carrier 0 is never fresh.
        val freshNow =
            rt0 != null && !rt0.dead.get() &&
                nanoClock() - rt0.lastHeardNs < STANDBY_FRESH_MS * 1_000_000L
        // The cutover is called only on a change. The initial value is true, so the first report
        // comes when carrier 0 first goes stale or is absent.
        if (freshNow != standbyFreshReported) {
            standbyFreshReported = freshNow
            val deferredFresh = mutableListOf<() -> Unit>()
            synchronized(cutoverLock) {
                if (!cutover.ended) {
                    for (action in cutover.onStandbyFreshness(freshNow, nowMs())) {
                        perform(action, deferredFresh)
                    }
                }
                reportCarrierChangesLocked(deferredFresh)
                flushHintLog(deferredFresh)
            }
            runDeferred(deferredFresh)
        }

        // A held end goes through at its deadline, or once the host has
        // reported no renewal in flight for the grace period.
        if (heldEnd != null) {
            // Queried before the lock is taken, since it is a host call.
            val busyNow = host.renewalBusy()
            var resolved: String? = null
            val deferredEnd = mutableListOf<() -> Unit>()
            synchronized(cutoverLock) {
                val held = heldEnd
                if (held != null) {
                    val t = nanoClock()
                    // With no renewal reported at 1,000 ms, the idle time is recorded on that
                    // tick. The end goes through on the first tick at or after 1,500 ms, and a
                    // busy report in between restarts the wait.
                    if (t >= held.deadlineNs) {
                        resolved = "expired"
                    } else if (busyNow) {
                        held.busyFalseSinceNs = 0
                    } else {
                        if (held.busyFalseSinceNs == 0L) {
                            held.busyFalseSinceNs = t
                        } else if (t - held.busyFalseSinceNs >= RENEWAL_END_GRACE_MS * 1_000_000L) {
                            resolved = "renewal_failed"
                        }
                    }
                    if (resolved != null) {
                        heldEnd = null
                        // The held death is applied to the cutover only now.
                        for (action in cutover.onCarrierDied(held.id, nowMs())) {
                            perform(action, deferredEnd)
                        }
                        deferredEnd.add {
                            host.log("end_deferral_resolved result=$resolved | ms=${heldAgeMs(held)}")
                        }
                    }
                }
                reportCarrierChangesLocked(deferredEnd)
                flushHintLog(deferredEnd)
            }
            runDeferred(deferredEnd)
        }
        val deferred = mutableListOf<() -> Unit>()
        synchronized(cutoverLock) {
            if (!cutover.ended) {
                // The periodic tick is skipped once the cutover has ended.
                for (action in cutover.onTick(nowMs(), oldQueueAgeMs(), host.atFrameBoundary())) perform(action, deferred)
            }
            noteBurnSummary(force = false)
            reportCarrierChangesLocked(deferred)
            flushHintLog(deferred)
        }
        runDeferred(deferred)
    }

    // A close whose runtime is gone or already dead is a no-op.
    private fun closeCarrierInternal(
        carrierId: Int,
        reason: String,
    ) {
        // Reached through the cutover's CloseCarrier action, once the lock is released; unlike
        // `carrierDied`, the cutover is not told of this close.
        val rt = synchronized(cutoverLock) { runtimes[carrierId] } ?: return
        val drained =
            synchronized(cutoverLock) {
                if (!rt.dead.compareAndSet(false, true)) return@synchronized null
                drainForDeath(rt)
            } ?: return
        val id = rt.id
        val kind = rt.carrier.kind
        rt.carrier.close()
        if (drained.isNotEmpty()) host.requeueUndelivered(drained)
        host.onCarrierEvent(CarrierEvent.ENDED, id, kind, reason)
    }

    // -----------------------------------------------------------------------
    // Send path.
    // -----------------------------------------------------------------------

    // Routes one content record to the carrier the cutover picks. Returns the
    // wire size written or queued, or 0 when nothing was sent.
    private fun sendContent(
        type: SecureRecordType,
        bytes: ByteArray,
    ): Int {
        // Any record type outside `contentTypes` is rejected by throwing; only the message depends
        // on whether the set is left at its default.
        if (type !in contentTypes) {
            val message =
                if (contentTypes == setOf(SecureRecordType.END_TO_END_CONTENT)) {
                    "Only end-to-end content goes through the sink"
                } else {
                    "Content type $type does not go through this sink"
                }
            throw IllegalArgumentException(message)
        }
        // If this throws, the pending cookie is left for `withCookie` to remove.
        val seq = sequenceOf(type, bytes)
        val pending = pendingCookie.get()
        // Taken before routing, so a record that ends up unsent still uses up the cookie.
        pendingCookie.remove()
        val cookie = pending?.cookie
        val onWritten = pending?.onWritten
        // The same 33-byte overhead that `onInbound` counts; it is the value returned for a queued
        // record.
        val wireSize = bytes.size + 33
        var counted = false
        var target = -1
        var rereads = 0
        // Read once, so every retry of this record uses the same choice.
        val keepSlot = keepFifoSlot()
        while (true) {
            var inlineTarget: Runtime? = null
            var roomOn: Runtime? = null
            var done = false
            var result = 0
            val deferred = mutableListOf<() -> Unit>()
            synchronized(cutoverLock) {
                if (closed.get()) {
                    done = true
                } else {
                    // Only the first pass offers the record to the cutover, so it is sequenced
                    // once; retries use the current send carrier.
                    if (!counted) {
                        // A record the cutover rejects goes to the current send
                        // carrier.
                        var fallback = false
                        val actions =
                            try {
                                // Tag 0 is passed because outbound payloads are not kept in
                                // `payloadStore`.
                                cutover.onSealed(CarrierCutover.Rec(seq, bytes.size, 0), nowMs())
                            } catch (e: IllegalArgumentException) {
                                fallback = true
                                emptyList()
                            }
                        counted = true
                        var routed = false
                        for (action in actions) {
                            // Only the content write picks the target; markers and any other
                            // actions from the same call are applied in order.
                            if (action is CarrierCutover.Action.Write && action.wire is CarrierCutover.Wire.Content) {
                                target = action.carrier
                                routed = true
                                continue
                            }
                            perform(action, deferred, dropSource = "send")
                        }
                        // With no route, -1 ends the send with 0. A rejected record goes to the
                        // send carrier, which is -1 when there is none.
                        if (!routed) target = if (fallback) cutover.sendOn else -1
                    } else if (cutover.sendOn != -1) {
                        target = cutover.sendOn
                    }
                    if (target == -1) {
                        done = true
                    } else {
                        val runtime = runtimes[target]
                        if (runtime != null && !runtime.dead.get()) {
                            // With fanout off the write happens outside the lock on this thread;
                            // the in-flight count makes a later carrier 0 writer wait for it.
                            if (!fanoutFlag) {
                                inlineTarget = runtime
                                inlineInFlight.incrementAndGet()
                                done = true
                            } else if (runtime.tryOfferContent(Out.Content(type, bytes, cookie, onWritten, nanoClock()))) {
                                done = true
                                result = wireSize
                            } else if (keepSlot) {
                                runtime.offerContentOverCapacity(Out.Content(type, bytes, cookie, onWritten, nanoClock()))
                                done = true
                                result = wireSize
                                roomOn = runtime
                            }
                        } else if (cutover.sendOn != target && rereads < 3) {
                            // The target went away; retry on the new send carrier.
                            rereads++
                        } else {
                            done = true
                        }
                    }
                }
                reportCarrierChangesLocked(deferred)
                flushHintLog(deferred)
            }
            runDeferred(deferred)
            if (done) {
                val inline = inlineTarget
                if (inline != null) {
                    try {
                        // The return value is the writer's own byte count, not `wireSize`.
                        val written = inline.carrier.link.writer.write(type, bytes)
                        onWritten?.invoke(inline.id, nanoClock())
                        return written
                    } catch (error: IOException) {
                        // With fanout off, the write error goes to the caller. If fanout began
                        // during the write, the failure instead reports carrier 0 dead for this
                        // runtime's generation.
                        if (!fanoutFlag) throw error
                        carrierDied(0, "write failed: IOException", inline.generation)
                        return 0
                    } finally {
                        inlineInFlight.decrementAndGet()
                    }
                }
                // A dropped record's cookie is handed back only when a send carrier still exists
                // and the cutover has not ended.
                if (result == 0 && cookie != null) requeueIfAnotherCarrier(cookie)
                // Blocks this sender outside the lock until the over-capacity backlog drains, the
                // carrier dies or the set closes.
                roomOn?.awaitRoom(closed)
                return result
            }
            // Queue full: wait a little and retry.
            val rt = synchronized(cutoverLock) { runtimes[target] }
            rt?.awaitSpace(5L)
            if (closed.get()) return 0
        }
    }

    private fun requeueIfAnotherCarrier(cookie: Any) {
        // The host gets the cookie back only if the record could still be sent somewhere.
        val scheduled = synchronized(cutoverLock) { cutover.sendOn != -1 && !cutover.ended }
        if (scheduled) host.requeueUndelivered(listOf(cookie))
    }

    // The runtime is captured once; a later replacement of carrier 0 gets its own writer from
    // `replacePrimary`.
    private fun startWriter(id: Int) {
        val rt = synchronized(cutoverLock) { runtimes[id] } ?: return
        val writer =
            thread(start = false, name = "$threadPrefix-w$id") {
                try {
                    // Carrier 0 waits for inline writes still in progress.
                    if (id == 0) {
                        // Inline writes started before fanout finish first, so this writer's
                        // records do not interleave with them on carrier 0's link.
                        while (inlineInFlight.get() > 0 && !closed.get() && !rt.dead.get()) {
                            Thread.sleep(1)
                        }
                    }
                    var lastWrittenNs = 0L
                    var lastHeartbeatNs = 0L
                    var lastFlushNs = 0L
                    while (!closed.get() && !rt.dead.get()) {
                        val interval = rt.carrier.liveness.heartbeatIntervalNs
                        // Without a silence bound heartbeats are periodic;
                        // otherwise they fill idle gaps.
                        val periodic = rt.carrier.liveness.deadAfterSilenceNs == 0L
                        // With a 1 s periodic interval and a heartbeat 0.3 s ago, none is due,
                        // `waitNs` is 0.7 s and the poll timeout is capped at 20 ms.
                        val now = nanoClock()
                        var heartbeatDue = true
                        if (periodic) {
                            if (lastHeartbeatNs != 0L && now - lastHeartbeatNs < interval) heartbeatDue = false
                        } else if (lastWrittenNs != 0L && now - lastWrittenNs < interval) {
                            heartbeatDue = false
                        }
                        // Flush requests are handled before polling, within at most 20 ms of
                        // `requestFlush`.
                        if (rt.flushRequested) {
                            rt.flushRequested = false
                            rt.carrier.link.writer.flush()
                            rt.lastProgressNs = nanoClock()
                            host.onProgress(id, rt.lastProgressNs)
                        }
                        val dueFrom = if (periodic) lastHeartbeatNs else lastWrittenNs
                        val waitNs = if (heartbeatDue) 0L else (dueFrom + interval - now).coerceAtLeast(0)
                        // When a heartbeat is due the timeout is 0, so the poll returns at once
                        // and an idle queue gets the heartbeat straight away.
                        val timeoutMs = minOf(20_000_000L, waitNs) / 1_000_000L
                        // Control records are taken without waiting and always ahead of `media`.
                        val item: Out? = rt.control.poll() ?: rt.media.poll(timeoutMs, TimeUnit.MILLISECONDS)
                        if (item == null) {
                            if (heartbeatDue) {
                                writeHeartbeat(rt)
                                lastHeartbeatNs = nanoClock()
                                lastWrittenNs = lastHeartbeatNs
                            }
                            continue
                        }
                        when (item) {
                            is Out.Content -> {
                                // Marks the write as in progress for stall detection and backlog
                                // age, until the flush decision is done.
                                rt.writeStartedNs = nanoClock()
                                val written = rt.carrier.link.writer.write(item.type, item.bytes)
                                rt.bytesWritten.addAndGet(written.toLong())
                                rt.recordsWritten.incrementAndGet()
                                // The slot is released only after the write returns; a failed
                                // write leaves it counted.
                                rt.contentCount.decrementAndGet()
                                item.onWritten?.invoke(id, nanoClock())
                                // The carrier's own interval wins; otherwise the per-kind default
                                // applies, whose 0 flushes after every record. With a 10 ms
                                // interval, more queued and the last flush 4 ms ago, the record
                                // stays buffered.
                                val flushAfter = rt.carrier.liveness.flushIntervalNs ?: flushIntervalNs(rt.carrier.kind)
                                val nowAfter = nanoClock()
                                if (flushAfter == 0L || rt.media.isEmpty() || nowAfter - lastFlushNs >= flushAfter) {
                                    rt.carrier.link.writer.flush()
                                    lastFlushNs = nowAfter
                                    rt.lastProgressNs = nanoClock()
                                    host.onProgress(id, rt.lastProgressNs)
                                }
                                // Cleared after the flush, so a blocking flush also counts as a
                                // stalled write.
                                rt.writeStartedNs = 0L
                                lastWrittenNs = nanoClock()
                                // A heartbeat due before this write is still sent right after it.
                                if (heartbeatDue) {
                                    writeHeartbeat(rt)
                                    lastHeartbeatNs = nanoClock()
                                    lastWrittenNs = lastHeartbeatNs
                                }
                            }
                            is Out.Hop -> {
                                // Hop and marker records are flushed at once, whatever the content
                                // flush interval.
                                val written = rt.carrier.link.writer.write(item.type, item.payload)
                                rt.carrier.link.writer.flush()
                                rt.bytesWritten.addAndGet(written.toLong())
                                rt.recordsWritten.incrementAndGet()
                                rt.lastProgressNs = nanoClock()
                                host.onProgress(id, rt.lastProgressNs)
                                lastWrittenNs = rt.lastProgressNs
                            }
                        }
                    }
                } catch (interrupted: InterruptedException) {
                    Thread.currentThread().interrupt()
                } catch (error: Exception) {
                    // Errors after close or death are expected and not reported.
                    if (!closed.get() && !rt.dead.get()) {
                        carrierDied(id, "write failed: ${error.javaClass.simpleName}", rt.generation)
                    }
                }
            }
        register(writer)
    }

    // In debug builds the cutover's boundary and last opened values are appended; release lines
    // carry only the lowercased reason.
    private fun dropLine(
        action: CarrierCutover.Action.Drop,
        seq: Long?,
        source: String,
    ): String =
        "carrier_drop reason=" + action.reason.name.lowercase(Locale.ROOT) +
            if (BuildConfig.DEBUG) {
                " carrier=${action.carrier} seq=${seq ?: -1L} boundary=${cutover.acceptBoundary}" +
                    " lastOpened=${cutover.lastOpened} source=$source"
            } else {
                ""
            }

    // Uses the host's heartbeat payload when it has one, else the link's own
    // heartbeat.
    private fun writeHeartbeat(rt: Runtime) {
        // Heartbeats are flushed and reported as progress right away.
        val payload = host.heartbeatPayload(rt.id)
        val written =
            if (payload == null) {
                SecureLinkControlProtocol.writeHeartbeat(rt.carrier.link.writer as HopRecordSink)
            } else {
                rt.carrier.link.writer.write(SecureRecordType.LINK_HEARTBEAT, payload)
            }
        rt.carrier.link.writer.flush()
        rt.bytesWritten.addAndGet(written.toLong())
        rt.recordsWritten.incrementAndGet()
        rt.lastProgressNs = nanoClock()
        host.onProgress(rt.id, rt.lastProgressNs)
    }

    // Applies a cutover action under `cutoverLock`; host callbacks go to
    // `deferred`. `generation` -1 means the carrier's current generation.
    private fun perform(
        action: CarrierCutover.Action,
        deferred: MutableList<() -> Unit>,
        generation: Int = -1,
        dropSource: String = "release",
    ) {
        // Runs under `cutoverLock`. State changes happen here, and host effects are queued on
        // `deferred`.
        when (action) {
            is CarrierCutover.Action.Write -> {
                // Content writes are handled by `sendContent`.
                when (val wire = action.wire) {
                    is CarrierCutover.Wire.Content -> {}
                    is CarrierCutover.Wire.Switch, is CarrierCutover.Wire.Resume -> {
                        // Markers go only to a live carrier. Priority ones use the control queue
                        // and jump queued content; others keep their order behind it.
                        val rt = runtimes[action.carrier]
                        if (rt != null && !rt.dead.get()) {
                            val hop = Out.Hop(SecureRecordType.BWF1, markers.encode(wire), action.priority)
                            if (action.priority) rt.control.offer(hop) else rt.media.offerLast(hop)
                        }
                    }
                }
            }
            is CarrierCutover.Action.Deliver -> {
                // Benchmark only: a delivery that did not come straight from an arrival counts as
                // released.
                if (burnedSwitches > 0 && action.carrier != 0) {
                    burnDelivered++
                    if (dropSource != "arrive") burnReleased++
                }
                // A null take means the payload was already taken or cleared by `close`, so
                // nothing is delivered.
                val taken = payloadStore.take(action.rec.tag)
                if (taken != null) {
                    // With no generation passed, the carrier's current one is used, or -1 if it is
                    // gone.
                    val deliveryGeneration = if (generation != -1) generation else generationOf(action.carrier)
                    deferred.add { host.deliverRecord(action.carrier, deliveryGeneration, taken.first, taken.second) }
                }
            }
            is CarrierCutover.Action.Drop -> {
                if (burnedSwitches > 0 && action.carrier != 0) burnDropped++
                val wire = action.wire
                if (wire is CarrierCutover.Wire.Content) {
                    val taken = payloadStore.take(wire.rec.tag)
                    // Fanout off still delivers stale and fenced records.
                    if (!fanoutFlag && taken != null &&
                        (action.reason == CarrierCutover.DropReason.STALE || action.reason == CarrierCutover.DropReason.FENCED)
                    ) {
                        val deliveryGeneration = if (generation != -1) generation else generationOf(action.carrier)
                        deferred.add { host.deliverRecord(action.carrier, deliveryGeneration, taken.first, taken.second) }
                    }
                    val line = dropLine(action, wire.rec.seq, dropSource)
                    deferred.add { host.log(line) }
                } else {
                    val line = dropLine(action, null, dropSource)
                    deferred.add { host.log(line) }
                }
            }
            is CarrierCutover.Action.CloseCarrier -> {
                // Deferred because `closeCarrierInternal` takes the lock and calls the host
                // directly.
                deferred.add { closeCarrierInternal(action.carrier, "cutover:${action.reason.name}") }
            }
            CarrierCutover.Action.ReassertState,
            CarrierCutover.Action.ForceLocalKeyframe,
            CarrierCutover.Action.RequestPeerKeyframe,
            CarrierCutover.Action.ResetSendFragments,
            CarrierCutover.Action.SuppressFragments,
            -> {
                deferred.add { host.onCutoverAction(action) }
            }
            is CarrierCutover.Action.EndSession -> {
                // Deferred so the host hears of the end only after the lock is released.
                deferred.add { reportEnd(action.reason) }
            }
        }
    }

    // The compare-and-set lets only the first end reach the host; later ends, whatever their
    // reason, are dropped.
    private fun reportEnd(reason: String) {
        if (!hostEndReported.compareAndSet(false, true)) return
        host.onEndSession(reason)
    }

    // -1 when the carrier is unknown.
    private fun generationOf(id: Int): Int = synchronized(cutoverLock) { runtimes[id]?.generation ?: -1 }

    // Benchmark hooks, called by the cutover under `cutoverLock`.
    private fun noteSwitchBurned() {
        // Called under `cutoverLock` from the cutover's stat hook, so the counters need no other
        // guard.
        if (!BuildConfig.DEBUG) return
        burnedSwitches++
        if (burnAtMs < 0L) burnAtMs = nowMs()
        burnAwaitingHold = true
        // "none" when no carrier has been offered yet.
        val sinceOffer = if (lastOfferMs < 0L) "none" else (nowMs() - lastOfferMs).coerceAtLeast(0).toString()
        // Uses the carrier the latest marker arrived on, or "unknown" if it has no runtime.
        val kind = runtimes[markerArrivedOn]?.carrier?.kind?.name ?: "unknown"
        burnLines.add(
            "BENCHMARK switch_burned: hop=$hopLabel | carrier=$kind | sinceOfferMs=$sinceOffer" +
                " | heldMs=pending | count=$burnedSwitches",
        )
    }

    // Only the first hold end after each burn logs a line.
    private fun noteHoldAfterBurn() {
        if (!BuildConfig.DEBUG || !burnAwaitingHold) return
        burnAwaitingHold = false
        burnLines.add(
            "BENCHMARK switch_burned_hold: hop=$hopLabel | heldMs=${cutover.lastHoldMs}" +
                " | end=${cutover.lastHoldEnd} | count=$burnedSwitches",
        )
    }

    // Logged once, at least 3 s after the first burn unless forced.
    private fun noteBurnSummary(force: Boolean) {
        // Logged at most once per set.
        if (!BuildConfig.DEBUG || burnedSwitches == 0 || burnSummaryLogged) return
        val since = (nowMs() - burnAtMs).coerceAtLeast(0)
        // With the first burn at 10,000 ms, a tick at 12,500 ms skips and a tick at 13,050 ms
        // logs; `close` forces it sooner.
        if (!force && since < 3000L) return
        burnSummaryLogged = true
        burnLines.add(
            "BENCHMARK switch_burned_summary: hop=$hopLabel | sinceBurnMs=$since | read=$burnRead" +
                " | held=$burnHeld | released=$burnReleased | delivered=$burnDelivered | dropped=$burnDropped" +
                " | accept=${cutover.accept} | send=${cutover.sendOn} | count=$burnedSwitches",
        )
    }

    // Lines built under the lock are logged only from `deferred`, after the lock is released.
    private fun flushHintLog(deferred: MutableList<() -> Unit>) {
        if (burnLines.isNotEmpty()) {
            val lines = ArrayList(burnLines)
            burnLines.clear()
            for (line in lines) deferred.add { host.log(line) }
        }
        if (ignoredHints > 0) {
            val n = ignoredHints
            // Hints counted since the last flush are folded into one line and the count starts
            // again from 0.
            ignoredHints = 0
            deferred.add { host.log("old_dead_hint | ignored=$n") }
        }
    }

    // Called under `cutoverLock`. Only values that differ from the last report are sent: a send
    // carrier moving from 0 to 1 reports "switch", and moving to -1 reports "none" with a null
    // kind.
    private fun reportCarrierChangesLocked(deferred: MutableList<() -> Unit>) {
        val sendOn = cutover.sendOn
        if (sendOn != reportedSendOn) {
            reportedSendOn = sendOn
            // A dead or missing carrier is reported with a null kind.
            val kind = runtimes[sendOn]?.takeUnless { it.dead.get() }?.carrier?.kind
            queueReportLocked(deferred) {
                host.onSendCarrierChanged(sendOn, kind, if (sendOn == -1) "none" else "switch")
            }
        }
        val accept = cutover.accept
        if (accept != reportedAccept) {
            reportedAccept = accept
            val kind = runtimes[accept]?.takeUnless { it.dead.get() }?.carrier?.kind
            queueReportLocked(deferred) {
                host.onCarrierEvent(CarrierEvent.ACCEPT_CHANGED, accept, kind, "accept")
            }
        }
    }

    // Reports share one queue rather than going straight into `deferred`, so the host gets them in
    // the order they were queued under the lock, even if threads run their deferred lists in
    // another order.
    private fun queueReportLocked(
        deferred: MutableList<() -> Unit>,
        report: () -> Unit,
    ) {
        reports.offer(report)
        deferred.add { deliverReports() }
    }

    // One thread at a time delivers queued reports in order; the first
    // failure is rethrown once the queue is empty.
    private fun deliverReports() {
        // A thread that finds delivery in progress leaves at once. The outer loop checks again
        // after the flag is released, so a report queued just before the release is still
        // delivered.
        var error: Throwable? = null
        while (reports.isNotEmpty() && reportsDelivering.compareAndSet(false, true)) {
            try {
                while (true) {
                    val report = reports.poll() ?: break
                    try {
                        report()
                    } catch (failure: Throwable) {
                        if (error == null) error = failure
                    }
                }
            } finally {
                reportsDelivering.set(false)
            }
        }
        error?.let { throw it }
    }

    // Blocks run in the order they were added; a block that throws ends the run and later blocks
    // are not run.
    private fun runDeferred(deferred: List<() -> Unit>) {
        for (block in deferred) block()
    }

    // -----------------------------------------------------------------------
    // Inbound queue items.
    // -----------------------------------------------------------------------

    private sealed class Item {
        /**
         * `consume` checks both against the current runtime to drop items from replaced or unknown
         * carriers.
         */
        abstract val id: Int
        abstract val generation: Int

        /**
         * `rec` carries a tag into `payloadStore` rather than the payload, so the bytes stay out
         * of the queue.
         */
        class Content(
            override val id: Int,
            override val generation: Int,
            val rec: CarrierCutover.Rec,
        ) : Item()

        /**
         * Already decoded by the reader, so the consumer never parses BWF1 bytes.
         */
        class Marker(
            override val id: Int,
            override val generation: Int,
            val wire: CarrierCutover.Wire,
        ) : Item()

        /**
         * Queued only with fanout on; `consumeUp` starts the reader if the cutover tracks the
         * carrier.
         */
        class Up(
            override val id: Int,
            override val generation: Int,
        ) : Item()

        /**
         * Queued after the carrier is already marked dead and drained.
         */
        class Died(
            override val id: Int,
            override val generation: Int,
            val reason: String,
            // Whether the host reported a renewal in flight when the carrier
            // died.
            val busy: Boolean,
        ) : Item()

        /**
         * A `passTypes` record; `consume` hands it to the host without touching the cutover.
         */
        class Hop(
            override val id: Int,
            override val generation: Int,
            val record: SecureRecord,
        ) : Item()
    }

    // -----------------------------------------------------------------------
    // Outbound queue items.
    // -----------------------------------------------------------------------

    private sealed class Out {
        /**
         * The cookie is returned to the host if the record is drained before it is written;
         * `onWritten` runs once the write returns.
         */
        class Content(
            val type: SecureRecordType,
            val bytes: ByteArray,
            val cookie: Any?,
            val onWritten: ((carrierId: Int, writtenNs: Long) -> Unit)?,
            // When the record was queued, for `oldQueueAgeMs`.
            val queuedNs: Long,
        ) : Out()

        /**
         * Marker and hop records; the writer writes and flushes each one as soon as it is taken.
         */
        class Hop(
            val type: SecureRecordType,
            val payload: ByteArray,
            // Whether the record goes on the control queue.
            val control: Boolean,
        ) : Out()
    }
}
