/*
 * Runs one Wi-Fi Direct group as host or guest, from start to teardown. host, join and close only
 * post work to the Scheduler. begin then reserves the ledger, checks the names, opens the port
 * channel, sweeps leftover groups through sweepThen, records the ssid and starts create or
 * connect. On success, polling waits for a usable address and band, then sends HostReady or Joined
 * to Events. Every failure path goes through fail and terminate into finishTerminate, which
 * cancels timers, keeps or releases the ledger claim and runs close waiters. The companion's
 * startup sweep reuses sweepThen under its own owner name, and only closed is @Volatile.
 */
package com.example.bluetoothtest

import java.io.Closeable
import java.net.Inet4Address

/**
 * Pure lifecycle manager for a Wi-Fi Direct group: all platform APIs sit
 * behind [P2pPort] (dependency injection), all timing goes through [Scheduler].
 */
class DirectGroup(
    private val port: P2pPort,
    private val record: DirectGroupRecord,
    private val ledger: WifiLedger,
    private val scheduler: Scheduler,
    private val clock: () -> Long,
    private val events: Events,
    private val quarantine: DirectQuarantine,
    private val allow24Ghz: Boolean = false,
) : Closeable {
    /**
     * The two owner strings differ, so the startup sweep and a running instance hold separate
     * ledger claims and quarantine entries.
     */
    companion object {
        const val LEDGER_OWNER = "direct"
        const val SWEEP_OWNER = "direct-sweep"

        /**
         * Startup sweep of groups left behind in the persisted record. Bounded
         * in time; reports SKIPPED when nothing is recorded, the ledger is busy
         * or the channel cannot be opened.
         */
        fun sweepOnStartup(
            port: P2pPort,
            record: DirectGroupRecord,
            ledger: WifiLedger,
            quarantine: DirectQuarantine,
            scheduler: Scheduler,
            done: (SweepResult) -> Unit,
        ) {
            // A null from namesOrNull, meaning an unreadable record, becomes an empty list, so an
            // unreadable record also skips the sweep.
            val entries = record.namesOrNull() ?: emptyList()
            if (entries.isEmpty()) {
                done(SweepResult.SKIPPED)
                return
            }
            // A reservation other than OK skips before the channel is opened, and nothing is
            // released because nothing was claimed.
            if (ledger.reserveDirect(SWEEP_OWNER) != DirectReserve.OK) {
                done(SweepResult.SKIPPED)
                return
            }
            // finished makes end and expire idempotent, so done runs at most once whether the
            // deadline, a channel loss or sweepThen ends first.
            var finished = false
            // seen holds the last name given to onRemoving and decides whether a deadline
            // quarantines that name or only reports TIMEOUT.
            var seen: String? = null
            var timer: Cancelable? = null
            val timers = ArrayList<Cancelable>()
            // Cancels the deadline and every tracked removal timer and closes the channel,
            // ignoring errors; the SWEEP_OWNER claim is kept while quarantine is active.
            fun end(result: SweepResult) {
                if (finished) return
                finished = true
                timer?.cancel()
                timers.forEach { runCatching { it.cancel() } }
                runCatching { port.closeChannel() }
                if (!quarantine.active) ledger.releaseDirect(SWEEP_OWNER)
                done(result)
            }
            // Called by the 5 s deadline and by the channel-loss callback of port.open. Example:
            // removal of "g" has begun, then the timer fires, so "g" is quarantined and the result
            // is REMOVE_FAILED; with no removal begun it is TIMEOUT.
            fun expire() {
                if (finished) return
                val name = seen
                if (name != null) {
                    quarantine.enter(name, SWEEP_OWNER, clear = true)
                    end(SweepResult.REMOVE_FAILED)
                } else {
                    end(SweepResult.TIMEOUT)
                }
            }
            // A throwing open counts as not opened; end then reports SKIPPED and releases the
            // claim unless quarantine is active.
            val opened = runCatching { port.open { expire() } }.getOrDefault(false)
            if (!opened) {
                end(SweepResult.SKIPPED)
                return
            }
            // The deadline is armed only after the channel opened; alive turns false once end has
            // run, so removal work can see the sweep is over.
            timer = scheduler.post(5000L) { expire() }
            sweepThen(
                port, record, quarantine, SWEEP_OWNER, null, scheduler,
                alive = { !finished },
                track = { timers.add(it) },
                onRemoving = { seen = it },
                then = { end(it) },
            )
        }

        /**
         * Removes a leftover group that is recorded or named [ssid], then
         * reports the outcome. A removal that cannot be confirmed enters
         * quarantine.
         */
        internal fun sweepThen(
            port: P2pPort,
            record: DirectGroupRecord,
            quarantine: DirectQuarantine,
            owner: String,
            ssid: String?,
            scheduler: Scheduler,
            alive: () -> Boolean,
            track: (Cancelable) -> Unit = {},
            onRemoving: (String?) -> Unit = {},
            then: (SweepResult) -> Unit,
        ) {
            // isOurs accepts the given ssid first and otherwise asks the record, whose
            // containsOrNull may answer null; unreadable groups are never removed here.
            DirectRemoval(port, scheduler, alive, track).run(
                isOurs = { if (it == ssid) true else record.containsOrNull(it) },
                removeUnreadable = false,
                onRemoving = onRemoving,
            ) { outcome ->
                when (outcome) {
                    // No group exists, so every recorded name is stale and the record is cleared.
                    DirectRemoval.Outcome.Absent -> {
                        record.tryClear()
                        then(SweepResult.CLEAR)
                    }
                    is DirectRemoval.Outcome.Other -> {
                        // Only a foreign group is present, so the record is cleared as well; begin
                        // turns FOREIGN into a FOREIGN_GROUP failure.
                        record.tryClear()
                        then(SweepResult.FOREIGN)
                    }
                    is DirectRemoval.Outcome.Removed -> {
                        // Only the removed name leaves the record; a null name leaves the record
                        // as it is.
                        outcome.name?.let { record.tryRemove(it) }
                        then(SweepResult.REMOVED)
                    }
                    is DirectRemoval.Outcome.Unconfirmed -> {
                        // Quarantine takes the group under the caller's owner name, and begin
                        // keeps its ledger claim for REMOVE_FAILED.
                        quarantine.enter(outcome.name, owner, clear = true)
                        then(SweepResult.REMOVE_FAILED)
                    }
                    DirectRemoval.Outcome.Unknown -> {
                        // An unknown outcome proves nothing: quarantine unless
                        // the record is known to be empty.
                        val blind = record.namesOrNull()
                        // Example: namesOrNull gives null or ["g"], so quarantine is entered with
                        // no name and clear = false; an empty list enters nothing. Both cases
                        // report UNKNOWN.
                        if (blind == null || blind.isNotEmpty()) {
                            quarantine.enter(null, owner, clear = false)
                        }
                        then(SweepResult.UNKNOWN)
                    }
                }
            }
        }
    }

    /**
     * begin turns FOREIGN, REMOVE_FAILED, UNKNOWN and TIMEOUT into failures, and any other result
     * goes on to create the group.
     */
    enum class SweepResult { CLEAR, REMOVED, FOREIGN, REMOVE_FAILED, UNKNOWN, TIMEOUT, SKIPPED }

    /**
     * Sent once by pollHost, after which host polling stops.
     */
    data class HostReady(val local: DirectAddressRules.LocalAddress, val frequencyMhz: Int)

    /**
     * Sent by pollGuest, which always passes frequencySource; the default applies only to other
     * callers.
     */
    data class Joined(
        val local: DirectAddressRules.LocalAddress,
        val frequencyMhz: Int,
        val groupInterface: String?,
        val ownerAddress: Inet4Address?,
        /** Where the frequency came from: "group", "host" or "none". */
        val frequencySource: String = if (frequencyMhz > 0) "group" else "none",
    )

    /**
     * onFailed is suppressed once close has begun, and onLost is reported at most once per
     * instance.
     */
    interface Events {
        fun onHostReady(ready: HostReady)
        fun onJoined(joined: Joined)
        fun onFailed(failure: DirectFailure)
        fun onLost()
    }

    fun interface Cancelable {
        fun cancel()
    }

    /**
     * Every entry point, retry, poll and deadline runs through post; finishTerminate cancels the
     * returned handles.
     */
    interface Scheduler {
        fun post(delayMs: Long, block: () -> Unit): Cancelable
    }

    /**
     * Set by begin and used for the record, for quarantine, for the host name check and for
     * removal matching.
     */
    private var ssid: String? = null
    private var psk: String = ""
    private var guest = false
    /**
     * requestedFrequencyMhz can drop to 0 after one frequency retry; hostFrequencyMhz is set only
     * for a guest and is a fallback frequency in pollGuest.
     */
    private var requestedFrequencyMhz = 0
    private var hostFrequencyMhz = 0

    private var channelOpen = false
    private var reserved = false
    /**
     * Neither flag is ever reset, so an instance tears down only once.
     */
    private var terminating = false
    private var terminated = false
    /**
     * Callbacks from close calls made before teardown ends; each runs once in finishTerminate.
     */
    private val closeWaiters = ArrayList<() -> Unit>()
    /**
     * Set on a successful create or connect; it allows removal of an unreadable group and makes
     * channel loss and the watchdog quarantine.
     */
    private var createdOrJoined = false
    /**
     * Once true, this instance enters quarantine no more, and finishTerminate keeps the ledger
     * claim.
     */
    private var quarantineMoved = false
    private var failureReported = false
    private var lostReported = false
    @Volatile
    private var closed = false   // user-initiated teardown: suppress failure/lost reporting
    /**
     * Armed at most once per instance by armWatchdog.
     */
    private var watchdog: Cancelable? = null

    private val lifecycle = NearbyGroupLifecycle()
    /**
     * Passed to DirectPolicy.classify to bound BUSY retries; reset when the frequency retry
     * starts.
     */
    private var busyRetries = 0
    private var retriedFrequency = false
    /**
     * For a guest, the interface names present before connecting, so groupAddress can find the new
     * group interface.
     */
    private var interfacesBefore: Set<String> = emptySet()
    /**
     * Every posted retry, poll and removal timer, all cancelled in finishTerminate.
     */
    private val timers = mutableListOf<Cancelable>()
    /**
     * At most one poll is pending; schedulePoll cancels the previous one.
     */
    private var pollTimer: Cancelable? = null
    private var pollStartedAt = 0L
    /**
     * When the host poll first saw our group without a local address; it starts the 5 s address
     * limit.
     */
    private var firstGroupSeenAt: Long? = null
    /**
     * True while the pre-create sweep or a create/connect request is outstanding; terminate then
     * leaves closing the channel to that callback.
     */
    private var pendingCreate = false

    /**
     * closed is checked when the posted block runs, so a close that ran earlier stops begin.
     */
    fun host(ssid: String, psk: String, frequencyMhz: Int) {
        scheduler.post(0L) { if (!closed) begin(ssid, psk, frequencyMhz, guest = false) }
    }

    fun join(ssid: String, psk: String, frequencyMhz: Int) {
        scheduler.post(0L) { if (!closed) begin(ssid, psk, frequencyMhz, guest = true) }
    }

    /**
     * Returns at once; teardown happens later on the scheduler.
     */
    override fun close() {
        close { }
    }

    /** Close and call [done] once teardown has finished. */
    fun close(done: () -> Unit) {
        // After teardown, done runs at once; otherwise it waits. Only the first close starts
        // terminate, and if a failure already began terminating, closed is left unchanged.
        scheduler.post(0L) {
            if (terminated) {
                done()
                return@post
            }
            closeWaiters.add(done)
            if (terminating) return@post
            closed = true
            terminate()
        }
    }

    /**
     * Steps run in order: ledger claim, name check, channel, sweep, record, create. A BUSY here
     * comes before reserved is set, so finishTerminate will not release another owner's claim.
     */
    private fun begin(ssid: String, psk: String, frequencyMhz: Int, guest: Boolean) {
        this.ssid = ssid
        this.psk = psk
        this.guest = guest
        this.requestedFrequencyMhz = frequencyMhz
        // A guest keeps the requested frequency as the host's, for use in pollGuest when the group
        // reports none.
        if (guest) hostFrequencyMhz = frequencyMhz
        val reserve = ledger.reserveDirect(LEDGER_OWNER)
        if (reserve != DirectReserve.OK) {
            // Another owner holds the ledger: report BUSY.
            fail(DirectFailure.BUSY)
            return
        }
        reserved = true
        if (!DirectPolicy.validNames(ssid, psk)) {
            fail(DirectFailure.BAD_CONFIG)
            return
        }
        if (!port.open { onChannelLost() }) {
            fail(DirectFailure.PLATFORM_ERROR)
            return
        }
        channelOpen = true
        // The snapshot is taken before the sweep and connect, so interfaces created later count as
        // new.
        if (guest) interfacesBefore = port.localAddresses().map { it.interfaceName }.toSet()
        // A leftover group may still exist while the sweep runs, so teardown waits for it too.
        pendingCreate = true
        try {
            Companion.sweepThen(
                port, record, quarantine, LEDGER_OWNER, ssid, scheduler,
                alive = { !terminated },
                track = {
                    timers.add(it)
                },
            ) { result ->
                pendingCreate = false
                // close arrived during the sweep and terminate deferred; teardown ends here,
                // keeping the claim if the sweep left quarantine active.
                if (closed) {
                    if (quarantine.active) quarantineMoved = true
                    closeChannelOnly()
                    finishTerminate()
                    return@sweepThen
                }
                when (result) {
                    SweepResult.FOREIGN -> fail(DirectFailure.FOREIGN_GROUP)
                    // sweepThen already quarantined the group, so the ledger claim stays held.
                    SweepResult.REMOVE_FAILED -> fail(DirectFailure.BUSY, keepClaim = true)
                    // UNKNOWN may or may not have entered quarantine, so the claim is kept only if
                    // quarantine is active.
                    SweepResult.UNKNOWN, SweepResult.TIMEOUT ->
                        fail(DirectFailure.BUSY, keepClaim = quarantine.active)
                    else -> {
                        try {
                            // The ssid is recorded before creation, so a later startup sweep can
                            // find a group left by this run.
                            record.add(ssid)
                        } catch (e: Exception) {
                            fail(DirectFailure.RECORD_UNAVAILABLE)
                            return@sweepThen
                        }
                        startCreate(ssid, psk, frequencyMhz)
                    }
                }
            }
        } catch (e: Exception) {
            pendingCreate = false
            fail(DirectFailure.RECORD_UNAVAILABLE)
        }
    }

    /**
     * Used for the first attempt and for every retry; after close or teardown it only calls
     * terminate, which does nothing if already terminating.
     */
    private fun startCreate(ssid: String, psk: String, frequencyMhz: Int) {
        if (closed || terminating) {
            terminate()
            return
        }
        lifecycleCreating()
        // Stays true until onCreateResult runs.
        pendingCreate = true
        val callback: (P2pResult) -> Unit = { result ->
            onCreateResult(result)
        }
        try {
            if (guest) {
                port.connect(ssid, psk, frequencyMhz, callback)
            } else {
                port.createGroup(ssid, psk, frequencyMhz, callback)
            }
        } catch (e: RuntimeException) {
            pendingCreate = false
            onCreateResult(P2pResult.Failure(0))
        }
    }

    /**
     * After close the lifecycle is not moved to creating.
     */
    private fun lifecycleCreating() {
        if (closed) return
        lifecycle.creating()
    }

    /**
     * Handles the single answer to createGroup or connect; pendingCreate is cleared first so
     * teardown can finish from here.
     */
    private fun onCreateResult(result: P2pResult) {
        pendingCreate = false
        when (result) {
            P2pResult.Success -> {
                createdOrJoined = true
                val cleanup = lifecycle.created()
                // removeLateGroup ends in onRemoval, which finishes teardown whether or not the
                // removal is confirmed.
                if (cleanup == NearbyGroupLifecycle.Cleanup.REMOVE_GROUP || closed) {
                    // A late successful request after cancellation is still a real
                    // group.
                    removeLateGroup()
                    return
                }
                // Host polling starts after 300 ms and guest polling after 500 ms.
                if (guest) startGuestPoll() else startHostPoll()
            }
            is P2pResult.Failure -> onFailureResult(result.reason)
            // BadConfig skips classify and may only retry without frequency; NotVisible fails BUSY
            // at once.
            P2pResult.BadConfig -> onFailureResult(0, badConfig = true)
            P2pResult.NotVisible -> onFailureResult(2, notVisible = true)
            // Denied is never retried and fails with NO_PERMISSION.
            P2pResult.Denied -> {
                if (lifecycle.failed() == NearbyGroupLifecycle.Cleanup.CLOSE_CHANNEL) {
                    // Already closing elsewhere; just release the channel.
                    closeChannelOnly()
                    finishTerminate()
                    return
                }
                fail(DirectFailure.NO_PERMISSION)
            }
        }
    }

    /**
     * Example: host at 5180 MHz, reason classified as non-BUSY, so one retry at 0 MHz; a second
     * such failure fails. A BUSY with a delay retries after that delay with requestedFrequencyMhz,
     * which may already be 0.
     */
    private fun onFailureResult(reason: Int, badConfig: Boolean = false, notVisible: Boolean = false) {
        val cleanup = lifecycle.failed()
        if (cleanup == NearbyGroupLifecycle.Cleanup.CLOSE_CHANNEL) {
            // Already closing elsewhere; just release the channel.
            closeChannelOnly()
            finishTerminate()
            return
        }
        if (closed) {
            terminate()
            return
        }
        when {
            // Not visible fails BUSY without a delayed or frequency retry.
            notVisible -> fail(DirectFailure.BUSY)
            !badConfig -> {
                val (failure, delay) = DirectPolicy.classify(reason, busyRetries)
                if (failure == DirectFailure.BUSY && delay != null) {
                    busyRetries++
                    schedule(delay) {
                        if (!closed && !terminating) {
                            startCreate(ssid.orEmpty(), psk, requestedFrequencyMhz)
                        }
                    }
                } else if (mayRetryWithoutFrequency()) {
                    retryWithoutFrequency()
                } else {
                    fail(failure)
                }
            }
            // Bad config gets one frequency-less retry for a host with a set frequency, otherwise
            // BAD_CONFIG.
            mayRetryWithoutFrequency() -> retryWithoutFrequency()
            else -> fail(DirectFailure.BAD_CONFIG)
        }
    }

    /**
     * Only a host, only with a nonzero frequency, and only once.
     */
    private fun mayRetryWithoutFrequency(): Boolean =
        !guest && requestedFrequencyMhz != 0 && !retriedFrequency

    /**
     * busyRetries is reset, so the frequency-less attempt gets its own BUSY retries.
     */
    private fun retryWithoutFrequency() {
        retriedFrequency = true
        requestedFrequencyMhz = 0
        busyRetries = 0
        startCreate(ssid.orEmpty(), psk, 0)
    }

    /**
     * The 12 s poll limit counts from here.
     */
    private fun startHostPoll() {
        pollStartedAt = clock()
        firstGroupSeenAt = null
        schedulePoll(300L) { pollHost() }
    }

    /**
     * Example: at 1000 ms the group is found with no address, so seen = 1000; at 6000 ms there is
     * still none, so NO_ADDRESS. Any attempt at or after 12000 ms since start fails TIMEOUT.
     */
    private fun pollHost() {
        if (closed) return
        if (clock() - pollStartedAt >= 12000L) {
            fail(DirectFailure.TIMEOUT)
            return
        }
        port.requestGroup { group ->
            if (closed || terminating) return@requestGroup
            if (group == null) {
                schedulePoll(500L) { pollHost() }
                return@requestGroup
            }
            if (group.networkName != ssid || !group.isOwner) {
                // A group with another name, or one we do not own, is no success.
                fail(DirectFailure.FOREIGN_GROUP)
                return@requestGroup
            }
            val addresses = port.localAddresses()
            val local = DirectAddressRules.hostAddress(addresses, group.interfaceName)
            if (local == null) {
                // Transient absence right after group creation is normal; a
                // permanent one is a failure.
                val seen = firstGroupSeenAt ?: clock().also { firstGroupSeenAt = it }
                if (clock() - seen >= 5000L) {
                    fail(DirectFailure.NO_ADDRESS)
                } else {
                    schedulePoll(500L) { pollHost() }
                }
                return@requestGroup
            }
            // The chosen address must not share a subnet with the other local addresses.
            if (DirectAddressRules.subnetOverlap(local, addresses)) {
                fail(DirectFailure.SUBNET_OVERLAP)
                return@requestGroup
            }
            // A frequency that bandOk rejects fails BAND_24 unless allow24Ghz is set.
            if (!DirectPolicy.bandOk(group.frequencyMhz) && !allow24Ghz) {
                fail(DirectFailure.BAND_24)
                return@requestGroup
            }
            events.onHostReady(HostReady(local, group.frequencyMhz))
        }
    }

    /**
     * Guest readiness needs a client (not owner) connection, a new group
     * interface address that does not overlap other local subnets, and an
     * acceptable band.
     */
    private fun startGuestPoll() {
        // Same 12 s limit as the host, first poll after 500 ms.
        pollStartedAt = clock()
        schedulePoll(500L) { pollGuest() }
    }

    private fun pollGuest() {
        if (closed) return
        if (clock() - pollStartedAt >= 12000L) {
            fail(DirectFailure.TIMEOUT)
            return
        }
        // The group answer is used only inside the connection callback, so both are read together.
        port.requestGroup { group ->
            port.requestConnection { connection ->
                if (closed || terminating) return@requestConnection
                // A null connection is accepted; only being the owner is rejected.
                if (connection != null && connection.isOwner) {
                    // Joining must leave us a client; being the owner means
                    // we ended up in some other group.
                    fail(DirectFailure.FOREIGN_GROUP)
                    return@requestConnection
                }
                val addresses = port.localAddresses()
                val local = DirectAddressRules.groupAddress(
                    addresses, group?.interfaceName, interfacesBefore,
                )
                // Unlike the host poll, there is no separate address limit; polling goes on until
                // an address or the 12 s timeout.
                if (local == null) {
                    schedulePoll(500L) { pollGuest() }
                    return@requestConnection
                }
                if (DirectAddressRules.subnetOverlap(local, port.localAddresses())) {
                    fail(DirectFailure.SUBNET_OVERLAP)
                    return@requestConnection
                }
                // Frequency: the guest's own group info if known, otherwise
                // the requested host frequency when it is 5 GHz.
                val ownFrequency = group?.frequencyMhz ?: 0
                // Example: group frequency unknown and host frequency 5180 gives 5180 from "host";
                // a host frequency of 2437 gives 0 from "none", and then bandOk(0) decides.
                val (frequency, source) = when {
                    ownFrequency > 0 -> ownFrequency to "group"
                    hostFrequencyMhz >= 4900 -> hostFrequencyMhz to "host"
                    else -> 0 to "none"
                }
                if (!DirectPolicy.bandOk(frequency) && !allow24Ghz) {
                    fail(DirectFailure.BAND_24)
                    return@requestConnection
                }
                val joined = Joined(
                    local = local,
                    frequencyMhz = frequency,
                    groupInterface = group?.interfaceName,
                    ownerAddress = connection?.ownerAddress,
                    frequencySource = source,
                )
                this.joined = joined
                events.onJoined(joined)
            }
        }
    }

    private var joined: Joined? = null

    /** A group was created after teardown began: remove it. */
    private fun removeLateGroup() {
        // Reports through onRemoval, so teardown finishes either way.
        removeOurGroup { onRemoval(it) }
    }

    /**
     * Confirmed means Absent, Other or Removed; Unconfirmed and Unknown report false and lead
     * onRemoval to quarantine.
     */
    private fun removeOurGroup(onConfirmed: (Boolean) -> Unit) {
        // Example: name "g" with containsOrNull null matches, so an unreadable group is removed if
        // this instance created it; a definite false keeps it.
        val expectedName = ssid
        // An unreadable record (null) counts as a match. Only a definite "not recorded" keeps an
        // unreadable group from being removed.
        val recordMatches = expectedName != null && record.containsOrNull(expectedName) != false
        // An unreadable group is removed only if this instance created or joined the group and
        // the record matches.
        DirectRemoval(port, scheduler, alive = { !terminated }, track = { timers.add(it) }).run(
            isOurs = { it == expectedName },
            removeUnreadable = createdOrJoined && recordMatches,
        ) { outcome ->
            // Absent: the group is gone, done. Other (a foreign name replaced
            // us): our group does not exist anymore, nothing left for us to
            // remove. A foreign group is never ours to touch.
            onConfirmed(
                outcome == DirectRemoval.Outcome.Absent ||
                    outcome is DirectRemoval.Outcome.Other ||
                    outcome is DirectRemoval.Outcome.Removed,
            )
        }
    }

    /**
     * Only the first failure counts. NO_ADDRESS, if counted as local, is logged as
     * "direct_no_address"; after close, onFailed is skipped but teardown still runs.
     */
    private fun fail(failure: DirectFailure, keepClaim: Boolean = false) {
        if (failureReported || terminated) return
        failureReported = true
        // Local faults are recorded before the failure is reported.
        if (DirectPolicy.countsAsLocalFault(failure)) {
            ledger.recordLocalFault("direct_${failure.name.lowercase()}")
        }
        if (!closed) events.onFailed(failure)
        terminate(keepClaim)
    }

    /**
     * keepClaim marks the group as handed to quarantine, so finishTerminate keeps the ledger
     * claim.
     */
    private fun terminate(keepClaim: Boolean = false) {
        if (terminated || terminating) return
        terminating = true
        if (keepClaim) quarantineMoved = true
        // Arm the deadline before any cleanup call.
        armWatchdog()
        when (lifecycle.stop()) {
            // Removal ends in onRemoval, which closes the channel and finishes.
            NearbyGroupLifecycle.Cleanup.REMOVE_GROUP -> removeOurGroup { onRemoval(it) }
            NearbyGroupLifecycle.Cleanup.CLOSE_CHANNEL -> {
                // A pre-create sweep still running finishes teardown from its own callback.
                if (!pendingCreate) {
                    closeChannelOnly()
                    finishTerminate()
                }
            }
            NearbyGroupLifecycle.Cleanup.NONE -> {
                if (!pendingCreate) {
                    closeChannelOnly()
                    finishTerminate()
                }
            }
        }
    }

    /**
     * A confirmed removal drops the ssid from the record. An unconfirmed one leaves it recorded
     * and quarantines it once. Both then close and finish.
     */
    private fun onRemoval(confirmed: Boolean) {
        if (terminated) return
        if (confirmed) {
            ssid?.let { record.tryRemove(it) }
            closeChannelOnly()
            finishTerminate()
        } else {
            // Unconfirmed removal: hand the group to quarantine, then finish
            // anyway.
            if (!quarantineMoved) {
                quarantine.enter(ssid, LEDGER_OWNER, clear = true)
                quarantineMoved = true
            }
            closeChannelOnly()
            finishTerminate()
        }
    }

    /**
     * After 5 s, a group that may exist (created, or a sweep or create pending) is quarantined
     * before forcing the finish.
     */
    private fun armWatchdog() {
        if (watchdog != null) return
        watchdog = scheduler.post(5000L) {
            if (terminated) return@post
            // Teardown did not finish in time: quarantine a group that may
            // still exist and finish anyway.
            if ((createdOrJoined || pendingCreate) && !quarantineMoved) {
                quarantine.enter(ssid, LEDGER_OWNER, clear = true)
                quarantineMoved = true
            }
            closeChannelOnly()
            finishTerminate()
        }
    }

    /**
     * channelOpen makes repeated calls harmless, and a channel never opened is not closed.
     */
    private fun closeChannelOnly() {
        if (!channelOpen) return
        channelOpen = false
        port.closeChannel()
    }

    /**
     * Runs once. The waiter list is copied and cleared before the calls, so each waiter runs once.
     */
    private fun finishTerminate() {
        if (terminated) return
        terminated = true
        watchdog?.cancel()
        pollTimer?.cancel()
        timers.forEach { runCatching { it.cancel() } }
        timers.clear()
        // A quarantined group keeps the ledger claim.
        if (reserved && !quarantineMoved) {
            ledger.releaseDirect(LEDGER_OWNER)
            reserved = false
        }
        closeWaiters.toList().also { closeWaiters.clear() }.forEach { it() }
    }

    /**
     * Passed to port.open; it reports loss once but does not terminate, leaving that to close or a
     * failing poll.
     */
    private fun onChannelLost() {
        if (lostReported || closed || terminated) return
        lostReported = true
        if (!closed) events.onLost()
        // A group we created or joined may still exist: quarantine it.
        if (createdOrJoined && !quarantineMoved) {
            quarantine.enter(ssid, LEDGER_OWNER, clear = true)
            quarantineMoved = true
        }
    }

    /**
     * Tracked so finishTerminate can cancel it.
     */
    private fun schedule(delayMs: Long, block: () -> Unit) {
        timers.add(scheduler.post(delayMs, block))
    }

    /**
     * The cancelled handle stays in timers until finishTerminate clears the list.
     */
    private fun schedulePoll(delayMs: Long, block: () -> Unit) {
        pollTimer?.cancel()
        pollTimer = scheduler.post(delayMs, block).also { timers.add(it) }
    }
}
