package com.example.bluetoothtest

/**
 * Pure state machine that moves a record stream between the old (standby)
 * carrier and a new carrier, and back again.
 *
 * Every event method updates the sender and receiver state and returns the
 * [Action]s the caller has to carry out: writes, deliveries, drops, carrier
 * closes and keyframe/fragment housekeeping. The machine itself never touches
 * a socket or a clock; time is passed in as `nowMs`.
 */
class CarrierCutover(private val config: Config = Config()) {

    enum class CloseReason { HOLD_EXPIRED, PEER_RESUMED, HANDSHAKE_TIMEOUT,
        PEER_OLD_DEAD, SWITCH_OFF, QUALITY }

    enum class DropReason { CLOSED_CARRIER, STALE, FENCED, STALE_MARKER,
        UNKNOWN_CARRIER, NO_CARRIER }

    /** One sealed record; `seq` orders the stream. */
    class Rec(val seq: Long, val bytes: Int, val tag: Int) {
        override fun toString() = "rec#$seq"
    }

    /**
     * What travels on a carrier:
     *  - [Content]: a record.
     *  - [Switch]: "records from seq `boundary` on travel on `carrier`".
     *  - [Resume]: the sender fell back from `carrier` to the old carrier;
     *    sending continues at seq `next`.
     */
    sealed class Wire {
        class Content(val rec: Rec) : Wire() { override fun toString() = "$rec" }
        class Switch(val gen: Long, val boundary: Long, val carrier: Int) :
            Wire() { override fun toString() = "SWITCH(g$gen,b$boundary,${name(carrier)})" }
        class Resume(val gen: Long, val next: Long, val carrier: Int) :
            Wire() { override fun toString() = "RESUME(g$gen,next$next,${name(carrier)})" }
    }

    sealed class Action {
        /** Hand a record to the consumer. */
        class Deliver(val rec: Rec, val carrier: Int) : Action() { override fun toString() = "deliver $rec from ${name(carrier)}" }
        /** Write to a specific carrier (new or OLD). */
        class Write(val carrier: Int, val wire: Wire, val priority: Boolean = false) : Action() { override fun toString() = "write $wire on ${name(carrier)}${if (priority) " (priority)" else ""}" }
        /** An arrival or record that is discarded. */
        class Drop(val reason: DropReason, val wire: Wire?, val carrier: Int) : Action() { override fun toString() = "drop $wire from ${name(carrier)} ($reason)" }
        class CloseCarrier(val carrier: Int, val reason: CloseReason) : Action() { override fun toString() = "close ${name(carrier)} ($reason)" }
        /** Discard partially received fragments. */
        object SuppressFragments : Action() { override fun toString() = "suppress fragments" }
        /** The outbound side starts from an empty fragment state. */
        object ResetSendFragments : Action() { override fun toString() = "reset send fragments" }
        /** The local encoder must produce a keyframe. */
        object ForceLocalKeyframe : Action() { override fun toString() = "force local keyframe" }
        /** Ask the peer for a keyframe. */
        object RequestPeerKeyframe : Action() { override fun toString() = "request peer keyframe" }
        /** Send the session state again. */
        object ReassertState : Action() { override fun toString() = "reassert state" }
        /** Terminal: the session is over; reason documents why. */
        class EndSession(val reason: String) : Action() { override fun toString() = "END SESSION ($reason)" }
    }

    /** What happens when records held on a not-yet-accepted new carrier run out of time or space. */
    enum class HoldExpiry { PROMOTE, CLOSE_NEW }

