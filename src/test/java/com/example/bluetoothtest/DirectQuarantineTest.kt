/*
 * Tests Wi-Fi Direct group removal, quarantine and the startup sweep against a fake P2P stack and
 * a clock that only moves when a test advances it. ManualScheduler runs posted blocks at once and
 * runs delayed blocks only inside advance, so every removal round, reread and retry happens at a
 * time the test chooses. FakeP2p holds one group and counts removeGroup calls. Storage starts with
 * "DIRECT-ab-mesh" recorded, so each test begins with a recorded leftover group. The ledger and
 * the discovery pause gate read the same clock, so their timing matches the scheduler's.
 */
package com.example.bluetoothtest

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The Wi-Fi Direct removal, quarantine and startup-sweep rules over a scripted P2P port. */
class DirectQuarantineTest {
    /** A clock-driven [WifiScheduler]; [advance] runs what falls due. */
    private class ManualScheduler : WifiScheduler {
        /**
         * Milliseconds of simulated time. This is moved only by advance and by tests that set it
         * directly.
         */
        var now = 0L
        /**
         * Each entry holds the tag used by cancel, the absolute due time, and the block to run.
         */
        private val tasks = ArrayList<Triple<Any, Long, () -> Unit>>()
        override fun nowMs() = now
        /**
         * Runs inline, so work posted to the Wi-Fi thread finishes inside the call that posted it.
         */
        override fun post(block: () -> Unit) = block()
        override fun postDelayed(tag: Any, delayMs: Long, block: () -> Unit) {
            tasks += Triple(tag, now + delayMs, block)
        }
        override fun cancel(tag: Any) {
            tasks.removeAll { it.first == tag }
        }
        override fun isWifiThread() = true
        /**
         * Keeps taking the earliest task due by the target time, and sets now to its due time
         * before running it. A task it schedules can then run in the same advance. For example,
         * advance(5000) runs a task due at 2000, which posts one for 2000 ms later, and that one
         * runs at 4000. Tasks with equal due times run in the order they were added.
         */
        fun advance(ms: Long) {
            val until = now + ms
            while (true) {
                val next = tasks.filter { it.second <= until }.minByOrNull { it.second } ?: break
                tasks.remove(next)
                now = next.second
                next.third()
            }
            now = until
        }
    }

    /** A P2P stack holding at most one group; [removeWorks] decides whether removeGroup takes. */
    private class FakeP2p(var group: P2pGroup?) : P2pPort {
        /**
         * When false, removeGroup still reports Success but the group stays, as a removal that
         * never takes.
         */
        var removeWorks = true
        /**
         * When false, requestGroup returns null, while requestConnection still reports the group
         * as formed.
         */
        var readable = true
        var removals = 0
        override fun open(onChannelLost: () -> Unit) = true
        override fun closeChannel() = Unit
        override fun createGroup(ssid: String, psk: String, frequencyMhz: Int, done: (P2pResult) -> Unit) =
            done(P2pResult.Success)
        override fun connect(ssid: String, psk: String, frequencyMhz: Int, done: (P2pResult) -> Unit) =
            done(P2pResult.Success)
        override fun removeGroup(done: (P2pResult) -> Unit) {
            removals++
            if (removeWorks) group = null
            done(P2pResult.Success)
        }
        override fun requestGroup(done: (P2pGroup?) -> Unit) = done(group.takeIf { readable })
        override fun requestConnection(done: (P2pConnection?) -> Unit) =
            done(P2pConnection(group != null, group?.isOwner == true, null))
        override fun requestDeviceName(done: (String?) -> Unit) = done(null)
        override fun localAddresses(): List<DirectAddressRules.LocalAddress> = emptyList()
    }

    private class MemoryStorage(var text: String? = null) : DirectGroupRecord.Storage {
        override fun read(): String? = text
        override fun write(text: String) { this.text = text }
        override fun delete() { text = null }
    }

    private val clock = ManualScheduler()
    private val scheduler = DirectSchedulerAdapter(clock)
    private val ledger = WifiLedger { clock.now }
    private val storage = MemoryStorage("DIRECT-ab-mesh")
    private val record = DirectGroupRecord(storage)
    private val notices = ArrayList<Boolean>()

    private fun ours(name: String = "DIRECT-ab-mesh") = P2pGroup(name, true, "p2p-wlan0-0", 5180)

    /**
     * Advances 5 s so the removal's rereads finish. The result is null if the removal never
     * reported an outcome.
     */
    private fun removal(port: P2pPort, isOurs: (String) -> Boolean?, removeUnreadable: Boolean = false): DirectRemoval.Outcome? {
        var result: DirectRemoval.Outcome? = null
        DirectRemoval(port, scheduler, { true }).run(isOurs, removeUnreadable) { result = it }
        clock.advance(5_000)
        return result
    }

    /**
     * The port is given through a lambda. Notices record the quarantine's user-facing flag: true
     * when stuck, false when cleared.
     */
    private fun quarantine(port: FakeP2p) =
        DirectQuarantine({ port }, record, ledger, scheduler, { notices += it }, {})

    @Test
    fun removalTakesOnlyOurGroupAndConfirmsItGone() {
        val mine = FakeP2p(ours())
        // The name check accepts this group, so it is removed and the reread confirms the fake
        // holds nothing.
        assertTrue(removal(mine, { it == "DIRECT-ab-mesh" }) is DirectRemoval.Outcome.Removed)
        assertNull(mine.group)
        val foreign = FakeP2p(ours("DIRECT-zz-other"))
        // The group is not ours, so it is reported as Other and removeGroup is never called.
        assertTrue(removal(foreign, { false }) is DirectRemoval.Outcome.Other)
        assertEquals(0, foreign.removals)
        // A formed group whose details cannot be read is left alone unless the caller owns it.
        val unreadable = FakeP2p(ours()).apply { readable = false }
        assertEquals(DirectRemoval.Outcome.Unknown, removal(unreadable, { true }))
        assertEquals(0, unreadable.removals)
        assertTrue(removal(unreadable, { true }, removeUnreadable = true) is DirectRemoval.Outcome.Removed)
    }

