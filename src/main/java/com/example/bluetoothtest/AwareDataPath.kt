/*
 * Drives one Wi-Fi Aware link for a single generation. It holds the Aware radio, starts or adopts
 * publish and subscribe discovery sessions, and sends messages through a small bounded queue. It
 * also requests a data-path network and, once the network, capabilities and link properties have
 * all arrived, reports scoped addresses so sockets can be accepted or connected over it. Framework
 * callbacks land in two inner classes that drop events from another generation or after close, and
 * outcomes go to AwareLinkEvents through the scheduler's post. Most methods must run on the wifi
 * thread; listen and connect loop on daemon threads, and after handOff losses go to the handed-off
 * listener instead.
 */
package com.example.bluetoothtest

import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.aware.Characteristics
import android.net.wifi.aware.DiscoverySessionCallback
import android.net.wifi.aware.PeerHandle
import android.net.wifi.aware.PublishDiscoverySession
import android.net.wifi.aware.SubscribeDiscoverySession
import android.net.wifi.aware.WifiAwareManager
import android.net.wifi.aware.WifiAwareNetworkInfo
import android.net.wifi.aware.WifiAwareSession
import android.os.Build
import android.os.SystemClock

import java.io.IOException
import java.net.ConnectException
import java.net.Inet6Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.SocketException
import java.net.SocketTimeoutException
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.collections.ArrayDeque

/**
 * The generation is attached to every event sent to events and is compared by both inner callback
 * classes to recognise stale deliveries.
 */
class AwareDataPath(override val generation: Long, private val events: AwareLinkEvents) : AwareLink, AwareHolder<WifiAwareSession> {
    /**
     * Becomes 1 only after requestNetwork accepts the callback and returns to 0 on release; it is
     * volatile so other threads can read it.
     */
    @Volatile override var registeredNetworkCallbacks = 0
        private set
    override val caps: AwareCapsSummary get() = summary
    /**
     * Non-null while the hold from WifiRadio.acquireAware is held; an attach failure, Aware going
     * down or releaseOnWifi clears it.
     */
    private var hold: AwareHold? = null
    private var session: WifiAwareSession? = null
    private var publishSession: PublishDiscoverySession? = null
    private var subscribeSession: SubscribeDiscoverySession? = null
    /**
     * False after adoptSessions: adopted sessions are not closed on release, and sendMessage
     * refuses to send.
     */
    private var ownsSessions = true
    /**
     * Maps each framework handle to one AwarePeer whose ordinal comes from nextOrdinal, so the
     * first two peers seen get 1 and 2, and a repeated handle returns its existing peer.
     */
    private val peers = HashMap<PeerHandle, AwarePeer>()
    private var nextOrdinal = 1
    /**
     * Defaults used until readSummary succeeds: a 255-byte payload limit, no instant communication
     * mode, no channel setting and one data path.
     */
    private var summary = AwareCapsSummary(255, false, false, 1)
    private var callback: ConnectivityManager.NetworkCallback? = null
    /**
     * A nonzero value also marks that a network request was made, which turns a later session
     * termination into a log entry only.
     */
    private var requestedAtMs = 0L
    private var requestTimeoutMs = 0
    /**
     * Set by every network callback; the fallback timer in registerNetwork reports only while it
     * is still false.
     */
    private var callbackSeen = false
    private var network: Network? = null
    private var props: LinkProperties? = null
    private var capsSeen: NetworkCapabilities? = null
    /**
     * Latches after the first onDataPathReady, so later capability changes are only logged.
     */
    private var readyDelivered = false
    /**
     * This class's own copy of the key from the latest request; it is zero-filled when replaced or
     * released.
     */
    private var pmkCopy: ByteArray? = null
    @Volatile private var closed = false
    @Volatile private var handedOff = false
    private var lossListener: ((AwareDownReason) -> Unit)? = null
    private var messageId = 0
    /**
     * Messages sent but neither completed nor timed out; pump keeps this at two or fewer.
     */
    private var inFlight = 0
    private var messageStuckReported = false
    /**
     * Messages waiting for a send slot; sendMessage caps this at four.
     */
    private val queued = ArrayDeque<QueuedMessage>()
    /**
     * Tag of the request fallback timer, so release can cancel it.
     */
    private val timerTag = Any()

