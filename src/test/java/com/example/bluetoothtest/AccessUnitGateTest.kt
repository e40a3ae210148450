/*
 * Feeds hand-built Annex B access units from H264TestStream through one AccessUnitGate, limited to
 * 320 by 240 and driven by a fake clock, and checks the verdict for each case. The verdict can be
 * accept, reject or close. The gate keeps state between calls: which parameter sets are active,
 * and how long it has been rejecting. So the order of checks within a test matters.
 */
package com.example.bluetoothtest

import com.example.bluetoothtest.H264TestStream.accessUnit
import com.example.bluetoothtest.H264TestStream.aud
import com.example.bluetoothtest.H264TestStream.idr
import com.example.bluetoothtest.H264TestStream.pSlice
import com.example.bluetoothtest.H264TestStream.pps
import com.example.bluetoothtest.H264TestStream.sps
import com.example.bluetoothtest.H264TestStream.spsWithHrd
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The Annex B access-unit gate that both the H.264/HEVC sender and the decoder run. */
class AccessUnitGateTest {
    /**
     * The gate reads time only through this field. Tests move it forward to cross the gate's
     * rejection window without waiting.
     */
    private var nowMs = 0L
    private val gate = AccessUnitGate(AnnexBCodec.H264, 320, 240) { nowMs }
    private val keyFrame = accessUnit(sps(20, 15), pps(), idr())

    @Test
    fun keyFrameActivatesItsSetsAndLaterFramesUseThem() {
        val first = gate.check(keyFrame, AccessUnitGate.KEY_FRAME_FLAG) as AuVerdict.Accept
        assertEquals(320, first.activated?.codedWidth)
        assertEquals(240, first.activated?.codedHeight)
        val next = gate.check(accessUnit(aud(), pSlice()), 0) as AuVerdict.Accept
        assertNull(next.activated)
        // The delimiter is stripped from what goes on.
        assertArrayEquals(accessUnit(pSlice()), next.accessUnit)
        // The same sets again activate nothing new.
        assertNull((gate.check(keyFrame, AccessUnitGate.KEY_FRAME_FLAG) as AuVerdict.Accept).activated)
    }

    @Test
    fun aKeyFrameWhoseSpsCarriesHrdParametersIsAccepted() {
        val accepted = gate.check(accessUnit(spsWithHrd(20, 15), pps(), idr()), AccessUnitGate.KEY_FRAME_FLAG)
        assertEquals(320, (accepted as AuVerdict.Accept).activated?.codedWidth)
    }

    @Test
    fun unitsThatCannotBeDecodedAreRejectedByRule() {
        // The check order matters: this P slice arrives before any sets are active. The rule
        // numbers are pinned exactly, so renumbering the gate's rules breaks this test.
        val beforeSets = gate.check(accessUnit(pSlice()), 0) as AuVerdict.Reject
        assertEquals(5, beforeSets.rule)
        val unflaggedKey = gate.check(keyFrame, 0) as AuVerdict.Reject
        assertEquals(3, unflaggedKey.rule)
        assertTrue(gate.check(byteArrayOf(1, 2, 3), 0).let { it is AuVerdict.Reject && it.rule == 1 })
    }

    @Test
    fun aStreamOutsideItsSizeOrNeverRecoveringIsClosed() {
        // Going by the 20 by 15 key frame yielding 320 by 240, an SPS of 120 by 68 gives 1920 by
        // 1088. That is past this gate's size, so the stream is closed at once.
        val tooLarge = accessUnit(sps(120, 68), pps(), idr())
        assertTrue(gate.check(tooLarge, AccessUnitGate.KEY_FRAME_FLAG) is AuVerdict.Close)
        // No sets were activated, so this P slice is only rejected. The clock has not yet moved.
        assertTrue(gate.check(accessUnit(pSlice()), 0) is AuVerdict.Reject)
        nowMs += AccessUnitGate.CLOSE_AFTER_REJECTING_MS
        // Once a full CLOSE_AFTER_REJECTING_MS passes with nothing accepted, the next rejected
        // unit closes the stream instead.
        assertTrue(gate.check(accessUnit(pSlice()), 0) is AuVerdict.Close)
    }

    @Test
    fun codedSizeComesFromTheKeyFramesOwnSets() {
        // The size comes from the SPS inside the unit itself. A unit carrying no sets yields null.
        assertEquals(320 to 240, CodedVideoSize.ofKeyFrame(4, keyFrame))
        assertNull(CodedVideoSize.ofKeyFrame(4, accessUnit(pSlice())))
        assertNotNull(AccessUnitGate.keyFrameSets(AnnexBCodec.H264, keyFrame, 320, 240))
    }
}