    data class Config(
        /** How long records on a not-yet-accepted new carrier are held. */
        val holdMs: Long = 1_000,
        /** Byte limit for held records. */
        val holdBytes: Long = 5L * 1024 * 1024,
        /** Min active call time before this direction switches. */
        val activeBeforeSwitchMs: Long = 3_000,
        /** No switch to a new carrier for this long after a fallback. */
        val cooldownMs: Long = 30_000,
        /** No more switches once this many fallbacks happened. */
        val maxFallbacks: Int = 2,
        /** A pending attempt is closed after this long. */
        val pendingMaxMs: Long = 5_000,
        /** PROMOTE accepts the new carrier; CLOSE_NEW drops the held records and closes it. */
        val holdExpiry: HoldExpiry = HoldExpiry.PROMOTE,
        /** Losing the old carrier while an attempt is pending waits for the
         *  attempt instead of ending the session. */
        val pendingKeepsSession: Boolean = true,
        /** A switch marker received on the old carrier that names a pending
         *  carrier is applied once that carrier is up. */
        val switchWaitsForPendingNew: Boolean = true,
        /** Switch and resume markers name their carrier; unnamed markers are ignored. */
        val markersNameCarrier: Boolean = true,
        /** The switch marker is written in order behind queued records
         *  instead of with priority. */
        val switchThroughMediaFifo: Boolean = true,
        /** No switch while the old carrier's queue is at least holdMs / 2 old. */
        val gateSwitchOnOldQueue: Boolean = true,
        /** A resume that closes a carrier raises the lowest accepted old seq to its `next`. */
        val resumeSetsOldFloor: Boolean = true,
        /** A resume notice is written even when the lost new carrier was not
         *  being sent on; it also widens which resumes close a carrier. */
        val resumeAlwaysWritten: Boolean = true,
        /** Report a switch marker that arrives on the new carrier while the old one is alive. */
        val oldDeadHint: Boolean = true,
        /** [onStandbyReplaced] is handled. */
        val standbyReplacedEvent: Boolean = true,
        /** After a standby replace, the last switch or resume marker is written again. */
        val reassertMarkerAfterReplace: Boolean = true,
        /** Switch-off waits instead of closing the new carrier while the standby is not usable. */
        val switchOffKeepsLastCarrier: Boolean = true,
        /** After switch-off, new attempts and switches are ignored. */
        val switchOffBlocksAttempts: Boolean = true,
        /** A quality fallback counts toward [maxFallbacks]. */
        val qualityFallbackCounts: Boolean = true,
        /** The standby counts as usable only while it is fresh. */
        val standbyFreshnessGates: Boolean = true
    ) {
        /** All optional behaviors turned off, with a longer pending limit and CLOSE_NEW on hold expiry. */
        fun asFirstDraft() = copy(
            pendingMaxMs = 10_000,
            holdExpiry = HoldExpiry.CLOSE_NEW,
            pendingKeepsSession = false,
            switchWaitsForPendingNew = false,
            markersNameCarrier = false,
            switchThroughMediaFifo = false,
            gateSwitchOnOldQueue = false,
            resumeSetsOldFloor = false,
            resumeAlwaysWritten = false,
            oldDeadHint = false,
            standbyReplacedEvent = false,
            reassertMarkerAfterReplace = false,
            switchOffKeepsLastCarrier = false,
            switchOffBlocksAttempts = false,
            qualityFallbackCounts = false,
            standbyFreshnessGates = false)
    }

    companion object {
        const val OLD = 0
        const val NONE = -1
        /** Carrier of a marker that does not name one. */
        const val ANY = -2
        private const val NOT_ACTIVE = -1L
        fun name(carrier: Int) = when (carrier) { ANY -> "*"; NONE -> "-"; OLD -> "O"; else -> "N$carrier" }
    }

    // ---- carriers; deadMask has one bit per carrier id ----
    private var oldAlive = true
    private var newId = NONE
    private var pendingId = NONE
    private var pendingSinceMs = 0L
    private var deadMask = 0L

    // ---- sender ----
    var ended = false
        private set
    var sendOn = OLD
        private set
    private var gen = 0L
    private var lastSwitchGen = 0L
    private var lastSwitchBoundary = 0L
    private var lastSealed = -1L
    private var fallbacks = 0
    private var cooldownUntilMs = 0L
    private var activeSinceMs = NOT_ACTIVE

    // ---- receiver ----
    var accept = OLD
        private set
    private var boundary = 0L
    private var oldFrom = 0L
    var lastOpened = -1L
        private set
    private var maxGen = 0L
    private var seenSwitchGen = 0L
    private var seenSwitchBoundary = 0L
    /**
     * -1 means no parked switch.
     */
    private var pendingSwitchBoundary = -1L
    private var pendingSwitchCarrier = NONE
    private var held = ArrayList<Rec>()
    private var heldBytes = 0L
    private var holdSinceMs = 0L

    // ---- manual/control-plane state ----
    private var switchedOff = false
    private var switchOffPending = false
    private var standbyFresh = true

    private var lastFallbackResume: Wire.Resume? = null

    /** Optional sink for diagnostic stat keys; never affects decisions. */
    var onStat: ((String) -> Unit)? = null
    private fun stat(key: String) { onStat?.invoke(key) }

    /** A deep copy of the state; the stat sink is shared. */
    fun copy(): CarrierCutover = CarrierCutover(config).also { c ->
        c.oldAlive = oldAlive; c.newId = newId; c.pendingId = pendingId
        c.pendingSinceMs = pendingSinceMs; c.deadMask = deadMask
        c.ended = ended; c.sendOn = sendOn
        c.gen = gen; c.lastSwitchGen = lastSwitchGen
        c.lastSwitchBoundary = lastSwitchBoundary; c.lastSealed = lastSealed
        c.fallbacks = fallbacks; c.cooldownUntilMs = cooldownUntilMs
        c.activeSinceMs = activeSinceMs; c.accept = accept
        c.boundary = boundary; c.oldFrom = oldFrom; c.lastOpened = lastOpened
        c.maxGen = maxGen; c.seenSwitchGen = seenSwitchGen
        c.seenSwitchBoundary = seenSwitchBoundary
        c.pendingSwitchBoundary = pendingSwitchBoundary; c.pendingSwitchCarrier = pendingSwitchCarrier
        c.held = ArrayList(held); c.heldBytes = heldBytes; c.holdSinceMs = holdSinceMs
        c.holdExhaustions = holdExhaustions
        c.switchedOff = switchedOff; c.switchOffPending = switchOffPending
        c.lastFallbackResume = lastFallbackResume
        c.standbyFresh = standbyFresh
        c.onStat = onStat }