    /**
     * An id present here still counts toward inFlight; removing it is what allows a single
     * decrement for that message.
     */
    private val watchdogTags = HashMap<Int, Any>()
    /**
     * Lets only the first close call run its teardown; releaseTail sets closed without touching
     * this flag, so a later close still runs releaseOnWifi.
     */
    private val closing = AtomicBoolean(false)

    /**
     * Requests the hold at most once, and this object receives the attach and down callbacks as
     * its holder.
     */
    override fun acquire() {
        checkWifi()
        if (closed) return
        hold ?: run {
            hold = WifiRadio.acquireAware("link-$generation", this)
        }
    }

    /**
     * Capabilities are read before attachment is announced, so summary is current when events
     * reacts.
     */
    override fun onAttached(session: WifiAwareSession) {
        if (closed) return
        this.session = session
        readSummary()
        post { events.onAttached(generation) }
    }

    override fun onAttachFailed(reason: AttachFailure) {
        hold = null
        post { events.onAttachFailed(generation, reason) }
    }

    /**
     * After handOff the listener is called directly instead of posting to events; in both cases
     * releaseTail then tears down sockets, callbacks and sessions.
     */
    override fun onAwareDown(reason: AwareDownReason) {
        hold = null
        if (handedOff) {
            lossListener?.invoke(reason)
        } else {
            post { events.onAwareDown(generation, reason) }
        }
        releaseTail()
    }

    /**
     * Fails only when closed; afterwards onAwareDown and onLost go to lossListener, and
     * onSessionTerminated only logs.
     */
    override fun handOff(lossListener: (AwareDownReason) -> Unit): Boolean {
        checkWifi()
        if (closed) return false
        handedOff = true
        this.lossListener = lossListener
        return true
    }

    /**
     * Each publish or subscribe call creates its own instance bound to the generation at that
     * moment; a session that starts after it went stale is closed at once so it is not kept.
     */
    private inner class DiscoveryCallback(val gen: Long) : DiscoverySessionCallback() {
        private fun stale() = gen != generation || closed

        override fun onPublishStarted(session: PublishDiscoverySession) {
            if (stale()) {
                runCatching { session.close() }
                return
            }
            publishSession = session
            post { events.onSessionStarted(gen) }
        }

        override fun onSubscribeStarted(session: SubscribeDiscoverySession) {
            if (stale()) {
                runCatching { session.close() }
                return
            }
            subscribeSession = session
            post { events.onSessionStarted(gen) }
        }

        override fun onSessionConfigFailed() {
            if (stale()) return
            post { events.onSessionFailed(gen, "config_failed", true) }
        }

        override fun onSessionTerminated() {
            if (stale()) return
            // After a network request or handOff, a termination is only logged; otherwise events
            // is told the session ended.
            if (requestedAtMs != 0L || handedOff) {
                WifiLog.emit(WifiLog.upgrade("session", "gen" to gen, "event" to "terminated_after_request"))
            } else {
                post { events.onSessionTerminated(gen) }
            }
        }

        override fun onMessageReceived(peerHandle: PeerHandle, message: ByteArray) {
            if (stale()) return
            post { events.onMessage(gen, peerFor(peerHandle), message) }
        }

        /**
         * The service-specific info and match filter are ignored; only the peer is reported, and
         * its AwarePeer is created on first discovery.
         */
        override fun onServiceDiscovered(peerHandle: PeerHandle, serviceSpecificInfo: ByteArray?, matchFilter: List<ByteArray>?) {
            if (stale()) return
            post { events.onPeerDiscovered(gen, peerFor(peerHandle)) }
        }

        /**
         * Both send outcomes go to completeSend, which frees the slot and pumps the queue.
         */
        override fun onMessageSendSucceeded(messageId: Int) {
            if (stale()) return
            completeSend(messageId, true)
        }

        override fun onMessageSendFailed(messageId: Int) {
            if (stale()) return
            completeSend(messageId, false)
        }

        override fun onServiceLost(peerHandle: PeerHandle, reason: Int) {
            if (stale()) return
            WifiLog.emit(WifiLog.upgrade("message", "gen" to gen, "event" to "service_lost"))
        }
    }

