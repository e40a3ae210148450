/*
 * Runs full Wi-Fi attempts in one JVM through three fakes. Loop stands in for the Wi-Fi thread,
 * with a queue of posted work and a virtual clock for timers. Side is both the environment and the
 * hop ports of one attempt, and AirLink fakes its Wi-Fi Aware link. Records and messages from one
 * side reach the peer through the loop. Aware sessions pair once both links have started, and the
 * data path is a loopback server that one side accepts on while the other connects. Both Sides
 * must be registered in sides before starting, because delivery looks up the peer there.
 */
package com.example.bluetoothtest

import java.net.Inet6Address
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.SecureRandom
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Two Wi-Fi attempts, host and guest, driven through their own ports: a Wi-Fi Aware air that
 * carries discovery messages between them and loopback sockets for the data path. The bind is the
 * real BWU1 binding, so success means both sides hold a working carrier.
 */
@RunWith(RobolectricTestRunner::class)
class WifiAttemptTest {
    /** The test thread is the Wi-Fi thread; other threads post to it. Timers run on a virtual clock. */
    private class Loop : WifiScheduler {
        /**
         * Captured at construction, so the thread that builds the test instance is the one
         * isWifiThread accepts.
         */
        private val owner = Thread.currentThread()
        /**
         * Filled from any thread, including the socket threads; it is drained only by runUntil.
         */
        private val queue = LinkedBlockingQueue<() -> Unit>()
        /**
         * Each entry is tag, due time on the virtual clock and block, guarded by its own lock
         * because attempts may post from other threads.
         */
        private val timers = ArrayList<Triple<Any, Long, () -> Unit>>()
        var now = 0L
        override fun nowMs() = now
        override fun post(block: () -> Unit) { queue.add(block) }
        override fun postDelayed(tag: Any, delayMs: Long, block: () -> Unit) {
            // The due time is relative to the virtual clock, so timers fire only inside advance,
            // never by waiting in real time.
            synchronized(timers) { timers += Triple(tag, now + delayMs, block) }
        }
        /**
         * Removes every timer carrying this tag.
         */
        override fun cancel(tag: Any) { synchronized(timers) { timers.removeAll { it.first == tag } } }
        override fun isWifiThread() = Thread.currentThread() === owner

        /** Runs posted work for up to [realMs] of real time or until [done]. */
        fun runUntil(realMs: Long, done: () -> Boolean) {
            val end = System.currentTimeMillis() + realMs
            // Each poll waits at most 20 ms, so done and the deadline are rechecked at least that
            // often.
            while (!done() && System.currentTimeMillis() < end) queue.poll(20, TimeUnit.MILLISECONDS)?.invoke()
        }

        /** Moves the virtual clock on by [ms], running the timers that fall due. */
        fun advance(ms: Long) {
            // Timers run one at a time in due order, and each sets the clock to its own due time
            // before running. A timer added by a running one is picked up on a later pass if it
            // falls due by until.
            val until = now + ms
            while (true) {
                val next = synchronized(timers) {
                    timers.filter { it.second <= until }.minByOrNull { it.second }?.also { timers.remove(it) }
                } ?: break
                now = next.second
                next.third()
                runUntil(0) { queue.isEmpty() }
            }
            // The clock ends at the requested time even when no timer fell due.
            now = until
        }
    }

    private val loop = Loop()
    /**
     * The uw and ticket are the same for both sides; an incoming Pick is matched against ticket.
     */
    private val uw = ByteArray(32) { it.toByte() }
    private val ticket = ByteArray(8) { (it + 1).toByte() }
    /**
     * Reported as both addresses of the fake data path, while the sockets themselves use the
     * default loopback address.
     */
    private val loopback = InetAddress.getByName("::1") as Inet6Address
    /**
     * The system picks the port; both sides' data paths point at this one server.
     */
    private val server = ServerSocket(0, 4, InetAddress.getLoopbackAddress())
    /**
     * Each fake finds its peer here by the opposite role.
     */
    private val sides = HashMap<AttemptRole, Side>()

    @After
    fun closeServer() = server.close()