    /** Mixes the state and the held records' seqs into h[0]
     *  (FNV-1a style: h = (h xor value) * prime). */
    fun hashInto(h: LongArray) {
        fun add(v: Long) { h[0] = (h[0] xor v) * 0x100000001b3L }
        add(if (oldAlive) 1L else 0L); add(newId.toLong()); add(pendingId.toLong()); add(pendingSinceMs)
        add(deadMask); add(if (ended) 1L else 0L); add(sendOn.toLong())
        add(gen); add(lastSwitchGen); add(lastSwitchBoundary); add(lastSealed)
        add(fallbacks.toLong()); add(cooldownUntilMs); add(activeSinceMs); add(accept.toLong())
        add(boundary); add(oldFrom); add(lastOpened); add(maxGen)
        add(seenSwitchGen); add(seenSwitchBoundary); add(pendingSwitchBoundary)
        add(pendingSwitchCarrier.toLong()); add(heldBytes); add(holdSinceMs)
        add(held.size.toLong()); held.forEach { add(it.seq) }
        add(if (switchedOff) 1L else 0L); add(if (switchOffPending) 1L else 0L); add(if (standbyFresh) 1L else 0L)
        // A missing resume still adds a value, so it changes the hash.
        lastFallbackResume?.let { r -> add(r.gen); add(r.next); add(r.carrier.toLong()) } ?: add(0L)
    }

    // ---- queries ----
    val acceptBoundary get() = boundary
    val hasTimer get() = held.isNotEmpty() || pendingId != NONE
    /** True while the passing of time alone could still change the state:
     *  a running timer, or a switch to the new carrier that is still allowed. */
    val canStillChangeByTime get() = !ended && (
        hasTimer || (sendOn == OLD && oldAlive && newId != NONE && fallbacks < config.maxFallbacks))
    val oldIsAlive get() = oldAlive
    val newCarrier get() = newId
    val pendingCarrier get() = pendingId
    val heldCount get() = held.size
    val fallbackCount get() = fallbacks
    val switchedOffNow get() = switchedOff
    /** A switch-off is waiting for the standby before it closes the new carrier. */
    val switchOffPendingNow get() = switchOffPending
    val generationSeen get() = maxGen
    val standbyFreshNow get() = standbyFresh
    var holdExhaustions = 0; private set
    /** How long the last hold lasted and how it ended. */
    var lastHoldMs = -1L; private set
    var lastHoldEnd = "none"; private set

    // ============ events ============

    /** The call is active; starts the clock that must run before a switch. */
    fun onCallActive(nowMs: Long, oldQueueAgeMs: Long = 0, atFrameBoundary: Boolean = true): List<Action> {
        // Only the first call starts the clock, so repeated calls do not delay the switch.
        if (activeSinceMs == NOT_ACTIVE) activeSinceMs = nowMs
        maybeSwitch(nowMs, oldQueueAgeMs, atFrameBoundary)
        return drain()
    }

    /** The next record is ready to send. */
    fun onSealed(rec: Rec, nowMs: Long): List<Action> {
        if (ended) return drain()
        // Nothing changes before this check. After the session ends, no check is made.
        require(rec.seq > lastSealed) { "sequences must increase: ${rec.seq} after $lastSealed" }
        lastSealed = rec.seq
        if (sendOn == NONE) out += Action.Drop(DropReason.NO_CARRIER, Wire.Content(rec), NONE)
        else out += Action.Write(sendOn, Wire.Content(rec))
        return drain()
    }

    /** A connect/accept attempt began on `carrier`. */
    fun onCarrierPending(carrier: Int, nowMs: Long): List<Action> {
        // The id must fit below the top bit of deadMask, and 0 is taken by OLD.
        require(carrier in 1..62) { "attempt ids are small per-session counters" }
        if (ended || isDead(carrier)) return drain()
        if (switchedOff && config.switchOffBlocksAttempts) {
            stat("pending-ignored-after-switch-off"); return drain()
        }
        pendingId = carrier; pendingSinceMs = nowMs; pendingSwitchBoundary = -1L
        return drain()
    }

