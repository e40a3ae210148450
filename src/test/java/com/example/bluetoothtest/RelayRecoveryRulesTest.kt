/*
 * Checks how RelayChildRecoveryPolicy sorts failed child dials into kinds and what dial verdict
 * follows each one. The policy is built from a tracker that marks a key after two failures within
 * 60 s for 30 s, and from two separate holdoffs.
 */
package com.example.bluetoothtest

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RelayRecoveryRulesTest {
    /**
     * Each call builds a new tracker and new holdoffs, so no state carries over between tests or
     * between the two policies in one test.
     */
    private fun policy(config: RelayRecoveryConfig = RelayRecoveryConfig.DEFAULTS) = RelayChildRecoveryPolicy(
        config,
        tracker = EstablishmentFailureTracker(threshold = 2, windowMs = 60_000L, markMs = 30_000L),
        stallHoldoff = RelayStallHoldoff(),
        refusalHoldoff = RelayStallHoldoff(),
    )

    /**
     * Fixes every other argument to an unauthenticated attempt on the 2M PHY that never reached a
     * connection and did not run out of budget, so only the message and the stall flag vary.
     */
    private fun RelayChildRecoveryPolicy.fail(key: String, nowMs: Long, message: String?, stalled: Boolean = false) =
        onAttemptFailed(key, nowMs, hopAuthenticated = false, message = message, stalled = stalled,
            budgetExhausted = false, attemptPhy = BlePhyPreference.TWO_M, reachedConnection = false)

    @Test
    fun repeatedEstablishmentRefusalsMarkTheChildAndDeferItsDial() {
        val recovery = policy()
        val first = recovery.fail("child", 0L, "GATT video connection failed (status 133)")
        assertEquals(RelayChildFailureKind.REFUSAL, first.kind)
        assertTrue(first.counted)
        assertFalse(first.marked)
        // The refusal holdoff already defers the next dial.
        assertEquals(RelayChildDialGate.Verdict.DEFER_HOLDOFF, recovery.dialDecision("child", 1_000L).verdict)
        // The bare "status 133" at 2,000 ms is also counted as a refusal, which makes two failures
        // within 60 s and so marks the key.
        val second = recovery.fail("child", 2_000L, "status 133")
        assertTrue(second.marked)
        assertEquals(RelayChildDialGate.Verdict.DEFER_MARKED, recovery.dialDecision("child", 3_000L).verdict)
        // An authenticated hop proves the radio and clears the mark; a handshake clears the holdoffs.
        recovery.onHopAuthenticated("child")
        recovery.onHandshakeComplete("child")
        assertEquals(RelayChildDialGate.Verdict.DIAL, recovery.dialDecision("child", 4_000L).verdict)
    }

    @Test
    fun unrelatedFailuresCountForNothingAndOffSwitchesStopCounting() {
        val recovery = policy()
        // A message without the refusal status is kind NONE: it is not counted and does not hold
        // off the next dial.
        val other = recovery.fail("child", 0L, "socket closed")
        assertEquals(RelayChildFailureKind.NONE, other.kind)
        assertFalse(other.counted)
        assertEquals(RelayChildDialGate.Verdict.DIAL, recovery.dialDecision("child", 1L).verdict)
        // A stall is its own kind and feeds the stall path.
        assertEquals(RelayChildFailureKind.STALL, recovery.fail("child", 10L, null, stalled = true).kind)

        // With all three switches off, three refusals in a row count for nothing and the key can
        // still be dialed.
        val off = policy(RelayRecoveryConfig.DEFAULTS.copy(establishFallback = false, stallHoldoff = false, refusalEscalation = false))
        repeat(3) { assertFalse(off.fail("child", it * 1_000L, "status 133").counted) }
        assertEquals(RelayChildDialGate.Verdict.DIAL, off.dialDecision("child", 5_000L).verdict)
    }
}