    /** One side's attempt with its link on the shared air and its hop ports. */
    private inner class Side(val role: AttemptRole) : WifiHopPorts, WifiEnv {
        var attempt: WifiAttempt? = null
        // The outcome and handed carrier are set by the attempt's onEnded callback.
        var outcome: Outcome? = null
        var handed: HandedCarrier? = null
        var carrier: WifiSocketCarrier? = null
        // Every record this side sent, so tests can inspect the declines it produced.
        val records = ArrayList<Bwf>()
        var link: AirLink? = null

        // --- WifiEnv
        override fun facts() = WifiFacts(
            35, true, true, true, false, false, false, true, null, true, true, true,
            WifiSwitches(true, false, false), 100, false, false, 0, false, false, 0L, loop.now, false, false, 1,
        )
        override fun binder(): WifiBinder = RealBinder
        // The ledger reads the virtual clock, so anything it times follows advance, not real time.
        override val ledger = WifiLedger { loop.now }
        override fun newLink(generation: Long, events: AwareLinkEvents) =
            AirLink(role, generation, events).also { link = it }
        override fun log(body: String) = Unit
        override fun screenOn() = true
        override val scheduler: WifiScheduler get() = loop
        override fun random() = SecureRandom()

        // --- WifiHopPorts: the Bluetooth hop carries the BWF1 records to the other side.
        override fun sendRecord(record: Bwf): Boolean {
            records += record
            // getValue throws if the opposite role was never registered.
            val other = sides.getValue(if (role == AttemptRole.HOST) AttemptRole.GUEST else AttemptRole.HOST)
            // Delivered later on the loop, as a Bluetooth hop would, never inside the sender's own
            // call.
            loop.post {
                // Only Pick, Armed and Decline reach the peer, and every other record is only kept
                // locally. The ticket comparison turns a received ticket into the match flag
                // onPick takes.
                when (record) {
                    is Bwf.Pick -> other.attempt?.onPick(record.ticket.contentEquals(ticket), record.challenge)
                    is Bwf.Armed -> other.attempt?.onArmed(true)
                    is Bwf.Decline -> other.attempt?.onDecline(true, record.reason)
                    else -> Unit
                }
            }
            return true
        }
        override fun localReady() = Bwf.Ready(4_000, 4_000, 4_000)
        override fun bluetoothBudgetKbps(): Int? = null
        override fun revealsDone() = true
        override fun callActive() = true
        override val tickets = CarrierTickets()
        override fun uwCopy() = uw.copyOf()
        // The guest is the link initiator, the host is not.
        override fun isLinkInitiator() = role == AttemptRole.GUEST
        override fun offerCarrier(carrier: WifiSocketCarrier): Int {
            // Keeps the carrier for the test's read and write and reports it as carrier 1.
            this.carrier = carrier
            return 1
        }
        // The test uses only this session's reader and writer; the node id and capabilities are
        // placeholders.
        override fun carrierLink(reader: SecureRecordReader, writer: SecureRecordWriter) = SecureBluetoothSession(
            NodeId.fromBytes(ByteArray(NodeId.BYTE_COUNT)), NodeCapabilities(0, 0, 0, 0, 0), reader, writer,
        )
        override fun carrierDied(id: Int, reason: String) = Unit
        override fun fallbackCount() = 0
        // True once offerCarrier has stored a carrier.
        override fun hasWifiCarrier() = carrier != null
        override fun carrierSample(id: Int): CarrierSample? = null
        override fun protocolViolation(carrierId: Int, reason: String) = Unit
        override fun qualityFallback() = Unit
        override fun carrierSwitchOff() = Unit
        override fun optedIn() = true
        override fun renewalRunning() = false

        // The decision defaults to what WifiEligibility makes of these facts.
        fun start(decision: WifiEligibility.Decision = WifiEligibility.decide(facts())) {
            // Both sides use generation 11 and their own copies of the shared ticket and uw; the
            // callback keeps the outcome and handed carrier for assertions.
            attempt = WifiAttempt(
                role, 11L, ticket.copyOf(), uw.copyOf(), decision, this, this, false,
                "wifi-11-$role", onEnded = { o, _, h -> outcome = o; handed = h },
            ).also { it.start() }
        }
    }

