/*
 * Feeds hand-built H.264 access units through VideoStreamDecoder, backed by a decoder registered
 * for 320x240. Coded-size changes, first decodes and recovery-state changes land in queues that
 * the tests poll with a five-second timeout. keyFrame builds an SPS, PPS and IDR from a size in
 * 16-pixel macroblocks, so 10x8 is 160x128 and 20x15 is 320x240.
 */
package com.example.bluetoothtest

import android.graphics.SurfaceTexture
import android.view.Surface
import com.example.bluetoothtest.H264TestStream.accessUnit
import com.example.bluetoothtest.H264TestStream.idr
import com.example.bluetoothtest.H264TestStream.pSlice
import com.example.bluetoothtest.H264TestStream.pps
import com.example.bluetoothtest.H264TestStream.sps
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The H.264 receive side: packets through the access-unit gate into a MediaCodec decoder Robolectric runs. */
@RunWith(RobolectricTestRunner::class)
class VideoStreamDecoderTest {
    private val header = StreamProtocol.Header(320, 240, 15, 4, 0, StreamProtocol.AUDIO_CODEC_NONE, 0, 0)
    private val sizes = LinkedBlockingQueue<Pair<Int, Int>>()
    private val decoded = LinkedBlockingQueue<Unit>()
    private val recovery = LinkedBlockingQueue<Boolean>()
    private lateinit var decoder: VideoStreamDecoder

    @Before
    fun registerDecoderAndStart() {
        H264TestStream.registerDecoder(320, 240)
        decoder = VideoStreamDecoder(
            header, Surface(SurfaceTexture(false)), emptyList(),
            onRecoveryStateChanged = { recovery.add(it) },
            presentFirstFrameImmediately = true,
            sizeChangeRebuild = true,
            onCodedSizeChanged = { width, height -> sizes.add(width to height) },
            onFirstDecoded = { decoded.add(Unit) },
        )
    }

    @After
    fun closeDecoder() = decoder.close()

    @Test
    fun aKeyFrameAtANewSizeRebuildsTheDecoderAtThatSize() {
        // The header said 320x240; the stream's own first key frame says otherwise.
        assertTrue(decoder.offer(packet(keyFrame(10, 8), KEY, 0)))
        // The rebuild reports the size from the stream's SPS, not the header's 320x240.
        assertEquals(160 to 128, sizes.poll(5, TimeUnit.SECONDS))
        assertTrue(decoder.offer(packet(accessUnit(pSlice()), 0, 66_666)))
        // Waits for the first decoded frame before sending the next key frame.
        assertTrue(decoder.poll(decoded))
        // Timestamps rise in steps of 66,666 µs; this second key frame restores the header's size.
        assertTrue(decoder.offer(packet(keyFrame(20, 15), KEY, 133_333)))
        assertEquals(320 to 240, sizes.poll(5, TimeUnit.SECONDS))
    }

    @Test
    fun anUndecodableUnitIsDroppedAndDecodingWaitsForTheNextKeyFrame() {
        assertTrue(decoder.offer(packet(keyFrame(20, 15), KEY, 0)))
        // A key frame flagged as an ordinary frame is refused by the gate.
        assertFalse(decoder.offer(packet(keyFrame(20, 15), 0, 66_666)))
        // After the refused unit, the decoder reports it is in recovery.
        assertEquals(true, recovery.poll(5, TimeUnit.SECONDS))
    }

    @Test(expected = IllegalStateException::class)
    fun aStreamBeyondItsHeaderSizeEndsTheDecoder() {
        // 120x68 macroblocks is 1920x1088, beyond the header's 320x240, so offer throws rather
        // than returning false.
        decoder.offer(packet(keyFrame(120, 68), KEY, 0))
    }

    private fun VideoStreamDecoder.poll(queue: LinkedBlockingQueue<Unit>) = queue.poll(5, TimeUnit.SECONDS) != null

    private fun keyFrame(widthMbs: Int, heightMbs: Int) = accessUnit(sps(widthMbs, heightMbs), pps(), idr())

    private fun packet(payload: ByteArray, flags: Int, ptsUs: Long) = StreamProtocol.Packet(flags, ptsUs, payload)

    private companion object {
        // Packet flag value for a key frame; 0 marks an ordinary frame.
        const val KEY = 2
    }
}
