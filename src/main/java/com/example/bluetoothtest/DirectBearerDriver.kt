/*
 * Runs one Wi-Fi Direct bearer session for a single generation. prepare pauses discovery and
 * registers; then startHost or startGuest creates a DirectGroup, whose callbacks come back through
 * groupEvents. The host path opens a listening socket served by an accept thread, while the guest
 * path validates addresses in connect and starts a retrying connect thread. Every BearerEvents
 * call is wrapped in post and stamped with the generation. handOff stops the server and redirects
 * a later group loss to its listener, and close tears down sockets, threads and group on the
 * posted body before finishing the lease.
 */
package com.example.bluetoothtest

import java.io.Closeable
import java.io.IOException
import java.net.ConnectException
import java.net.Inet4Address
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Wi-Fi Direct as a [BearerDriver].
 *
 * Group setup and teardown are delegated to [DirectGroup]; this class runs the accept and
 * connect threads for the group's sockets. The [generation] it is constructed with stamps
 * every [events] call.
 *
 * Discovery is paused by one lease taken in [prepare] and released exactly once after close.
 *
 * Every [events] callback is delivered through [post], so the coordinator never sees this
 * bearer's internal threads.
 */
class DirectBearerDriver(
    /** The generation stamped onto every [events] call and every spawned thread's name. */
    private val generation: Long,
    private val events: BearerEvents,
    private val p2p: P2pPort,
    private val record: DirectGroupRecord,
    private val ledger: WifiLedger,
    private val scheduler: DirectGroup.Scheduler,
    /** Delivers a body onto the main thread. */
    private val post: (() -> Unit) -> Unit,
    private val clock: () -> Long,
    private val pauseDiscovery: (owner: String) -> DiscoveryPauseLease,
    /** The station's current frequency, read fresh on every call. */
    private val staFrequencyMhz: () -> Int?,
    /** Passed to [DirectGroup]; whether 2.4 GHz groups are allowed. */
    private val allow24Ghz: Boolean,
    /** Whether the carrier is currently switched on. */
    private val enabled: () -> Boolean,
    /** Registers this driver with the coordinator. */
    private val register: (Closeable) -> Unit,
    private val unregister: (Closeable) -> Unit,
    private val quarantine: DirectQuarantine,
    private val sockets: DirectSocketPort = DirectSockets,
    /** Sleep used between connect retries. */
    private val sleep: (Long) -> Unit = { Thread.sleep(it) },
) : BearerDriver, Closeable {

    override val bearer: WifiBearer = WifiBearer.DIRECT

    // Pairs register and unregister: set by the first successful prepare, cleared only in the
    // posted close body, so unregister runs at most once.
    private var registered = false

    /**
     * The discovery-pause lease taken at [prepare]. Released once by [finishLease] after the group
     * is closed: resumed directly, or handed to the quarantine while it is active.
     */
    private var lease: DiscoveryPauseLease? = null

    // Makes finishLease idempotent, so the lease is resumed or handed to the quarantine at most
    // once even if it is reached more than once.
    private val leaseFinished = AtomicBoolean(false)

    // Set by the first startHost or startGuest; while non-null, any later start call is a no-op,
    // so one driver owns at most one group.
    private var group: DirectGroup? = null

    /** True once connection I/O has been handed off. */
    @Volatile
    private var handedOff = false

    /** Keeps the accept and connect loops running; cleared by close and handoff. */
    @Volatile
    private var acceptLoop = true

    // Set by handOff and read by onGroupLost, which may run on a thread other than the one that
    // called handOff.
    @Volatile
    private var lossListener: ((AwareDownReason) -> Unit)? = null

    // Only the guest path sets this, through onJoined; while it is null, connect fails with
    // CREDS_OFF_LINK.
    private var joined: DirectGroup.Joined? = null

    // Cleared by stopServer; the accept loop rereads it on each iteration and returns once it is
    // null.
    private var server: ServerSocket? = null
    private var acceptThread: Thread? = null
    private var connectThread: Thread? = null
    // Counts admitted inbound sockets and is never reset, so ordinals start at 1 and keep rising
    // for the driver's lifetime.
    private var accepted = 0

    // Ensures a group loss is reported once, whether to the handoff listener or to events.
    private var lossDelivered = false

    private val closed = AtomicBoolean(false)

    // Receives DirectGroup callbacks; all except onLost are dropped once the driver is closed.
    private val groupEvents = object : DirectGroup.Events {
        override fun onHostReady(host: DirectGroup.HostReady) {
            if (closed.get()) return
            logReady(host.frequencyMhz)
            startServer(host)
        }

        override fun onJoined(joined: DirectGroup.Joined) {
            if (closed.get()) return
            WifiLog.emit(
                WifiLog.upgrade(
                    "ready",
                    "carrier" to "direct",
                    "group" to "ready",
                    "freq_band" to band(joined.frequencyMhz),
                    "freq_source" to joined.frequencySource,
                    "same_channel" to "unknown",
                    "address_ok" to true,
                ),
            )
            // Stored before the post, so a connect issued after the coordinator sees onJoined
            // finds the joined address.
            this@DirectBearerDriver.joined = joined
            // A non-positive frequency is sent as null; for example 0 becomes null, while 5180
            // passes through as 5180.
            post { events.onJoined(generation = generation, freqMhz = joined.frequencyMhz.takeIf { it > 0 }) }
        }

        override fun onFailed(failure: DirectFailure) {
            if (closed.get()) return
            logFailed(failure)
            post { events.onFailed(generation, failureOf(failure)) }
        }

        // Not gated on closed: a loss after close is still reported, and onGroupLost alone
        // deduplicates it.
        override fun onLost() {
            onGroupLost()
        }
    }

    /**
     * Refuses on a closed/disabled driver, while the quarantine is active or while a direct group
     * is recorded as active. Otherwise takes the discovery-pause lease (once) and registers.
     *
     * `awaitPaused` blocks the calling thread for up to 3 s.
     */
    override fun prepare(): BearerFailure? {
        if (closed.get()) return BearerFailure("closed", 1, false)
        if (!enabled()) return BearerFailure("switch_off", 1, false)
        // Decline code 2 marks a busy refusal, while closed and switch_off use 1; none of these
        // refusals take a lease.
        if (quarantine.active || ledger.directGroupActive) return BearerFailure("busy", 2, false)
        // A lease is already held, so a repeated prepare succeeds without pausing discovery again.
        if (lease != null) return null
        val taken = pauseDiscovery("direct")
        // If the pause is not confirmed within 3000 ms, the lease is resumed at once so discovery
        // is not left paused, and busy is reported.
        if (!taken.awaitPaused(3_000)) {
            taken.resume()
            return BearerFailure("busy", 2, false)
        }
        lease = taken
        if (!registered) {
            registered = true
            register(this)
        }
        return null
    }

    override fun startHost(ssid: String, psk: String) {
        if (closed.get() || group != null) return
        val driverGroup = newGroup()
        group = driverGroup
        // The requested host frequency is derived from the station frequency read at this moment.
        driverGroup.host(ssid, psk, DirectPolicy.hostFrequency(staFrequencyMhz()))
    }

    override fun startGuest(ssid: String, psk: String, freqMhz: Int) {
        if (closed.get() || group != null) return
        val driverGroup = newGroup()
        group = driverGroup
        driverGroup.join(ssid, psk, freqMhz)
    }

    override fun connect(ipv4: ByteArray, port: Int) {
        if (closed.get()) return
        // Every address check below reports CREDS_OFF_LINK, except a missing local address
        // (NO_ADDRESS) and overlapping subnets (SUBNET_OVERLAP).
        if (!DirectAddressRules.credsAddressOk(ipv4)) {
            driverFailure(DirectFailure.CREDS_OFF_LINK)
            return
        }
        // getByAddress throws for a length other than 4 or 16, and that becomes null; a non-IPv4
        // result also becomes null through the safe cast.
        val remote = runCatching { InetAddress.getByAddress(ipv4) as? Inet4Address }.getOrNull()
        if (remote == null) {
            driverFailure(DirectFailure.CREDS_OFF_LINK)
            return
        }
        val current = joined
        if (current == null || !DirectAddressRules.credsOnLink(current.local, remote)) {
            driverFailure(DirectFailure.CREDS_OFF_LINK)
            return
        }
        // When the group owner's address is known, the peer must be exactly that address, not
        // merely on the same link.
        if (current.ownerAddress != null && current.ownerAddress != remote) {
            driverFailure(DirectFailure.CREDS_OFF_LINK)
            return
        }
        // The joined local address must still be on the interface now, because the group may have
        // changed since onJoined.
        val addresses = p2p.localAddresses()
        if (addresses.none { it == current.local }) {
            driverFailure(DirectFailure.NO_ADDRESS)
            return
        }
        if (DirectAddressRules.subnetOverlap(current.local, addresses)) {
            driverFailure(DirectFailure.SUBNET_OVERLAP)
            return
        }
        startConnectThread(current.local, remote, port)
    }

    // Refused once closed or switched off. Clearing acceptLoop also stops the connect retry loop,
    // and stopServer unblocks a pending accept.
    override fun handOff(lossListener: (AwareDownReason) -> Unit): Boolean {
        if (closed.get() || !enabled()) return false
        acceptLoop = false
        stopServer()
        // onGroupLost uses the listener only when both handedOff and lossListener are set.
        handedOff = true
        this.lossListener = lossListener
        return true
    }

    override fun close(reason: String) {
        // The compare-and-set lets only the first close proceed; later calls, including close(),
        // return at once.
        if (!closed.compareAndSet(false, true)) return
        // Runs on the caller's thread before the posted teardown, so sockets tracked under this
        // generation are closed immediately.
        AwareSockets.closeOwned(generation)
        post {
            if (registered) {
                registered = false
                runCatching { unregister(this) }
            }
            acceptLoop = false
            // Interrupting the accept thread does not unblock ServerSocket.accept; stopServer
            // below does that by closing the socket.
            acceptThread?.interrupt()
            acceptThread = null
            // Interrupting the connect thread makes sleepQuietly return false, ending the retry
            // loop.
            connectThread?.interrupt()
            connectThread = null
            stopServer()
            val driverGroup = group
            if (driverGroup == null) {
                finishLease()
            } else {
                // The lease is finished only after the group reports it is closed, so discovery is
                // not resumed while the group still exists.
                driverGroup.close { finishLease() }
            }
        }
    }

    override fun close() = close("shutdown")

    private fun newGroup(): DirectGroup = DirectGroup(
        port = p2p,
        record = record,
        ledger = ledger,
        scheduler = scheduler,
        clock = clock,
        events = groupEvents,
        quarantine = quarantine,
        allow24Ghz = allow24Ghz,
    )

    // A listen failure is reported as PLATFORM_ERROR through driverFailure, and no accept thread
    // starts.
    private fun startServer(host: DirectGroup.HostReady) {
        val listener = try {
            sockets.listen(host.local)
        } catch (e: IOException) {
            driverFailure(DirectFailure.PLATFORM_ERROR)
            return
        }
        server = listener
        // Tracked under the generation, so AwareSockets.closeOwned in close also closes this
        // listener.
        AwareSockets.track(generation, listener)
        // Set to true again here, which overrides any earlier clear of acceptLoop.
        acceptLoop = true
        val thread = Thread({ runAcceptLoop(host.local) }, "wifi-accept-$generation")
        thread.isDaemon = true
        thread.start()
        acceptThread = thread
        // Reports the listener's actual local port along with the raw four bytes of the host
        // address.
        post {
            events.onHostReady(
                generation = generation,
                frequencyMhz = host.frequencyMhz,
                ownIpv4 = host.local.address.address,
                port = listener.localPort,
            )
        }
    }

    /**
     * Turns an unexpected RuntimeException from [acceptSockets] into a `connect_failed` report
     * instead of letting it escape the accept thread.
     */
    private fun runAcceptLoop(local: DirectAddressRules.LocalAddress) {
        try {
            acceptSockets(local)
        } catch (e: RuntimeException) {
            // After close, socket errors are expected and are not reported.
            if (!closed.get()) {
                post { events.onConnectFailed(generation, reason = "io", retryable = false) }
            }
        }
    }

    /** Keeps listening after a rejected candidate. */
    private fun acceptSockets(local: DirectAddressRules.LocalAddress) {
        // The loop ends when acceptLoop is cleared, the server is null, or accept throws, which
        // includes the socket being closed by stopServer.
        while (acceptLoop) {
            val candidate = try {
                val current = server ?: return
                current.accept()
            } catch (e: IOException) {
                return
            } ?: return
            // Checked again after accept returns, because close or handOff may have happened while
            // it was blocked.
            if (closed.get() || !acceptLoop) {
                runCatching { candidate.close() }
                return
            }
            // Tracked before admit, so a concurrent close can shut this socket through closeOwned.
            AwareSockets.track(generation, candidate)
            val admitted = try {
                sockets.admit(candidate, local)
            } catch (e: Exception) {
                runCatching { candidate.close() }
                if (closed.get()) return
                post { events.onSocketRejected(generation = generation, reason = "error") }
                continue
            }
            // A socket that admit rejects is reported as outside_subnet, and the loop keeps
            // listening.
            if (!admitted) {
                post { events.onSocketRejected(generation = generation, reason = "outside_subnet") }
                continue
            }
            // The counter increments under the lock even for sockets later refused, so the fifth
            // admitted socket gets ordinal 5, which exceeds 4 and is closed as too_many.
            val ordinal = synchronized(this) {
                accepted += 1
                accepted
            }
            if (ordinal > CORE_MAX_SOCKETS) {
                runCatching { candidate.close() }
                post { events.onSocketRejected(generation = generation, reason = "too_many") }
                continue
            }
            // System.nanoTime is read inside the posted body, so the timestamp reflects delivery
            // on the main thread, not the moment of accept.
            post {
                events.onSocketAccepted(
                    generation = generation,
                    socket = candidate,
                    socketIndex = ordinal,
                    connectedAtNanos = System.nanoTime(),
                )
            }
        }
    }

    // An unexpected RuntimeException ends the attempt as a non-retryable io failure, unless the
    // driver is closed.
    private fun startConnectThread(local: DirectAddressRules.LocalAddress, remote: Inet4Address, port: Int) {
        val thread = Thread({
            try {
                runConnectLoop(local, remote, port)
            } catch (e: RuntimeException) {
                if (!closed.get()) {
                    post { events.onConnectFailed(generation, reason = "io", retryable = false) }
                }
            }
        }, "wifi-connect-$generation")
        thread.isDaemon = true
        thread.start()
        connectThread = thread
    }

    // A refused connection, ConnectException, is retried every 250 ms until a deadline 5000 ms
    // after the start, about 20 attempts plus connect time. A timeout or any other IOException
    // ends at once as non-retryable. The catch order matters because both exceptions are
    // IOException subclasses.
    private fun runConnectLoop(local: DirectAddressRules.LocalAddress, remote: Inet4Address, port: Int) {
        val deadline = clock() + CONNECT_RETRY_WINDOW_MS
        while (!closed.get() && acceptLoop && clock() <= deadline) {
            val candidate: Socket? = try {
                sockets.connect(local, remote, port)
            } catch (e: ConnectException) {
                null
            } catch (e: SocketTimeoutException) {
                if (!closed.get()) {
                    post { events.onConnectFailed(generation, reason = "timeout", retryable = false) }
                }
                return
            } catch (e: IOException) {
                if (!closed.get()) {
                    post { events.onConnectFailed(generation, reason = "io", retryable = false) }
                }
                return
            }
            if (candidate != null) {
                // A close can land before or after tracking; if it lands after, closeOwned may
                // already have run, so the socket is closed here.
                if (closed.get()) {
                    runCatching { candidate.close() }
                    return
                }
                AwareSockets.track(generation, candidate)
                if (closed.get()) {
                    runCatching { candidate.close() }
                    return
                }
                post {
                    events.onConnected(
                        generation = generation,
                        socket = candidate,
                        connectedAtNanos = System.nanoTime(),
                    )
                }
                return
            }
            // An interrupted sleep leaves the loop, and unless the driver is closed it falls
            // through to the retryable timeout report.
            if (!sleepQuietly()) break
        }
        if (!closed.get()) {
            post { events.onConnectFailed(generation, reason = "timeout", retryable = true) }
        }
    }

    // Restores the interrupt flag so the thread's interrupted state survives for the caller.
    private fun sleepQuietly(): Boolean = try {
        sleep(CONNECT_RETRY_BACKOFF_MS)
        true
    } catch (e: InterruptedException) {
        Thread.currentThread().interrupt()
        false
    }

    // Not gated on closed. Local faults are recorded with a prefixed key; for example NO_ADDRESS
    // records "direct_no_address" if policy counts it as local.
    private fun driverFailure(failure: DirectFailure) {
        logFailed(failure)
        if (DirectPolicy.countsAsLocalFault(failure)) {
            ledger.recordLocalFault("direct_${failure.name.lowercase()}")
        }
        post { events.onFailed(generation, failureOf(failure)) }
    }

    // The reason is the lowercased enum name; the decline wire code and the local flag both come
    // from DirectPolicy.
    private fun failureOf(failure: DirectFailure): BearerFailure = BearerFailure(
        reason = failure.name.lowercase(),
        decline = DirectPolicy.declineFor(failure).wire,
        local = DirectPolicy.countsAsLocalFault(failure),
    )

    // A non-positive frequency is logged with freq_source "none" and band "unknown".
    private fun logReady(freq: Int) {
        WifiLog.emit(
            WifiLog.upgrade(
                "ready",
                "carrier" to "direct",
                "group" to "ready",
                "freq_band" to band(freq),
                "freq_source" to if (freq <= 0) "none" else "group",
                "same_channel" to sameChannel(freq),
                "address_ok" to true,
            ),
        )
    }

    private fun logFailed(failure: DirectFailure) {
        WifiLog.emit(
            WifiLog.upgrade(
                "failed",
                "carrier" to "direct",
                "group" to "failed",
                "reason" to failure.name.lowercase(),
                "freq_band" to "unknown",
                "freq_source" to "none",
                "same_channel" to "unknown",
                "address_ok" to false,
            ),
        )
    }

    // For example, 5180 gives "5", 2437 gives "24", and 0 or 3000 give "unknown".
    private fun band(freq: Int): String = when {
        freq >= 4900 -> "5"
        freq in 2400..2500 -> "24"
        else -> "unknown"
    }

    // Returns "true" or "false" only when both frequencies are positive; for example a station on
    // 5180 and a group on 5180 give "true".
    private fun sameChannel(freq: Int): String {
        val sta = staFrequencyMhz() ?: return "unknown"
        return if (sta <= 0 || freq <= 0) "unknown" else "${sta == freq}"
    }

    private fun onGroupLost() {
        if (lossDelivered) return
        lossDelivered = true
        val listener = lossListener
        if (handedOff && listener != null) {
            // Called directly on the thread that delivered onLost, not through post.
            listener(AwareDownReason.UNAVAILABLE)
        } else {
            post { events.onLost(generation, AwareDownReason.UNAVAILABLE) }
        }
    }

    private fun stopServer() {
        val current = server
        // Cleared before closing, so the accept loop sees null on its next pass; closing the
        // socket also makes a blocked accept throw.
        server = null
        if (current != null) {
            AwareSockets.close(current)
            runCatching { current.close() }
        }
    }

    /** Runs exactly once, after close has torn down the group (or found none). */
    private fun finishLease() {
        if (!leaseFinished.compareAndSet(false, true)) return
        val taken = lease
        lease = null
        if (taken != null) {
            // While the quarantine is active it takes over the lease instead of resuming
            // discovery.
            if (quarantine.active) quarantine.holdLease(taken) else taken.resume()
        }
    }

    private companion object {
        const val CONNECT_RETRY_WINDOW_MS = 5_000L
        const val CONNECT_RETRY_BACKOFF_MS = 250L
        /**
         * Upper bound on inbound sockets one driver accepts before it refuses further ones as
         * too_many.
         */
        const val CORE_MAX_SOCKETS = 4
    }
}
