/*
 * Tests the capacity rules as pure calls with explicit clock values in milliseconds. A measured
 * ceiling cuts the proven rate and caps the budget until it ages out. A healthy rate above the
 * ceiling clears it. Ceiling reprobes open only after time has passed and are held back by
 * failures. The bits-per-pixel starvation levels come from `AutoQualityLadder`.
 */
package com.example.bluetoothtest

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LinkCapacityRulesTest {
    /**
     * One hour is 3 600 000 ms.
     */
    private val hour = 60L * 60_000L

    @Test
    fun aFreshCeilingCapsTheBudgetAndExpires() {
        // A ceiling of 1 000 lowers the proven rate from 1 500 to 900.
        val learned = LinkCapacityPolicy.withCeiling(LearnedLinkCapacity(provenKbps = 1_500), 1_000, nowMs = 0L)
        // Proven drops under the headroom, and the budget sits just under the ceiling.
        assertEquals(900, learned.provenKbps)
        // One hour after measurement, the budget is held at 900 even though 2 000 is passed in.
        assertEquals(900.0, LinkCapacityPolicy.budgetKbps(learned, 2_000.0, 300.0, hour), 0.01)
        // Six hours on the ceiling is gone and the prior or proven-plus-a-link applies.
        assertNull(LinkCapacityPolicy.freshCeiling(learned, 6 * hour))
        // At six hours, the result is the 2 000 passed in, which is above 900 + 300.
        assertEquals(2_000.0, LinkCapacityPolicy.budgetKbps(learned, 2_000.0, 300.0, 6 * hour), 0.01)
        // A healthy rate above the ceiling disproves it.
        assertNull(LinkCapacityPolicy.withHealthy(learned, 1_100, hour).ceilingKbps)
        assertEquals(1_000, LinkCapacityPolicy.withHealthy(learned, 950, hour).ceilingKbps)
    }

    @Test
    fun ceilingReprobesBackOffWithFailures() {
        val learned = LearnedLinkCapacity(provenKbps = 500, ceilingKbps = 800, ceilingMeasuredAtMs = 0L)
        // With no failures, the probe is closed 60 s after measurement and open at 120 s. Two
        // failures keep it closed at 120 s.
        assertFalse(LinkCapacityPolicy.ceilingProbeOpen(learned, 0, 60_000L))
        assertTrue(LinkCapacityPolicy.ceilingProbeOpen(learned, 0, 120_000L))
        assertFalse(LinkCapacityPolicy.ceilingProbeOpen(learned, 2, 120_000L))
        // An open probe offers one extra link.
        assertEquals(
            LinkCapacityPolicy.budgetKbps(learned, 0.0, 200.0, 120_000L) + 200.0,
            LinkCapacityPolicy.probingBudgetKbps(learned, 0.0, 200.0, 120_000L, true),
            0.01,
        )
        // A still-fresh ceiling measured again counts as a failed probe.
        assertEquals(3, LinkCapacityPolicy.nextProbeFailures(true, true, learned, 2))
        assertEquals(0, LinkCapacityPolicy.nextProbeFailures(false, true, learned, 2))
    }

    @Test
    fun fanOutProvenLinksScaleOnlyTheFanOutKind() {
        // Only a fan-out kind with the flag set is scaled, by 1.2.
        assertEquals(1.2, LinkCapacityPolicy.fanOutProvenScale(LinkLoadKind.FAN_OUT, true), 0.0)
        assertEquals(1.0, LinkCapacityPolicy.fanOutProvenScale(LinkLoadKind.RELAY, true), 0.0)
        assertEquals(1.0, LinkCapacityPolicy.fanOutProvenScale(LinkLoadKind.FAN_OUT, false), 0.0)
    }

    @Test
    fun starvationLevelsFollowBitsPerPixel() {
        // 640×480 at 30 fps with 700 kbps counts as enough. The minimum it reports sets the scale
        // for the warning and starved cases below.
        val ok = AutoQualityLadder.starvation(codec = 1, width = 640, height = 480, fps = 30, videoKbps = 700)
        assertEquals(StarvationLevel.OK, ok.level)
        assertNull(AutoQualityLadder.starvationWarning(ok, 640, 480, 30))
        val minimum = ok.minimumKbps
        // Three quarters of the minimum gives a warning level, and a quarter gives starved, whose
        // warning text quotes the minimum in kbps.
        assertEquals(StarvationLevel.WARN, AutoQualityLadder.starvation(1, 640, 480, 30, minimum * 3 / 4).level)
        val starved = AutoQualityLadder.starvation(1, 640, 480, 30, minimum / 4)
        assertEquals(StarvationLevel.STARVED, starved.level)
        assertTrue(AutoQualityLadder.starvationWarning(starved, 640, 480, 30)!!.contains("$minimum kbps"))
    }
}