    /** A new carrier is up. */
    fun onCarrierUp(carrier: Int, nowMs: Long, oldQueueAgeMs: Long = 0, atFrameBoundary: Boolean = true): List<Action> {
        require(carrier != OLD)
        if (ended || isDead(carrier)) return drain()
        // After switch-off, only the attempt that was already pending may come up.
        if (switchedOff && config.switchOffBlocksAttempts && pendingId != carrier) return drain()
        if (pendingId == carrier) pendingId = NONE
        newId = carrier
        if (!oldAlive) { onlyNewCarrierLeft(nowMs); return drain() }
        // pendingSwitchBoundary >= 0 means a switch from OLD was parked for a pending carrier. It
        // is cleared below in every case.
        if (pendingSwitchBoundary >= 0 && accept == OLD &&
            (pendingSwitchCarrier == carrier || pendingSwitchCarrier == ANY)) {
            // Apply the switch that arrived while this carrier was still pending.
            accept = carrier; boundary = pendingSwitchBoundary
            stat("switch-applied-at-ready")
            out += Action.SuppressFragments
        }
        pendingSwitchBoundary = -1L
        maybeSwitch(nowMs, oldQueueAgeMs, atFrameBoundary)
        return drain()
    }

    fun onCarrierDied(carrier: Int, nowMs: Long): List<Action> {
        if (!ended) carrierGone(carrier, nowMs)
        return drain()
    }

    /** The old (standby) carrier was replaced by a working one. Does not
     *  touch the fallback budget or the cooldown. */
    fun onStandbyReplaced(nowMs: Long): List<Action> {
        if (ended || !config.standbyReplacedEvent) return drain()
        stat("standby-replaced")
        // Clearing bit 0 stops old arrivals from being dropped as CLOSED_CARRIER.
        deadMask = deadMask and (1L shl OLD).inv()
        oldAlive = true
        standbyFresh = true
        if (sendOn == NONE) {
            stat("standby-replaced-from-none")
            sendOn = OLD
            out += Action.ResetSendFragments
            out += Action.ForceLocalKeyframe
        }
        if (accept == NONE) {
            accept = OLD; boundary = 0
            out += Action.SuppressFragments
            out += Action.RequestPeerKeyframe
        }
        if (switchOffPending) {
            completeSwitchOff("switch-off-completed-on-replace", nowMs)
        } else if (config.reassertMarkerAfterReplace) {
            reassertMarker()
        }
        out += Action.ReassertState
        return drain()
    }

    /** The new carrier was switched off manually. */
    fun onSwitchOff(nowMs: Long): List<Action> {
        if (ended || switchedOff) return drain()
        switchedOff = true
        stat("switch-off")
        // A non-null stat key means the standby is not usable. The new and pending carriers are
        // then kept until completeSwitchOff runs on freshness or replace.
        val settleOn = if (config.switchOffKeepsLastCarrier && !standbyUsable()) {
            if (oldAlive) "switch-off-standby-stale" else "switch-off-wifi-only"
        } else null
        val noHunt = settleOn != null
        if (pendingId != NONE && !noHunt) {
            stat("switch-off-cancelled-pending")
            val dead = pendingId
            out += Action.CloseCarrier(dead, CloseReason.SWITCH_OFF)
            carrierGone(dead, nowMs)
            // Closing the pending attempt can end the session when the old carrier is dead.
            if (ended) return drain()
        }
        if (newId != NONE) {
            if (noHunt) {
                stat(settleOn!!)
                switchOffPending = true
            } else {
                stat(if (oldAlive) "switch-off-fell-back" else "switch-off-closed-last-carrier")
                // A manual switch-off uses neither the fallback budget nor the cooldown.
                releaseNew(CloseReason.SWITCH_OFF, countFallback = false, cooldown = false, nowMs)
            }
        } else if (pendingId != NONE && noHunt) {
            stat(settleOn!!); switchOffPending = true
        }
        return drain()
    }

    /** Falls back from the new carrier to the old one for quality reasons. */
    fun onQualityFallback(nowMs: Long): List<Action> {
        if (ended || newId == NONE) return drain()
        if (!standbyUsable()) {
            stat(if (oldAlive) "quality-fallback-standby-stale" else "quality-fallback-no-standby")
            return drain()
        }
        stat("quality-fallback")
        // releaseNew counts the fallback only when the sender was on the new carrier. The line
        // below counts the case where it was not, if configured.
        val wasPrimary = sendOn == newId
        releaseNew(CloseReason.QUALITY, countFallback = true, cooldown = true, nowMs)
        if (!wasPrimary && config.qualityFallbackCounts) fallbacks++
        return drain()
    }

