/*
 * Checks four relay admission rules by passing explicit clock values into each policy, so no real
 * time passes and every step is repeatable. Each test builds one fresh policy, drives it through
 * calls with rising timestamps and asserts the result after each call, so the order of the calls
 * is part of what is tested.
 */
package com.example.bluetoothtest

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RelayAdmissionRulesTest {
    /**
     * One second in nanoseconds, so 10 * s is 10,000,000,000 ns; only the first three tests use
     * it.
     */
    private val s = 1_000_000_000L

    @Test
    fun preAuthAdmissionBoundsAttemptsButNeverRecovery() {
        val gate = PreAuthAdmissionGate { true }
        val viewers = (1..6).map { "v$it" }
        // With six fresh keys, no recovery candidate and fan-out 2, the test expects the first
        // four keys in list order to be chosen.
        val first = gate.select(viewers, { it }, { false }, fanOut = 2, nowNs = 0L)
        assertEquals(listOf("v1", "v2", "v3", "v4"), first.chosen)
        // Recording the four attempts at time 0 is what uses up the window; without these calls
        // the second select would still find room for v5.
        first.chosen.forEach { gate.noteAttempt(it, 0L) }
        // The window is spent: only a recovery candidate still goes through.
        val second = gate.select(listOf("v5", "r"), { it }, { it == "r" }, fanOut = 2, nowNs = 1 * s)
        assertEquals(listOf("r"), second.chosen)
        assertEquals(listOf("v5"), second.deferred)
        // Ten seconds on the window is free again, and a key that failed pre-auth goes last.
        gate.onPreAuthFailure("v5", 10 * s)
        val third = gate.select(listOf("v5", "v6"), { it }, { false }, fanOut = 2, nowNs = 10 * s)
        assertEquals(listOf("v6", "v5"), third.chosen)
    }

    @Test
    fun capacityRefusalSuppressesUntilASlotOpensOrTheParentIsStale() {
        val policy = SourceCapacityRejectionPolicy()
        policy.reject("v1", 0L, SourceCapacityRejectionPolicy.REASON_RELAY_FULL)
        assertEquals("relay full", policy.reasonFor("v1"))
        // At 1 s, with no free slot and a parent that is not stale, the refusal still holds; at 2
        // s a stale parent lifts it.
        assertTrue(policy.shouldSuppress("v1", 1 * s, capacityAvailable = false, previousParentStale = false))
        assertFalse(policy.shouldSuppress("v1", 2 * s, capacityAvailable = false, previousParentStale = true))
        // The stale parent ended the refusal for good.
        assertFalse(policy.shouldSuppress("v1", 3 * s, capacityAvailable = false, previousParentStale = false))
        // v2 is refused without a reason; by 30 s the suppression has lapsed even though there is
        // still no free slot.
        policy.reject("v2", 0L)
        assertFalse(policy.shouldSuppress("v2", 30 * s, capacityAvailable = false, previousParentStale = false))
    }

    @Test
    fun aStarvedFanOutChildIsWithdrawnOnlyBesideAHealthySibling() {
        val policy = FanOutStarvationPolicy(earlyRelease = { false })
        // The starved child sends 300 of 1,000 offered bytes per one-second window and has a 900
        // ms backlog; the healthy child sends all of its bytes.
        val starved = LinkRateSample(windowNs = s, offeredBytes = 1_000, sentBytes = 300, backlogAgeMs = 900, largeFrameGrace = false)
        val healthy = LinkRateSample(windowNs = s, offeredBytes = 1_000, sentBytes = 1_000, backlogAgeMs = 50, largeFrameGrace = false)
        var withdrawal: FanOutStarvationPolicy.Withdrawal? = null
        // Ten rounds one second apart, with the healthy child sampled first in each; the
        // withdrawal is expected only on the tenth starved sample (i = 9).
        for (i in 0 until 10) {
            val now = i * s
            assertNull(policy.onSample("healthy", healthy, now))
            withdrawal = policy.onSample("starved", starved, now + 1)
            if (i < 9) assertNull(withdrawal)
        }
        assertEquals("starved", withdrawal!!.child)
        // Both children's carried rates make up the aggregate the ceiling is learned from.
        assertEquals(8 + 2, withdrawal.carriedAggregateKbps)

        // Without a healthy sibling a lone starved child stays.
        val lone = FanOutStarvationPolicy(earlyRelease = { false })
        // Twelve samples, two more than the withdrawal needed above, and still no withdrawal
        // without a sibling.
        repeat(12) { assertNull(lone.onSample("only", starved, it * s)) }
    }

    @Test
    fun childDialsAreDeferredWhileMarkedOrHeldOff() {
        // One argument set per verdict; the first and third flags are the same in the DEFER_MARKED
        // and DEFER_HOLDOFF cases, and only the second flag and the number differ.
        assertEquals(RelayChildDialGate.Verdict.DEFER_MARKED, RelayChildDialGate.verdict(true, true, true, 5_000L))
        assertEquals(RelayChildDialGate.Verdict.DIAL, RelayChildDialGate.verdict(false, true, false, 5_000L))
        assertEquals(RelayChildDialGate.Verdict.DEFER_HOLDOFF, RelayChildDialGate.verdict(true, false, true, 1L))
        // Two failures within 60 s mark the key for 30 s: the second failure, at 1,000 ms, marks
        // it; the mark holds at 30,999 and ends at 31,000 = 1,000 + 30,000.
        val tracker = EstablishmentFailureTracker(threshold = 2, windowMs = 60_000L, markMs = 30_000L)
        assertFalse(tracker.onFailure("c", 0L))
        assertTrue(tracker.onFailure("c", 1_000L))
        assertTrue(tracker.isMarked("c", 30_999L))
        assertFalse(tracker.isMarked("c", 31_000L))
        // A stall at 0 still has time left at 1 s; onSuccess clears it to zero.
        val holdoff = RelayStallHoldoff()
        holdoff.onStall("c", 0L)
        assertTrue(holdoff.remainingMs("c", 1_000L) > 0)
        holdoff.onSuccess("c")
        assertEquals(0L, holdoff.remainingMs("c", 1_000L))
    }
}