    @Test
    fun removalThatNeverTakesIsReportedUnconfirmedAfterTheRereads() {
        val stuck = FakeP2p(ours()).apply { removeWorks = false }
        // Only one removeGroup call is made. The rereads that follow do not try the removal again.
        assertTrue(removal(stuck, { true }) is DirectRemoval.Outcome.Unconfirmed)
        assertEquals(1, stuck.removals)
    }

    @Test
    fun quarantineHoldsTheDiscoveryPauseUntilTheGroupIsConfirmedGone() {
        val port = FakeP2p(ours()).apply { removeWorks = false }
        val gate = DiscoveryPauseGate(clock) {}
        val q = quarantine(port)
        q.enter("DIRECT-ab-mesh", "direct")
        assertTrue(ledger.directQuarantined)
        val lease = gate.pause("direct")
        q.holdLease(lease)
        // After the first retry wait plus the reread time, removal still fails, so the quarantine
        // and the discovery pause held through its lease stay in place.
        clock.advance(DirectQuarantine.RETRY_MS + 3_000)
        assertTrue(q.active)
        assertTrue(gate.paused)
        port.removeWorks = true
        // The next round's removal takes, which ends the quarantine, clears the ledger flag and
        // releases the lease.
        clock.advance(DirectQuarantine.RETRY_MS)
        assertFalse(q.active)
        assertFalse(ledger.directQuarantined)
        assertFalse(gate.paused)
        // The removed name leaves the record; a confirmed quarantine tells the user it cleared.
        assertNull(storage.text)
        assertEquals(listOf(false), notices)
    }

    @Test
    fun quarantineReportsStuckAfterSixFailuresThenOnlyChecksSlowly() {
        val port = FakeP2p(ours()).apply { removeWorks = false }
        val q = quarantine(port)
        q.enter("DIRECT-ab-mesh", "direct")
        // Each failing round rereads the group for about 2 s before the next 10 s wait.
        clock.advance((DirectQuarantine.RETRY_MS + 2_000) * DirectQuarantine.MAX_RETRIES + 1_000)
        assertEquals(listOf(true), notices)
        // Removal count at the moment of the stuck notice. From here on, the test expects reads
        // only.
        val removalsWhenStuck = port.removals
        clock.advance(DirectQuarantine.SLOW_CHECK_MS * 2)
        // Stuck: the group is only read on the slow cadence, no more removals are tried.
        assertEquals(removalsWhenStuck, port.removals)
        assertTrue(q.active)
        // The group disappears without help from the app. The next slow check must notice this and
        // report the quarantine cleared.
        port.group = null
        clock.advance(DirectQuarantine.SLOW_CHECK_MS)
        assertFalse(q.active)
        assertEquals(listOf(true, false), notices)
    }

    @Test
    fun startupSweepRemovesARecordedLeftoverGroupAndReleasesTheClaim() {
        val port = FakeP2p(ours())
        var result: DirectGroup.SweepResult? = null
        // The record holds this group's name, so the sweep treats the group as its own leftover.
        DirectGroup.sweepOnStartup(port, record, ledger, quarantine(port), scheduler) { result = it }
        clock.advance(5_000)
        assertEquals(DirectGroup.SweepResult.REMOVED, result)
        assertNull(port.group)
        assertNull(storage.text)
        // Removing the group also clears the record and releases the Direct claim in the ledger.
        assertFalse(ledger.directGroupActive)
    }

    @Test
    fun startupSweepQuarantinesAGroupItCouldNotRemove() {
        val port = FakeP2p(ours()).apply { removeWorks = false }
        val q = quarantine(port)
        var result: DirectGroup.SweepResult? = null
        DirectGroup.sweepOnStartup(port, record, ledger, q, scheduler) { result = it }
        clock.advance(5_000)
        // A failed sweep passes the group to the quarantine instead of dropping it.
        assertEquals(DirectGroup.SweepResult.REMOVE_FAILED, result)
        assertTrue(q.active)
        // The quarantine keeps the sweep's Direct claim until the group is gone.
        assertTrue(ledger.directGroupActive)
    }

    @Test
    fun aCloseDuringTheSweepBeforeHostingStillQuarantinesTheLeftoverGroup() {
        val port = FakeP2p(ours()).apply { removeWorks = false }
        val q = quarantine(port)
        val events = object : DirectGroup.Events {
            override fun onHostReady(ready: DirectGroup.HostReady) = Unit
            override fun onJoined(joined: DirectGroup.Joined) = Unit
            override fun onFailed(failure: DirectFailure) = Unit
            override fun onLost() = Unit
        }
        // Events do nothing here. The test only looks at the quarantine and the ledger.
        val group = DirectGroup(port, record, ledger, scheduler, { clock.now }, events, q)
        group.host("DIRECT-cd-mesh", "passphrase", 5180)
        // The host starts by sweeping the recorded leftover; the user closes while it is removed.
        clock.advance(0)
        var closed = false
        group.close { closed = true }
        clock.advance(5_000)
        assertTrue(closed)
        // Closing mid-sweep still leaves the group it could not remove quarantined, with the
        // Direct claim kept.
        assertTrue(q.active)
        assertTrue(ledger.directGroupActive)
    }
}