    fun onStandbyFreshness(fresh: Boolean, nowMs: Long): List<Action> {
        if (ended || standbyFresh == fresh) return drain()
        standbyFresh = fresh
        stat(if (fresh) "standby-fresh" else "standby-stale")
        // Switch-off finishes on freshness only while the old carrier is alive.
        if (fresh && switchOffPending && oldAlive) {
            completeSwitchOff("switch-off-completed-when-fresh", nowMs)
        }
        return drain()
    }

    /** Something arrived on `carrier`. */
    fun onArrive(carrier: Int, wire: Wire, nowMs: Long): List<Action> {
        if (ended) return drain()
        if (isDead(carrier)) { out += Action.Drop(DropReason.CLOSED_CARRIER, wire, carrier); return drain() }
        when (wire) {
            is Wire.Content -> arriveContent(carrier, wire.rec, nowMs)
            is Wire.Switch -> arriveSwitch(carrier, wire, nowMs)
            is Wire.Resume -> arriveResume(carrier, wire, nowMs)
        }
        return drain()
    }

    fun onTick(nowMs: Long, oldQueueAgeMs: Long = 0, atFrameBoundary: Boolean = true): List<Action> {
        if (ended) return drain()
        // The order is hold expiry, then pending timeout, then switch, and each step rechecks
        // ended. Both limits fire at exactly their duration.
        if (held.isNotEmpty() && nowMs - holdSinceMs >= config.holdMs) holdExhausted(nowMs)
        if (!ended && pendingId != NONE && nowMs - pendingSinceMs >= config.pendingMaxMs) {
            val dead = pendingId
            out += Action.CloseCarrier(dead, CloseReason.HANDSHAKE_TIMEOUT)
            carrierGone(dead, nowMs)
        }
        if (!ended) maybeSwitch(nowMs, oldQueueAgeMs, atFrameBoundary)   // a deferred switch is retried on every tick
        return drain()
    }

    // ============ sender ============

    private fun maybeSwitch(nowMs: Long, oldQueueAgeMs: Long, atFrameBoundary: Boolean) {
        if (ended || sendOn != OLD || !oldAlive || newId == NONE) return
        if (switchedOff && config.switchOffBlocksAttempts) return
        val active = activeSinceMs != NOT_ACTIVE && nowMs - activeSinceMs >= config.activeBeforeSwitchMs
        if (!active) return
        if (nowMs < cooldownUntilMs || fallbacks >= config.maxFallbacks) return
        // Switch only at a frame boundary and, if gated, once the old queue is short enough.
        if (!atFrameBoundary) { stat("switch-waits-for-frame"); return }
        // With the default holdMs of 1000, the switch waits while the old queue is 500 ms or
        // older. The marker is queued behind that backlog, and the receiver holds new-carrier
        // records only for holdMs.
        if (config.gateSwitchOnOldQueue && oldQueueAgeMs >= config.holdMs / 2) {
            stat("switch-waits-for-old-queue"); return
        }
        gen++
        lastSwitchGen = gen
        // Example: if seq 41 was the last sealed, the boundary is 42. Records 42 and later go on
        // the new carrier, and 41 and earlier stay on OLD.
        lastSwitchBoundary = lastSealed + 1
        out += Action.Write(OLD, Wire.Switch(gen, lastSwitchBoundary, marker(newId)),
            priority = !config.switchThroughMediaFifo)
        // sendOn changes only after the marker is queued on OLD, so every later onSealed goes to
        // the new carrier.
        sendOn = newId
        out += Action.ReassertState
    }

    /** Writes the last switch or resume marker on the old carrier again. */
    private fun reassertMarker() {
        if (sendOn != OLD && sendOn != NONE) {
            stat("reassert-switch")
            out += Action.Write(OLD, Wire.Switch(gen = lastSwitchGen,
                boundary = lastSwitchBoundary, carrier = marker(sendOn)))
        } else if (sendOn == OLD) {
            val resume = lastFallbackResume ?: return
            stat("reassert-resume")
            out += Action.Write(OLD, resume)
        }
    }

    /** The old carrier is alive and, where freshness gates it, fresh. */
    private fun standbyUsable(): Boolean =
        oldAlive && (standbyFresh || !config.standbyFreshnessGates)

    private fun completeSwitchOff(key: String, nowMs: Long) {
        switchOffPending = false
        stat(key)
        if (newId != NONE) {
            releaseNew(CloseReason.SWITCH_OFF, countFallback = false,
                cooldown = false, nowMs = nowMs)
        } else if (pendingId != NONE) {
            val dead = pendingId
            out += Action.CloseCarrier(dead, CloseReason.SWITCH_OFF)
            carrierGone(dead, nowMs)
        }
    }

    private fun marker(carrier: Int) = if (config.markersNameCarrier) carrier else ANY