    /**
     * Gathers the network, capabilities and link properties that tryReady needs; each callback
     * sets callbackSeen so the fallback timer stays silent.
     */
    private inner class NetCallback(val gen: Long) : ConnectivityManager.NetworkCallback() {
        private fun stale(): Boolean {
            return gen != generation || closed
        }

        override fun onAvailable(network: Network) {
            if (stale()) return
            callbackSeen = true
            this@AwareDataPath.network = network
            post { events.onNetworkAvailable(gen) }
            tryReady()
        }

        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
            if (stale()) return
            callbackSeen = true
            // After readiness, only the channels and whether a port exists are logged; before it,
            // the latest capabilities are stored and readiness is retried.
            if (readyDelivered) {
                val channels = channelsOf(networkCapabilities)
                WifiLog.emit(
                    WifiLog.upgrade(
                        "data_path", "gen" to gen, "channels" to channels,
                        "port" to (portOf(networkCapabilities) != 0)
                    )
                )
                return
            }
            capsSeen = networkCapabilities
            tryReady()
        }

        override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
            if (stale()) return
            callbackSeen = true
            props = linkProperties
            tryReady()
        }

        override fun onUnavailable() {
            if (stale()) return
            callbackSeen = true
            // Example: a request made at 10000 ms and failing at 13500 ms reports 3500, with the
            // fallback flag false.
            val elapsed = SystemClock.elapsedRealtime() - requestedAtMs
            post { events.onNetworkUnavailable(gen, elapsed, false) }
        }

        override fun onLost(network: Network) {
            if (stale()) return
            callbackSeen = true
            if (handedOff) lossListener?.invoke(AwareDownReason.UNAVAILABLE)
            else post { events.onNetworkLost(gen) }
        }
    }

    /**
     * Does nothing until attached. Exceptions thrown synchronously become "security", "config" or
     * "exception" failures; IllegalArgumentException is caught before RuntimeException because it
     * is a subclass. Asynchronous outcomes arrive on DiscoveryCallback via WifiRadio.handler.
     */
    override fun publish(serviceName: String, ttlSec: Int, icm: Boolean) {
        checkWifi()
        val session = session ?: return
        try {
            session.publish(
                AwareConfigs.publish(serviceName, ttlSec, icm), DiscoveryCallback(generation), WifiRadio.handler
            )
        } catch (e: SecurityException) {
            postFailure("security")
        } catch (e: IllegalArgumentException) {
            postFailure("config")
        } catch (e: RuntimeException) {
            postFailure("exception")
        }
    }

    /**
     * Same attachment requirement and exception mapping as publish, with a subscribe
     * configuration.
     */
    override fun subscribe(serviceName: String, ttlSec: Int, icm: Boolean) {
        checkWifi()
        val session = session ?: return
        try {
            session.subscribe(
                AwareConfigs.subscribe(serviceName, ttlSec, icm), DiscoveryCallback(generation), WifiRadio.handler
            )
        } catch (e: SecurityException) {
            postFailure("security")
        } catch (e: IllegalArgumentException) {
            postFailure("config")
        } catch (e: RuntimeException) {
            postFailure("exception")
        }
    }

    /**
     * Only null or the matching framework session type is accepted; a wrong type returns false
     * before any field changes.
     */
    override fun adoptSessions(publish: Any?, subscribe: Any?): Boolean {
        checkWifi()
        if (closed) return false
        if (publish != null && publish !is PublishDiscoverySession) return false
        if (subscribe != null && subscribe !is SubscribeDiscoverySession) return false
        publishSession = publish as PublishDiscoverySession?
        subscribeSession = subscribe as SubscribeDiscoverySession?
        ownsSessions = false
        return true
    }

    /**
     * The handle must be a PeerHandle, otherwise the cast throws.
     */
    override fun peerFor(handle: Any): AwarePeer {
        checkWifi()
        return peers.getOrPut(handle as PeerHandle) { AwarePeer(nextOrdinal++, handle) }
    }

    /**
     * Returning true means queued, not delivered. Sending is refused when sessions were adopted,
     * the link is closed, the payload exceeds the capability limit (with defaults, 256 bytes is
     * refused), or four messages are already waiting.
     */
    override fun sendMessage(peer: AwarePeer, bytes: ByteArray): Boolean {
        checkWifi()
        if (!ownsSessions || closed) return false
        if (bytes.size > summary.maxServiceSpecificInfoLength) return false
        if (queued.size >= 4) return false
        queued.addLast(QueuedMessage(peer, bytes))
        pump()
        return true
    }

    // Keeps at most two messages in flight, each guarded by a watchdog timer.
    private fun pump() {
        while (inFlight < 2 && queued.isNotEmpty()) {
            // The publish session is preferred; with neither session the queue stays as it is
            // until a later pump.
            val sender = publishSession ?: subscribeSession ?: return
            val message = queued.first()
            // Ids rise by one per attempted send, and completions and watchdogs are matched by id.
            val id = ++messageId
            try {
                sender.sendMessage(message.peer.handle as PeerHandle, id, message.bytes)
            } catch (e: RuntimeException) {
                // On a synchronous failure the message stays at the queue head and pumping stops.
                postFailure("exception")
                return
            }
            queued.removeFirst()
            inFlight++
            val tag = Any()
            watchdogTags[id] = tag
            // Each sent message gets its own 12-second watchdog.
            WifiRadio.scheduler.postDelayed(tag, 12_000) { onMessageWatchdog(id) }
        }
    }

    private fun completeSend(id: Int, ok: Boolean) {
        val tag = watchdogTags.remove(id)
        tag?.let(WifiRadio.scheduler::cancel)
        // Only a message whose watchdog has not fired yet is counted down here, so a completion
        // and the watchdog never both count down the same message.
        if (tag != null && inFlight > 0) inFlight--
        WifiLog.emit(WifiLog.upgrade("message", "gen" to generation, "id" to id, "ok" to ok))
        pump()
    }

    private fun onMessageWatchdog(id: Int) {
        // Removing the tag first means a completion arriving later finds no tag and does not count
        // down again.
        watchdogTags.remove(id) ?: return
        if (closed || !ownsSessions) return
        if (inFlight > 0) inFlight--
        if (!messageStuckReported) {
            messageStuckReported = true
            postFailure("message_stuck")
        }
        pump()
    }

    /**
     * Needs a publish session and no outstanding request. The key is copied before the specifier
     * is built, so the caller may wipe its array; if building fails, false is returned and the
     * copy is kept until replaced or released.
     */
    override fun requestResponder(peer: AwarePeer, pmk: ByteArray, port: Int, timeoutMs: Int): Boolean {
        checkWifi()
        val session = publishSession ?: return false
        if (callback != null) return false
        val key = pmk.copyOf()
        pmkCopy?.fill(0)
        pmkCopy = key
        val specifier = try {
            AwareConfigs.responderSpecifier(
                session, peer.handle as PeerHandle, key, port, channelHint(), WifiDebugArms.requireChannel()
            )
        } catch (e: RuntimeException) {
            return false
        }
        return registerNetwork(AwareConfigs.request(specifier), timeoutMs)
    }

    /**
     * Same rules as requestResponder, but it uses the subscribe session and passes no port.
     */
    override fun requestInitiator(peer: AwarePeer, pmk: ByteArray, timeoutMs: Int): Boolean {
        checkWifi()
        val session = subscribeSession ?: return false
        if (callback != null) return false
        val key = pmk.copyOf()
        pmkCopy?.fill(0)
        pmkCopy = key
        val specifier = try {
            AwareConfigs.initiatorSpecifier(
                session, peer.handle as PeerHandle, key, channelHint(), WifiDebugArms.requireChannel()
            )
        } catch (e: RuntimeException) {
            return false
        }
        return registerNetwork(AwareConfigs.request(specifier), timeoutMs)
    }

    // Prefers the currently connected frequency when it is at least 4900 MHz, otherwise 5745 MHz.
    private fun channelHint(): Int? {
        // Null when the device cannot set a channel. Example: connected at 5180 gives 5180, while
        // 2437 or no connection gives 5745.
        if (!summary.setChannelOnDataPathSupported) return null
        val connected = WifiRadio.context()?.let { WifiCoexistence.connectedFrequencyMhz(it) }
        return if (connected != null && connected >= 4900) connected else 5745
    }

    private fun registerNetwork(request: NetworkRequest, timeoutMs: Int): Boolean {
        // Timing state is reset before registration, so the callbacks and fallback timer measure
        // from this request.
        if (callback != null) return false
        val cb = NetCallback(generation)
        requestedAtMs = SystemClock.elapsedRealtime()
        requestTimeoutMs = timeoutMs
        callbackSeen = false
        val manager = WifiRadio.connectivityManager() ?: return false
        try {
            // The framework timeout leads to onUnavailable; callback is stored only after this
            // call returns.
            manager.requestNetwork(request, cb, WifiRadio.handler, timeoutMs)
            callback = cb
            registeredNetworkCallbacks = 1
        } catch (e: SecurityException) {
            return false
        } catch (e: RuntimeException) {
            // When the error lowers the learned data-path cap and more than one path is reserved,
            // the ledger gets the reserved count minus one, e.g. 3 reserved passes 2.
            if (WifiRadioLimits.lowersLearnedNdpCap(e)) {
                val reserved = WifiRadio.ledger.ndpReserved
                if (reserved > 1) WifiRadio.ledger.noteNdpRefusedWhileActive(reserved - 1)
            }
            return false
        }
        // Fires 2 s after the framework timeout (10000 ms gives 12000 ms) and reports a timeout
        // with the flag true only when no network callback arrived at all.
        WifiRadio.scheduler.postDelayed(timerTag, timeoutMs + 2_000L) {
            if (closed || callbackSeen) return@postDelayed
            val elapsed = SystemClock.elapsedRealtime() - requestedAtMs
            post {
                events.onNetworkUnavailable(
                    generation, elapsed, true
                )
            }
        }
        return true
    }

    override fun listen(info: AwareDataPathInfo, port: Int, maxAccepts: Int, windowMs: Int) {
        checkWifi()
        // The server binds to the scoped local address and runs on a daemon thread, and the
        // finally block closes it on every exit.
        Thread({
            val server = try {
                AwareSockets.track(
                    generation, AwareSockets.openServer(info.localAddress, port)
                ) as ServerSocket
            } catch (e: IOException) {
                post { events.onServerFailed(generation, "bind") }
                return@Thread
            }
            post { events.onServerListening(generation) }
            val deadline = SystemClock.elapsedRealtime() + windowMs
            var accepted = 0
            try {
                // Ends on close, after maxAccepts sockets, when windowMs has elapsed, or on a
                // socket error.
                while (!closed && accepted < maxAccepts && SystemClock.elapsedRealtime() < deadline) {
                    // A 500 ms accept timeout lets the loop recheck closed and the deadline at
                    // least twice a second.
                    server.soTimeout = 500
                    val socket = try {
                        server.accept()
                    } catch (e: SocketTimeoutException) {
                        continue
                    } catch (e: SocketException) {
                        break
                    } catch (e: IOException) {
                        break
                    }
                    // A connection from any address or interface other than the expected peer is
                    // closed, reported and not counted toward maxAccepts.
                    if (!AwareSockets.isExpectedPeer(
                            socket.inetAddress,
                            info.peerAddress,
                            info.interfaceIndex
                        )
                    ) {
                        AwareSockets.close(socket)
                        post { events.onSocketRejected(generation, "peer_address") }
                        continue
                    }
                    AwareSockets.track(generation, socket)
                    // Checked after tracking, so a close that ran before tracking still stops the
                    // loop.
                    if (closed || socket.isClosed) break
                    try {
                        AwareSockets.applyOptions(socket)
                    } catch (e: IOException) {
                        AwareSockets.close(socket)
                        break
                    }
                    accepted++
                    post {
                        events.onSocketAccepted(
                            generation, socket, accepted, System.nanoTime()
                        )
                    }
                }
            } finally {
                AwareSockets.close(server)
            }
        }, "wifi-accept-$generation").apply { isDaemon = true }.start()
    }

    /**
     * Retries every 250 ms until connected or the window ends. allRefused stays true only if every
     * failure was a ConnectException, and it is reported with the failure.
     */
    override fun connect(info: AwareDataPathInfo, connectTimeoutMs: Int, windowMs: Int) {
        checkWifi()
        if (info.port == 0) {
            post { events.onConnectFailed(generation, "no_port", false) }
            return
        }
        // Sockets come from this network's socket factory, so a network from onAvailable is
        // required.
        val net = network ?: run {
            post { events.onConnectFailed(generation, "window", false) }
            return
        }
        Thread({
            val deadline = SystemClock.elapsedRealtime() + windowMs
            var allRefused = true
            while (!closed && SystemClock.elapsedRealtime() < deadline) {
                val socket = try {
                    net.socketFactory.createSocket()
                } catch (e: IOException) {
                    allRefused = false
                    sleepQuietly()
                    continue
                }
                AwareSockets.track(generation, socket)
                // A close during the attempt ends the thread without reporting a failure.
                if (closed || socket.isClosed) return@Thread
                try {
                    AwareSockets.applyOptions(socket)
                    socket.connect(
                        InetSocketAddress(
                            info.peerAddress,
                            info.port
                        ), connectTimeoutMs
                    )
                    post { events.onConnected(generation, socket, System.nanoTime()) }
                    return@Thread
                } catch (e: ConnectException) {
                    AwareSockets.close(socket)
                    sleepQuietly()
                } catch (e: IOException) {
                    allRefused = false
                    AwareSockets.close(socket)
                    sleepQuietly()
                }
            }
            post { events.onConnectFailed(generation, "window", allRefused) }
        }, "wifi-connect-$generation").apply { isDaemon = true }.start()
    }

    /**
     * Restores the interrupt flag instead of swallowing it.
     */
    private fun sleepQuietly() {
        try {
            Thread.sleep(250)
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
        }
    }

    /**
     * Only the first call proceeds. The generation's sockets are closed right away from the
     * calling thread; the rest runs on the wifi thread, inline when already there.
     */
    override fun close(reason: String) {
        if (!closing.compareAndSet(false, true)) return
        closed = true
        AwareSockets.closeGeneration(generation)
        if (WifiRadio.scheduler.isWifiThread()) {
            releaseOnWifi(reason)
        } else {
            WifiRadio.handler.post { releaseOnWifi(reason) }
        }
    }

    /**
     * Tears down sockets, timers, the network callback and the key, closes sessions only when
     * owned, then releases the hold, clears the queue and tells WifiRadio the link closed.
     */
    private fun releaseOnWifi(reason: String) {
        AwareSockets.closeOwned(generation)
        WifiRadio.scheduler.cancel(timerTag)
        for (tag in watchdogTags.values) WifiRadio.scheduler.cancel(tag)
        watchdogTags.clear()
        callback?.let { cb -> runCatching { WifiRadio.connectivityManager()?.unregisterNetworkCallback(cb) } }
        callback = null
        registeredNetworkCallbacks = 0
        pmkCopy?.fill(0)
        pmkCopy = null
        if (ownsSessions) {
            runCatching { publishSession?.close() }
            runCatching { subscribeSession?.close() }
        }
        publishSession = null
        subscribeSession = null
        hold?.let { WifiRadio.releaseAware(it) }
        hold = null
        queued.clear()
        WifiRadio.linkClosed(this)
        WifiLog.emit(WifiLog.upgrade("release", "scope" to "link", "gen" to generation, "reason" to reason))
    }

    /**
     * Runs when Aware goes down, with the same teardown as releaseOnWifi up to the sessions; it
     * does not release the hold, clear the queue or call linkClosed.
     */
    private fun releaseTail() {
        closed = true
        AwareSockets.closeOwned(generation)
        WifiRadio.scheduler.cancel(timerTag)
        for (tag in watchdogTags.values) WifiRadio.scheduler.cancel(tag)
        watchdogTags.clear()
        callback?.let { cb -> runCatching { WifiRadio.connectivityManager()?.unregisterNetworkCallback(cb) } }
        callback = null
        registeredNetworkCallbacks = 0
        pmkCopy?.fill(0)
        pmkCopy = null
        if (ownsSessions) {
            runCatching { publishSession?.close() }
            runCatching { subscribeSession?.close() }
        }
        publishSession = null
        subscribeSession = null
    }

    /**
     * 0 when the transport info is not Aware or carries no port.
     */
    private fun portOf(networkCapabilities: NetworkCapabilities): Int =
        (networkCapabilities.transportInfo as? WifiAwareNetworkInfo)?.port ?: 0

    /**
     * Null below API 33 or for non-Aware transport; otherwise a possibly empty list of
     * frequencies.
     */
    private fun channelsOf(networkCapabilities: NetworkCapabilities): List<Int>? {
        if (Build.VERSION.SDK_INT < 33) return null
        val info = networkCapabilities.transportInfo as? WifiAwareNetworkInfo ?: return null
        return Api33.channels(info)
    }

    private class QueuedMessage(val peer: AwarePeer, val bytes: ByteArray)

    /**
     * Keeps the defaults when the manager or characteristics are unavailable; below API 33 the
     * mode and channel flags are false and one data path is assumed.
     */
    private fun readSummary() {
        val manager = WifiRadio.awareManager() ?: return
        val chars = manager.characteristics ?: return
        summary = AwareCapsSummary(
            chars.maxServiceSpecificInfoLength,
            if (Build.VERSION.SDK_INT >= 33) Api33.icm(chars) else false,
            if (Build.VERSION.SDK_INT >= 33) Api33.hint(manager) else false,
            if (Build.VERSION.SDK_INT >= 33) Api33.ndpOf(chars) else 1
        )
    }

    // Delivers the data path once network, capabilities and link properties have all arrived.
    private fun tryReady() {
        // Any missing piece returns silently, and the next network callback retries.
        if (closed || readyDelivered) return
        if (network == null) return
        val caps = capsSeen ?: return
        val linkProps = props ?: return
        val info = caps.transportInfo as? WifiAwareNetworkInfo ?: return
        val peerRaw = info.peerIpv6Addr ?: return
        val ifName = linkProps.interfaceName ?: return
        // The interface's first IPv6 link-local address, scoped to that interface, becomes the
        // local address.
        val linkLocal = linkProps.linkAddresses.map { it.address }
            .filterIsInstance<Inet6Address>()
            .firstOrNull { it.isLinkLocalAddress } ?: return
        val networkInterface = NetworkInterface.getByName(ifName) ?: return
        val localScoped = runCatching { AwareSockets.scopedLocal(linkLocal, networkInterface) }
            .getOrNull() as? Inet6Address ?: return
        // A peer address that already has a scope is used as is; otherwise it is rescoped to the
        // same interface, since link-local addresses need a scope.
        val peer = if (peerRaw.scopeId != 0 && peerRaw.scopedInterface != null) peerRaw else {
            runCatching {
                Inet6Address.getByAddress(
                    null, peerRaw.address, networkInterface
                )
            }.getOrNull() as? Inet6Address
                ?: return
        }
        val channels = channelsOf(caps)
        // Set before posting, so later callbacks cannot deliver readiness twice.
        readyDelivered = true
        post {
            events.onDataPathReady(
                generation, AwareDataPathInfo(
                    ifName, networkInterface.index,
                    localScoped, peer,
                    info.port, channels
                )
            )
        }
    }

    /**
     * Every failure reported this way has its third argument set to true.
     */
    private fun postFailure(reason: String) {
        post { events.onSessionFailed(generation, reason, true) }
    }

    /**
     * Every event sent to events goes through the scheduler's post rather than a direct call.
     */
    private fun post(block: () -> Unit) {
        WifiRadio.scheduler.post(block)
    }

    private fun checkWifi() {
        // check throws IllegalStateException when called off the wifi thread.
        check(WifiRadio.scheduler.isWifiThread()) { "AwareDataPath off the wifi thread" }
    }

    /**
     * Holds calls to APIs added in API 33; each caller checks SDK_INT first.
     */
    private object Api33 {
        fun icm(chars: Characteristics) = chars.isInstantCommunicationModeSupported

        fun hint(manager: WifiAwareManager) = manager.isSetChannelOnDataPathSupported

        fun ndpOf(chars: Characteristics) = chars.numberOfSupportedDataPaths

        fun channels(info: WifiAwareNetworkInfo) =
            info.channelInfoList?.map { it.channelFrequencyMhz } ?: emptyList<Int>()
    }
}
