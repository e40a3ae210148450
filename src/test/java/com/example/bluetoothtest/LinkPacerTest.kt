package com.example.bluetoothtest

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LinkPacerTest {
    private var nowNs = 0L
    private fun pacer(kbps: Int) = LinkPacer(kbps, burstMs = 0L) { nowNs }

    @Test
    fun sendsWaitForCreditAtTheSeedRate() {
        val pacer = pacer(800)
        assertEquals(0L, pacer.waitNs())
        // 10 000 bytes at 800 kbps take 100 ms of credit.
        pacer.onSent(10_000)
        assertEquals(100_000_000L, pacer.waitNs())
        nowNs += 60_000_000L
        assertEquals(40_000_000L, pacer.waitNs())
        nowNs += 40_000_000L
        assertEquals(0L, pacer.waitNs())
    }

    @Test
    fun awaitLinkCreditSleepsInSlicesAndLetsAudioThrough() {
        val pacer = pacer(800)
        pacer.onSent(1_200) // 12 ms owed
        val slices = ArrayList<Long>()
        val wait = awaitLinkCredit(pacer, audioExempt = { false }, running = { true }) { ns ->
            slices += ns
            nowNs += ns
        }
        assertEquals(listOf(5_000_000L, 5_000_000L, 2_000_000L), slices)
        assertEquals(12_000_000L, wait.sleptNs)
        // Exempt audio goes at once and reports the wait it skipped.
        pacer.onSent(800)
        val audio = awaitLinkCredit(pacer, audioExempt = { true }, running = { true }) { error("no sleep") }
        assertEquals(8_000_000L, audio.exemptedWaitNs)
    }

    @Test
    fun onTimeBacklogRaisesTheSeedUnlessTheDrainGuardSeesTheLinkBlocking() {
        val pacer = pacer(400)
        // A small backlog says the link keeps up at this rate: no raise.
        assertFalse(pacer.holdSeed(100L, drainGuard = false, droppedMedia = -1L))
        assertEquals(400, pacer.seedKbps)
        nowNs += 1_000_000_000L
        assertTrue(pacer.holdSeed(600L, drainGuard = false, droppedMedia = -1L))
        assertEquals(500, pacer.seedKbps)

        // Writes blocked longer than the pacer held: the link itself is the limit.
        nowNs += 1_000_000_000L
        pacer.noteWriteBlocked(600_000_000L)
        pacer.noteHeld(100_000_000L)
        assertFalse(pacer.holdSeed(700L, drainGuard = true, droppedMedia = 0L))
        val block = pacer.lastDrainGuardBlock!!
        assertEquals(600L, block.previousBacklogMs)
        assertEquals(60L, block.writeBlockedPercent)
        assertEquals(500, pacer.seedKbps)

        // Media shed since the last report also holds the raise.
        nowNs += 1_000_000_000L
        pacer.noteHeld(500_000_000L)
        assertFalse(pacer.holdSeed(700L, drainGuard = true, droppedMedia = 3L))
        assertTrue(pacer.lastDrainGuardBlock!!.shed)
    }
}