    /** The old carrier is gone: send and accept on the new carrier only. */
    private fun onlyNewCarrierLeft(nowMs: Long) {
        // A sender already on the new carrier keeps its last switch generation. The marker is
        // written on the new carrier, since OLD is gone.
        val had = sendOn != newId
        if (had) {
            // A new generation for the switch marker announcing the move.
            gen++; lastSwitchGen = gen; lastSwitchBoundary = lastSealed + 1
            out += Action.ResetSendFragments
        }
        sendOn = newId
        out += Action.Write(newId, Wire.Switch(lastSwitchGen, lastSwitchBoundary, marker(newId)))
        out += Action.ReassertState
        if (accept != newId) {
            // Acceptance resumes right after the last delivered seq.
            accept = newId; boundary = lastOpened + 1
            out += Action.SuppressFragments
            out += Action.RequestPeerKeyframe
            releaseHeld(nowMs, "released_on_old_loss")
        }
        pendingSwitchBoundary = -1
    }

    /** A carrier closed or died. */
    private fun carrierGone(carrier: Int, nowMs: Long) {
        // This runs before the already-dead check. A carrier still accepted after newId moved on,
        // or after it was marked dead, sends the receiver back to OLD from seq 0.
        if (carrier != OLD && carrier == accept && carrier != newId && carrier != pendingId) {
            // An accepted carrier that is no longer the new one: go back to accepting on old.
            deadMask = deadMask or (1L shl carrier)
            accept = OLD
            boundary = 0
            out += Action.SuppressFragments
            out += Action.RequestPeerKeyframe
            if (carrier == sendOn) replacedSenderGone(carrier, nowMs)
            return
        }
        // Repeated deaths of the same carrier do nothing.
        if (isDead(carrier)) return   // already closed
        val wasKnown = carrier == OLD || carrier == newId || carrier == pendingId || carrier == sendOn
        deadMask = deadMask or (1L shl carrier)
        // An id that was never known is only marked dead, so its later arrivals are dropped as
        // CLOSED_CARRIER and its later pending/up events are ignored.
        if (!wasKnown) {
            return
        } else if (carrier == OLD) {
            oldAlive = false
            if (newId != NONE) { stat("old-died-new-left"); onlyNewCarrierLeft(nowMs) }
            else if (pendingId != NONE && config.pendingKeepsSession) {
                stat("old-died-waiting-for-pending")
                // The session is kept with no carrier. onSealed drops records with NO_CARRIER
                // until the pending carrier comes up or the standby is replaced.
                sendOn = NONE; accept = NONE; held.clear(); heldBytes = 0
            }
            else end("no carrier left")
        } else if (carrier == pendingId) {
            pendingId = NONE
            pendingSwitchBoundary = -1
            // With no new carrier left, a pending switch-off has nothing to wait for.
            if (newId == NONE) switchOffPending = false
            if (!oldAlive && newId == NONE) end("no carrier left")
        } else if (carrier != newId) {
            replacedSenderGone(carrier, nowMs)
        } else {
            newCarrierGone(carrier, nowMs)
        }
    }

    /** The sender's carrier died after a later new carrier took its place as newId. */
    private fun replacedSenderGone(carrier: Int, nowMs: Long) {
        if (!oldAlive) {
            if (newId != NONE) onlyNewCarrierLeft(nowMs) else end("no carrier left")
            return
        }
        stat("replaced-died-fell-back")
        fallBackToOld(carrier, countFallback = true)
        cooldownUntilMs = nowMs + config.cooldownMs
    }

    /** Moves the sender back to the old carrier after [carrier] was lost, and announces it. */
    private fun fallBackToOld(carrier: Int, countFallback: Boolean) {
        sendOn = OLD
        // The Resume gets a generation above every earlier marker, so the receiver does not
        // drop it as stale.
        gen++
        if (countFallback) fallbacks++
        val resume = Wire.Resume(gen, lastSealed + 1, marker(carrier))
        lastFallbackResume = resume
        out += Action.Write(OLD, resume)
        out += Action.ResetSendFragments
        out += Action.ForceLocalKeyframe
        out += Action.ReassertState
    }