    /** The Wi-Fi Aware side of one attempt: sessions, messages and a loopback data path. */
    private inner class AirLink(
        val role: AttemptRole,
        override val generation: Long,
        val events: AwareLinkEvents,
    ) : AwareLink {
        /**
         * Set once this link publishes or subscribes; pairing checks it on both links.
         */
        var started = false
        /**
         * Set on the first data-path request; the data path becomes ready once both links have
         * requested.
         */
        var requested = false
        /**
         * The reason given to close, or null while the link is open.
         */
        var closed: String? = null
        override val caps = AwareCapsSummary(255, false, false, 1)
        override val registeredNetworkCallbacks = 0
        /**
         * Looked up on each use, because the peer's link exists only after its attempt calls
         * newLink; until then it is null.
         */
        private val other get() = sides.getValue(if (role == AttemptRole.HOST) AttemptRole.GUEST else AttemptRole.HOST).link

        override fun acquire() = loop.post { events.onAttached(generation) }
        override fun publish(serviceName: String, ttlSec: Int, icm: Boolean) = session()
        override fun subscribe(serviceName: String, ttlSec: Int, icm: Boolean) = session()
        /**
         * Both publish and subscribe land here. Discovery fires from whichever link starts second,
         * and only the guest's events receive onPeerDiscovered.
         */
        private fun session() {
            started = true
            loop.post { events.onSessionStarted(generation) }
            val host = sides[AttemptRole.HOST]?.link
            val guest = sides[AttemptRole.GUEST]?.link
            if (host?.started == true && guest?.started == true) {
                loop.post { guest.events.onPeerDiscovered(guest.generation, AwarePeer(1, "host")) }
            }
        }
        override fun sendMessage(peer: AwarePeer, bytes: ByteArray): Boolean {
            // Fails while the peer has no link, and the bytes are copied so the sender's later
            // changes cannot reach the peer.
            val to = other ?: return false
            loop.post { to.events.onMessage(to.generation, AwarePeer(1, role), bytes.copyOf()) }
            return true
        }
        override fun requestResponder(peer: AwarePeer, pmk: ByteArray, port: Int, timeoutMs: Int) = request()
        override fun requestInitiator(peer: AwarePeer, pmk: ByteArray, timeoutMs: Int) = request()
        private fun request(): Boolean {
            requested = true
            val to = other
            // On the second request both links get the same data-path info, pointing at the shared
            // server's port and listing channel 5745.
            if (to?.requested == true) {
                for (side in listOf(this, to)) loop.post {
                    side.events.onDataPathReady(
                        side.generation,
                        AwareDataPathInfo("aware_data0", 1, loopback, loopback, server.localPort, listOf(5745)),
                    )
                }
            }
            return true
        }
        override fun listen(info: AwareDataPathInfo, port: Int, maxAccepts: Int, windowMs: Int) {
            // accept blocks, so it runs on a daemon thread and posts the socket back to the loop.
            thread(isDaemon = true) {
                val s = server.accept()
                loop.post { events.onSocketAccepted(generation, s, 1, System.nanoTime()) }
            }
        }
        override fun connect(info: AwareDataPathInfo, connectTimeoutMs: Int, windowMs: Int) {
            thread(isDaemon = true) {
                // The port comes from the data-path info, which is the shared server's.
                val s = Socket(InetAddress.getLoopbackAddress(), info.port)
                loop.post { events.onConnected(generation, s, System.nanoTime()) }
            }
        }
        /**
         * Hand-off always succeeds, and the loss listener is never called.
         */
        override fun handOff(lossListener: (AwareDownReason) -> Unit) = true
        /**
         * Only records the reason, so tests can check whether and why the link was closed.
         */
        override fun close(reason: String) { closed = reason }
    }

    @Test
    fun hostAndGuestAttemptsEndWithABoundWifiCarrierEach() {
        // Both sides are registered before either starts, since records and pairing look up the
        // peer in sides.
        val host = Side(AttemptRole.HOST).also { sides[AttemptRole.HOST] = it }
        val guest = Side(AttemptRole.GUEST).also { sides[AttemptRole.GUEST] = it }
        host.start()
        guest.start()
        // Waits up to 15 s of real time without advancing the virtual clock; the socket threads
        // need real time to finish.
        loop.runUntil(15_000) { host.outcome != null && guest.outcome != null }
        assertEquals(OutcomeKind.SUCCESS, host.outcome?.kind)
        assertEquals(OutcomeKind.SUCCESS, guest.outcome?.kind)
        assertTrue(host.handed!!.bandVerified)
        // 5745 is the only channel the fake data path listed.
        assertEquals(5745, guest.handed!!.channelMhz)
        // The carriers are the two ends of one bound connection.
        val payload = byteArrayOf(1, 2, 3)
        // A record written on the guest's carrier is read on the host's, which shows the two
        // carriers are the ends of one connection.
        guest.carrier!!.link.writer.write(SecureRecordType.ROUTE_CONTROL, payload)
        guest.carrier!!.link.writer.flush()
        assertArrayEquals(payload, host.carrier!!.link.reader.read().payload)
        // After a successful hand-off the host's Aware link is still open.
        assertNull(host.link!!.closed)
        host.carrier!!.close()
        guest.carrier!!.close()
    }

    @Test
    fun guestWithoutAHostFailsAtThePickDeadlineAndClosesItsLink() {
        val guest = Side(AttemptRole.GUEST).also { sides[AttemptRole.GUEST] = it }
        // The host Side is registered but never started, so it has no attempt or link. Records
        // sent to it are dropped, and Aware messages to it fail.
        sides[AttemptRole.HOST] = Side(AttemptRole.HOST)
        guest.start()
        // Half a second of real time lets the guest run its start-up work; nothing comes back from
        // the host.
        loop.runUntil(500) { false }
        // Eight virtual seconds carry the clock past the pick deadline, so its timer fires and
        // ends the attempt.
        loop.advance(8_000)
        val outcome = guest.outcome!!
        assertEquals(OutcomeKind.FAILED_PEER, outcome.kind)
        assertEquals("pick_timeout", outcome.reason)
        // The link is closed with the same reason as the outcome.
        assertEquals("pick_timeout", guest.link!!.closed)
        assertNull(guest.handed)
        // The peer hears the decline over the Bluetooth hop.
        assertEquals(6, guest.records.filterIsInstance<Bwf.Decline>().single().reason)
    }
}
