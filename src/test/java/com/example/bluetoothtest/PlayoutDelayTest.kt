package com.example.bluetoothtest

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PlayoutDelayTest {
    private val ms = 1_000_000L

    @Test
    fun lateArrivalsGrowTheAutoHoldUpToItsCeilingOnly() {
        val clock = PlaybackDelayProfile.AUTO.newPlayoutClock()
        var now = 1_000 * ms
        clock.timing(0L, now)
        assertEquals(PlaybackDelayProfile.AUTO.delayMs, clock.currentDelayMs)
        // A frame 33 ms of media later arrives 400 ms after its render time: the hold grows.
        now += (PlaybackDelayProfile.AUTO.delayMs + 433) * ms
        val late = clock.timing(33_000L, now)
        assertTrue(clock.currentDelayMs > PlaybackDelayProfile.AUTO.delayMs)
        assertEquals(0L, late.latenessMs)
        // A multi-second stall cannot push the hold past the profile's ceiling.
        now += 3_000 * ms
        clock.timing(66_000L, now)
        assertEquals(PlaybackDelayProfile.AUTO.adaptiveMaxDelayMs, clock.currentDelayMs)
        assertTrue(clock.isSaturated(now))
    }

    @Test
    fun fixedProfilesAndOverridesKeepTheirHold() {
        val balanced = PlaybackDelayProfile.BALANCED.newPlayoutClock()
        balanced.timing(0L, 0L)
        balanced.timing(33_000L, 2_000 * ms)
        assertEquals(PlaybackDelayProfile.BALANCED.delayMs, balanced.currentDelayMs)
        assertFalse(PlaybackDelayProfile.BALANCED.adaptive)

        val manual = newViewerLinkPlayoutClock(PlaybackDelayProfile.AUTO, 900L, relaying = false, relayJoinReserveMs = 0L)
        assertEquals(900L, manual.currentDelayMs)
        // A relaying viewer starts with its join reserve already held.
        val relaying = newViewerLinkPlayoutClock(PlaybackDelayProfile.AUTO, 0L, relaying = true, relayJoinReserveMs = 200L)
        assertEquals(PlaybackDelayProfile.AUTO.delayMs + 200L, relaying.currentDelayMs)
    }

    @Test
    fun callProfilesFollowTheLinkAndStayWithinTheCallBudget() {
        assertEquals(PlaybackDelayProfile.CALL_STABLE, PlaybackDelayProfile.AUTO.forCall(constrained = true))
        assertEquals(PlaybackDelayProfile.CALL_BALANCED, PlaybackDelayProfile.AUTO.forCall(constrained = false))
        assertEquals(PlaybackDelayProfile.CALL_VOICE, PlaybackDelayProfile.CALL_VOICE.forCall(constrained = false))
        PlaybackDelayProfile.entries.filter { it.stabilityLabel == "Call" }.forEach {
            // Within the call mouth-to-ear budget.
            assertTrue(it.adaptiveMaxDelayMs <= 400L)
        }
        // The queue holds at least the ceiling's worth of frames.
        val fps = 30
        PlaybackDelayProfile.entries.forEach {
            assertTrue(it.videoQueueCapacity(fps) >= fps * it.adaptiveMaxDelayMs / 1000)
        }
    }

    @Test
    fun jitterTargetRaisesTheHoldToTheMeasuredSpread() {
        val target = PlayoutJitterTarget(budgetMs = 1_000L)
        val clock = MediaPlayoutClock(delayMs = 100L, adaptiveMaxDelayMs = 800L, timeTarget = target)
        var now = 0L
        // Frames every 33 ms; every fourth one 300 ms late on the link.
        for (i in 0 until 40) {
            val pts = i * 33_000L
            val jitter = if (i % 4 == 3) 300 * ms else 0L
            now = i * 33 * ms + jitter
            clock.timing(pts, now)
        }
        // The floor covers the 300 ms spread plus the margin, within the budget.
        assertTrue(clock.currentDelayMs >= 300L + PlayoutJitterTarget.MARGIN_MS)
        assertTrue(clock.currentDelayMs <= 800L)
        // A timeline reset forgets the old transits.
        target.reset()
        assertEquals(null, target.neededDelayMs(now))
    }
}