    private fun newCarrierGone(
        carrier: Int,
        nowMs: Long,
        countFallback: Boolean = true,
        cooldown: Boolean = true,
    ) {
        newId = NONE
        held.clear(); heldBytes = 0
        pendingSwitchBoundary = -1
        // With no old carrier there is nothing to fall back to.
        if (!oldAlive) { end("no carrier left"); return }
        if (sendOn == carrier) {
            // The sender was on the lost carrier: fall back to old and announce it.
            stat("new-died-fell-back")
            fallBackToOld(carrier, countFallback)
        } else if (config.resumeAlwaysWritten) {
            stat("new-died-resume-notice")
            // This notice takes a generation but is not kept for reassertMarker, and the sender
            // stays where it is.
            gen++
            out += Action.Write(OLD, Wire.Resume(gen, lastSealed + 1, marker(carrier)))
        }
        // The cooldown starts even when the sender was not on the lost carrier.
        if (cooldown) cooldownUntilMs = nowMs + config.cooldownMs
        if (accept == carrier) {
            accept = OLD
            boundary = 0
            out += Action.SuppressFragments
            out += Action.RequestPeerKeyframe
        }
        // The same rule as for a lost pending attempt: no new carrier and no pending one means no
        // switch-off to finish.
        if (pendingId == NONE) switchOffPending = false
    }

    /** Closes the new carrier and falls back to the old one. */
    private fun releaseNew(
        reason: CloseReason,
        countFallback: Boolean,
        cooldown: Boolean,
        nowMs: Long,
    ) {
        val carrier = newId
        if (carrier == NONE) return
        // newCarrierGone does not set the dead bit, so it is set here. CloseCarrier is queued
        // after the fallback actions, so the resume write comes first in the returned list.
        deadMask = deadMask or (1L shl carrier)
        newCarrierGone(carrier, nowMs, countFallback, cooldown)
        out += Action.CloseCarrier(carrier, reason)
    }

    // ============ receiver ============

    private fun arriveContent(carrier: Int, rec: Rec, nowMs: Long) {
        if (carrier == OLD) {
            if (accept == OLD || accept == NONE) {
                // lastOpened only grows with each delivery, so duplicates and reordered records
                // below it are dropped.
                if (rec.seq >= oldFrom && rec.seq > lastOpened) deliver(rec, carrier)
                else out += Action.Drop(DropReason.STALE, Wire.Content(rec), carrier)
            } else if (rec.seq >= boundary) {
                // Past the accepted switch boundary, old records are fenced off.
                out += Action.Drop(DropReason.FENCED, Wire.Content(rec), carrier)
            } else if (rec.seq <= lastOpened) {
                out += Action.Drop(DropReason.STALE, Wire.Content(rec), carrier)
            } else if (rec.seq >= oldFrom) {
                deliver(rec, carrier)
            } else {
                out += Action.Drop(DropReason.STALE, Wire.Content(rec), carrier)
            }
        } else if (carrier == newId) {
            if (accept == carrier) {
                if (rec.seq >= boundary && rec.seq > lastOpened) deliver(rec, carrier)
                else out += Action.Drop(DropReason.STALE, Wire.Content(rec), carrier)
            } else {
                // The new carrier is not accepted yet: hold its records.
                if (held.isEmpty()) holdSinceMs = nowMs
                held += rec
                heldBytes += rec.bytes
                // The limit is strict, so exactly holdBytes is still held. Going over it ends the
                // hold at once, without waiting for a tick.
                if (heldBytes > config.holdBytes) holdExhausted(nowMs)
            }
        } else {
            out += Action.Drop(DropReason.UNKNOWN_CARRIER, Wire.Content(rec), carrier)
        }
    }

    private fun arriveSwitch(carrier: Int, sw: Wire.Switch, nowMs: Long) {
        if (config.oldDeadHint && carrier != OLD && carrier == newId && oldAlive &&
            (sw.carrier == carrier || (sw.carrier == ANY && !config.markersNameCarrier)))
            stat("old-dead-hint")
        // Older generations, and a different marker of the last seen generation, are stale.
        if (sw.gen < maxGen || (sw.gen == maxGen && (sw.gen != seenSwitchGen ||
                sw.boundary != seenSwitchBoundary))) {
            out += Action.Drop(DropReason.STALE_MARKER, sw, carrier)
            stat("switch-stale"); return
        }
        // An exact copy of the last switch, such as a reasserted marker or the same marker on both
        // carriers, is ignored without a Drop and is not applied again.
        if (sw.gen == maxGen) { stat("switch-repeat"); return }
        // The generation is used up even if the marker is burned below, so a later copy counts as
        // a repeat.
        maxGen = sw.gen
        seenSwitchGen = sw.gen
        seenSwitchBoundary = sw.boundary
        if (sw.carrier == ANY && config.markersNameCarrier) {
            stat("switch-unnamed-burned")
            return
        }
        // An unnamed marker targets the new carrier, or the pending one if none is up.
        val target = if (sw.carrier != ANY) sw.carrier else
            if (newId != NONE) newId else pendingId
        // && binds tighter than ||, so this burns NONE or any carrier that is neither new nor
        // pending.
        if (target == NONE || target != newId && target != pendingId) {
            stat("switch-burned")
            return
        }
        if (target == pendingId) {
            stat("switch-kept-for-pending")
            // Only markers that arrived on OLD are parked.
            if (config.switchWaitsForPendingNew && carrier == OLD) {
                pendingSwitchBoundary = sw.boundary
                pendingSwitchCarrier = target
            }
            return
        }
        if (accept == newId) {
            stat("switch-already-accepted")
            return
        }
        accept = newId
        boundary = sw.boundary
        stat(if (carrier == newId) "switch-accepted-from-new" else "switch-accepted-from-old")
        if (carrier == newId) {
            out += Action.SuppressFragments
            out += Action.RequestPeerKeyframe
        }
        releaseHeld(nowMs, "released_by_switch")
    }

