package com.example.bluetoothtest

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.LinkedBlockingQueue

class AudioLiveRelayRulesTest {
    private class Record(val flags: Int, val atNs: Long, val size: Int = 100)

    private val ms = 1_000_000L

    private fun queue(ageBound: Boolean) = AudioLiveSendQueue<Record>(
        LinkedBlockingQueue(),
        sheddable = { AudioLiveShed.isSourceRecordSheddable(it.flags) },
        queuedAtNs = { it.atNs },
        sizeOf = { it.size },
        ageBound = ageBound,
    )

    private fun AudioLiveSendQueue<Record>.offer(record: Record, nowNs: Long) =
        queue.put(record).let { afterEnqueue(record, nowNs) }

    @Test
    fun relayAdmissionChargesThePresetsWireRateOnBothLinks() {
        // Voice (32 kb/s, 10 frames a record) is 42.52 kb/s on the wire, 51.02 with the margin;
        // a relay receives and forwards, so it needs twice that.
        assertTrue(AudioLiveRelayAdmission.fits(103.0, preset = 2))
        assertFalse(AudioLiveRelayAdmission.fits(101.0, preset = 2))
        assertFalse(AudioLiveRelayAdmission.fits(103.0, preset = 3))
        assertEquals(43, AudioLiveRelayAdmission.trickleRateKbps(2))
        assertEquals(75, AudioLiveRelayAdmission.trickleRateKbps(3))
    }

    @Test
    fun oldAudioIsShedOnlyPastThreeSecondsAndTheConfigurationStays() {
        val send = queue(ageBound = true)
        val config = Record(0x09, 0L)
        send.offer(config, 0L)
        val records = (0L..3_000L step 500L).map { Record(0x48, it * ms) }
        // Up to 3 s the oldest audio is at most 3 s old: nothing goes yet.
        records.forEach { assertEquals(0, send.offer(it, it.atNs).removed) }
        val late = Record(0x08, 3_200 * ms)
        val outcome = send.offer(late, late.atNs)
        // Everything sheddable older than 1.5 s goes; the configuration record never does.
        assertEquals(4, outcome.removed)
        assertEquals(400L, outcome.removedBytes)
        assertEquals(listOf(config) + records.drop(4) + late, send.queue.toList())
        assertEquals(AudioLiveChildHealth.Reason.SHEDDING, outcome.verdict)
        assertEquals(3_200L, outcome.oldestAgeMs)
        assertEquals(records.drop(4) + late, send.discardSheddable())
        assertEquals(listOf(config), send.queue.toList())
    }

    @Test
    fun withoutTheAgeBoundNothingIsShedAndAStuckChildIsStalled() {
        val send = queue(ageBound = false)
        send.offer(Record(0x08, 0L), 0L)
        val outcome = send.offer(Record(0x08, 6_500 * ms), 6_500 * ms)
        assertEquals(0, outcome.removed)
        assertEquals(AudioLiveChildHealth.Reason.STALLED, outcome.verdict)
        assertEquals(2, send.queue.size)
    }
}
