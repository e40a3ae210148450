/*
 * Exercises how VideoCodecChoice ranks encoders for calls, how it filters them by exclusion, and
 * how it chooses an encoder per call against a peer's hello bits. Seven fake encoders come from
 * codec(), and MIMES maps protocol ids to formats: 2 VP9, 3 AV1, 4 AVC, 5 HEVC. The available list
 * is unsorted on purpose, so every expected order comes from the ranking alone.
 */
package com.example.bluetoothtest

import android.media.MediaFormat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Which encoder a stream or a private call sends with, and the automatic list's policy filter. */
class VideoCodecChoiceTest {
    private val hwAv1 = codec("hw.av1", 3, hardware = true)
    private val hwHevc = codec("hw.hevc", 5, hardware = true)
    private val hwVp9 = codec("hw.vp9", 2, hardware = true)
    private val hwAvc = codec("hw.avc", 4, hardware = true)
    private val swVp9 = codec("sw.vp9", 2, hardware = false)
    private val swAvc = codec("sw.avc", 4, hardware = false)
    /**
     * The native libvpx backend under the library's encoder name, a software VP9 that the call
     * ranking places above hardware AVC.
     */
    private val libvpx = codec(VideoCodec.LIBVPX_ENCODER_NAME, 2, hardware = false, VideoEncoderBackend.NATIVE_LIBVPX)
    private val available = listOf(swVp9, hwAvc, libvpx, hwVp9, swAvc, hwHevc, hwAv1)
    private val switches = CodecChoiceSwitches(hevc = true, h264 = true, preferLibvpx = true)
    /**
     * Excludes no encoder.
     */
    private val none: (VideoCodec) -> Boolean = { false }

    @Test
    fun callsRankHardwareAv1HevcVp9ThenLibvpxBeforeAvcAndNeverSoftwareAvc() {
        // Software AVC is absent from the list, and software VP9 comes last, after hardware AVC.
        assertEquals(
            listOf(hwAv1, hwHevc, hwVp9, libvpx, hwAvc, swVp9),
            VideoCodecChoice.automatic(available, CodecChoiceMode.CALL, switches, null, none),
        )
    }

    @Test
    fun excludedEncodersLeaveTheAutomaticListButStayPickable() {
        val excluded: (VideoCodec) -> Boolean = { it == hwAv1 || it == hwHevc }
        val automatic = VideoCodecChoice.automatic(available, CodecChoiceMode.CALL, switches, null, excluded)
        // Excluded hardware AV1 only sinks to the end; an excluded HEVC is gone.
        assertEquals(listOf(hwVp9, libvpx, hwAvc, swVp9, hwAv1), automatic)
        // The picker lists the automatic order first, then what automatic left out: software AVC
        // and the excluded HEVC.
        assertEquals(
            automatic + listOf(swAvc, hwHevc),
            VideoCodecChoice.pickerOrder(available, switches, null, excluded),
        )
    }

    @Test
    fun aCallSendsTheBestCodecThePeerDecodes() {
        // The peer decodes only VP9 and AVC, so AV1 (passed without the user flag) cannot go out,
        // and hardware VP9 is sent instead.
        val vp9AndAvc = VideoCodecMap.helloBit(2) or VideoCodecMap.helloBit(4)
        val choice = VideoCodecChoice.forCall(hwAv1, false, available, vp9AndAvc, switches, false, null, none)
        assertEquals(hwVp9, choice.sent)
        assertTrue(choice.ordered.none { it.protocolId == 3 || it.protocolId == 5 })
        // With no hello bits the peer decodes nothing, so nothing is sent and the reason says so.
        val nothingInCommon = VideoCodecChoice.forCall(hwAv1, false, available, 0, switches, false, null, none)
        assertEquals(null, nothingInCommon.sent)
        assertEquals("no_common_codec", nothingInCommon.reason)
    }

    @Test
    fun anUndecodableUserChoiceFallsBackAndPeerBit7PutsVp9First() {
        val vp9Only = VideoCodecMap.helloBit(2)
        // The second argument marks AVC as the user's own choice; the peer lacks the AVC bit, so
        // VP9 is sent with a fallback reason.
        val fallback = VideoCodecChoice.forCall(hwAvc, true, available, vp9Only, switches, false, null, none)
        assertEquals("user_choice_fallback", fallback.reason)
        assertEquals(hwVp9, fallback.sent)
        // 0x80 is bit 7, which puts VP9 first even though the peer also sets the bit for AV1, id
        // 3.
        val prefersVp9 = VideoCodecChoice.forCall(
            hwAv1, false, available, 0x80 or vp9Only or VideoCodecMap.helloBit(3), switches, false, null, none,
        )
        assertEquals(hwVp9, prefersVp9.sent)
        assertEquals("peer_prefers_vp9", prefersVp9.reason)
    }

    @Test
    fun componentHealthTakesAnHcEncoderOutOfAutomaticChoice() {
        assertFalse(VideoCodecChoice.policyExcluded(hwAvc))
        // Only the marked encoder name becomes excluded; hardware VP9 is unaffected.
        HcComponentHealth.markIneligible(hwAvc.encoderName, "init_failed")
        assertTrue(VideoCodecChoice.policyExcluded(hwAvc))
        assertFalse(VideoCodecChoice.policyExcluded(hwVp9))
    }

    /**
     * The name doubles as encoder name, the hardware flag fills both hardware fields, the MIME
     * comes from the protocol id, and the remaining fields are fixed.
     */
    private fun codec(
        name: String,
        protocolId: Int,
        hardware: Boolean,
        backend: VideoEncoderBackend = VideoEncoderBackend.MEDIA_CODEC,
    ) = VideoCodec(
        name, MIMES.getValue(protocolId), protocolId, name, hardware, hardware, 2, setOf(2), null, backend,
    )

    private companion object {
        val MIMES = mapOf(
            2 to MediaFormat.MIMETYPE_VIDEO_VP9,
            3 to MediaFormat.MIMETYPE_VIDEO_AV1,
            4 to MediaFormat.MIMETYPE_VIDEO_AVC,
            5 to MediaFormat.MIMETYPE_VIDEO_HEVC,
        )
    }
}