    private fun arriveResume(carrier: Int, rs: Wire.Resume, nowMs: Long) {
        // Resumes share the generation counter with switches. A resume at or below the newest
        // generation is dropped, and the drop carries no wire.
        if (rs.gen <= maxGen) { out += Action.Drop(DropReason.STALE_MARKER, null, carrier); return }
        maxGen = rs.gen
        if (rs.carrier == ANY && config.markersNameCarrier) { stat("resume-unnamed-burned"); return }
        val target = if (rs.carrier == ANY) accept else rs.carrier
        // With resumeAlwaysWritten, a resume also closes a new or pending carrier that was never
        // accepted. Without it, only the accepted non-OLD carrier is closed.
        val close = if (config.resumeAlwaysWritten)
                target != NONE && (target == newId || target == pendingId ||
                    (target == accept && accept != OLD))
               else accept != OLD && accept != NONE && accept == target
        if (close) {
            stat(if (accept == target) "resume-closed-new"
                   else "resume-closed-new-not-accepted")
            // Example: with next 42, old records below 42 are dropped as STALE from now on.
            if (config.resumeSetsOldFloor) oldFrom = maxOf(oldFrom, rs.next)
            out += Action.CloseCarrier(target, CloseReason.PEER_RESUMED)
            carrierGone(target, nowMs)
        } else {
            stat("resume-burned")
        }
    }

    // ============ timers ============

    private fun holdExhausted(nowMs: Long) {
        holdExhaustions++
        stat("hold-exhausted")
        when (config.holdExpiry) {
            HoldExpiry.PROMOTE -> {   // accept the new carrier
                // Example: with lastOpened 40 and held 43..50, the boundary becomes 41 and all
                // held records are delivered, skipping 41 and 42.
                accept = newId; boundary = lastOpened + 1
                out += Action.SuppressFragments
                out += Action.RequestPeerKeyframe
                releaseHeld(nowMs, "promoted_on_expiry")
            }
            HoldExpiry.CLOSE_NEW -> {                 // drop the held records and close the new carrier
                // newId is captured here because carrierGone resets it to NONE.
                val dead = newId
                // This must run before held is cleared, because it does nothing when held is
                // empty.
                noteHoldEnded(nowMs, "closed_on_expiry")
                for (r in held) out += Action.Drop(DropReason.STALE, Wire.Content(r), dead)
                held.clear(); heldBytes = 0
                out += Action.CloseCarrier(dead, CloseReason.HOLD_EXPIRED)
                carrierGone(dead, nowMs)
            }
        }
    }

    private fun noteHoldEnded(nowMs: Long, how: String) {
        if (held.isEmpty()) return
        // A nowMs earlier than holdSinceMs gives 0, not a negative duration.
        lastHoldMs = (nowMs - holdSinceMs).coerceAtLeast(0)
        lastHoldEnd = how
        stat("hold-ended")
    }

    private fun releaseHeld(nowMs: Long, how: String) {
        noteHoldEnded(nowMs, how)
        val from = newId
        for (r in held) {
            // Held records at or below lastOpened, or below the boundary, are dropped as STALE.
            if (r.seq > lastOpened && r.seq >= boundary) deliver(r, from)
            else out += Action.Drop(DropReason.STALE, Wire.Content(r), from)
        }
        held.clear(); heldBytes = 0
    }

    private fun deliver(rec: Rec, carrier: Int) {
        lastOpened = rec.seq
        out += Action.Deliver(rec, carrier)
    }

    private fun end(reason: String) {
        if (ended) return
        ended = true
        out += Action.EndSession(reason)
    }

    /**
     * Only ids 0 and up have a bit in deadMask, so NONE and ANY never count as dead. OLD is bit 0
     * and attempt ids 1..62 use the bits above it.
     */
    private fun isDead(carrier: Int) = carrier >= 0 && (deadMask shr carrier) and 1L == 1L

    private var out = ArrayList<Action>()
    /**
     * The caller owns the returned list, and a fresh one takes its place. An empty result is a
     * shared empty list.
     */
    private fun drain(): List<Action> {
        if (out.isEmpty()) return emptyList()
        val result = out
        out = ArrayList()
        return result
    }
}
