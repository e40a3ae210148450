package com.example.bluetoothtest

import android.media.MediaFormat
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin
import kotlin.math.sqrt
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The bluetooth_video_native library (src/main/c), as the test run loads it through BTV_NATIVE_OPUS_HOST_LIB. */
@RunWith(RobolectricTestRunner::class)
class NativeCodecsTest {
    @Test
    fun opusToneSurvivesEncodeAndDecode() {
        assertNull(NativeOpusBridge.loadError)
        val decoded = NativeOpusDecoder(48_000, 1).use { decoder ->
            encodeTone(NativeOpusSettings()).map { packet ->
                assertEquals(FRAME, decoder.packetSamples(packet))
                decoder.decode(packet)
            }
        }
        assertEquals(FRAMES, decoded.size)
        assertTrue(decoded.all { it.size == FRAME * 2 })
        // The first frames hold the codec's start-up; the rest must keep the tone's energy.
        val sourceRms = rms(tone.copyOfRange(5 * FRAME * 2, tone.size))
        assertEquals(sourceRms, rms(decoded.drop(5).reduce(ByteArray::plus)), sourceRms * 0.2)
    }

    @Test
    fun opusFecIsFlaggedOnlyWhenOnAndRecoversALostFrame() {
        val withFec = encodeTone(NativeOpusSettings(fec = true, lossPercent = 20))
        NativeOpusDecoder(48_000, 1).use { decoder ->
            // LBRR starts with the second packet; much later the steady tone no longer counts as speech.
            assertTrue(withFec.subList(1, 12).all(decoder::packetHasFec))
            assertFalse(encodeTone(NativeOpusSettings(fec = false)).any(decoder::packetHasFec))
            withFec.take(10).forEach { decoder.decode(it) }
            // Packet 10 is lost: its FEC copy travels in packet 11.
            val recovered = decoder.recoverFromFec(withFec[11], FRAME)
            assertEquals(FRAME * 2, recovered.size)
            assertTrue(rms(recovered) > rms(tone) / 2)
        }
    }

    @Test
    fun vp9EncodesAKeyFrameThenAnInterFrame() {
        assertTrue(NativeVpxBridge.available)
        NativeVpxEncoder(WIDTH, HEIGHT, 15, 300_000, 8, 1, variableBitrate = false, dropFrames = false).use { encoder ->
            val key = encoder.encode(frame(0), 0L, forceKeyFrame = true, layer = -1).single()
            assertTrue(key.keyFrame)
            // A VP9 frame starts with frame marker 0b10.
            assertEquals(2, (key.bytes[0].toInt() and 0xff) shr 6)
            assertTrue(key.quantizer in 0..63)
            val inter = encoder.encode(frame(3), 66_666L, forceKeyFrame = false, layer = -1).single()
            assertFalse(inter.keyFrame)
            assertEquals(66_666L, inter.presentationTimeUs)
            assertTrue(inter.bytes.size < key.bytes.size)
        }
    }

    @Test
    fun av1LayerOneFramesAreDroppableAndLayerZeroFramesAreNot() {
        val droppability = BitstreamDroppability(MediaFormat.MIMETYPE_VIDEO_AV1)
        NativeAomEncoder(WIDTH, HEIGHT, 15, 300_000, 9, 1, variableBitrate = false, dropFrames = false).use { encoder ->
            val key = encoder.encode(frame(0), 0L, forceKeyFrame = true, layer = 0).single()
            assertTrue(key.keyFrame)
            // Every AV1 temporal unit opens with a temporal delimiter OBU.
            assertEquals(0x12, key.bytes[0].toInt())
            assertFalse(droppability.isDroppable(key.bytes, keyFrame = true))
            val layers = (1..4).map { index ->
                val packet = encoder.encode(frame(index), index * 66_666L, false, layer = index % 2).single()
                assertFalse(packet.keyFrame)
                droppability.isDroppable(packet.bytes, keyFrame = false)
            }
            assertEquals(listOf(true, false, true, false), layers)
        }
    }

    @Test
    fun yuvCopiesOfAnOddFrameMatchTheKotlinCopy() {
        // A 7x7 frame with padded rows and interleaved chroma (pixel stride 2), as cameras give.
        val y = plane(7, 7, rowStride = 8, pixelStride = 1, seed = 1)
        val u = plane(4, 4, rowStride = 8, pixelStride = 2, seed = 2)
        val v = plane(4, 4, rowStride = 8, pixelStride = 2, seed = 3)
        // 5x3 keeps a centred crop of the 7x7 frame, scaled by nearest sample.
        val target = ByteBuffer.allocateDirect(YuvPlaneCopy.i420Bytes(5, 3))
        assertTrue(
            NativeAomBridge.nativeCopyYuv420ToI420(
                y, 0, y.limit(), 8, 1, u, 0, u.limit(), 8, 2, v, 0, v.limit(), 8, 2, 7, 7, target, 5, 3,
            ),
        )
        val expected = ByteBuffer.allocateDirect(target.capacity())
        var offset = 0
        listOf(Triple(y, 1, 0), Triple(u, 2, 1), Triple(v, 2, 2)).forEach { (source, pixelStride, index) ->
            val width = if (index == 0) 5 else 3
            val height = if (index == 0) 3 else 2
            val area = YuvPlaneCopy.planeRegion(PlaneRegion(0, 0, 7, 7), index)
            val crop = YuvPlaneCopy.centerCropWithin(area, width, height)
            YuvPlaneCopy.copyPlane(source, 0, 8, pixelStride, crop, expected, offset, width, 1, width, height)
            offset += width * height
        }
        assertArrayEquals(bytes(expected), bytes(target))

        // The plane copy keeps every sample of an odd 4x3 region and the target's stride.
        val copied = ByteBuffer.allocateDirect(3 * 4)
        assertTrue(NativeAomBridge.nativeCopyPlane(u, 0, u.limit(), 8, 2, copied, 0, copied.limit(), 4, 1, 4, 3))
        assertEquals(u.get(2 * 8 + 3 * 2), copied.get(2 * 4 + 3))
        // A source limit that cuts off the last sample is refused, so the Kotlin copy takes over.
        assertFalse(NativeAomBridge.nativeCopyPlane(u, 0, 2 * 8 + 3 * 2, 8, 2, copied, 0, copied.limit(), 4, 1, 4, 3))
    }

    /** 440 Hz at a quarter of full scale, 16-bit little-endian mono at 48 kHz, [FRAMES] frames of 20 ms. */
    private val tone = ByteBuffer.allocate(FRAMES * FRAME * 2).order(ByteOrder.LITTLE_ENDIAN).apply {
        for (i in 0 until FRAMES * FRAME) putShort((8_000 * sin(2 * PI * 440 * i / 48_000)).toInt().toShort())
    }.array()

    private fun encodeTone(settings: NativeOpusSettings): List<ByteArray> =
        NativeOpusEncoder(48_000, 1, 32_000, 5, settings).use { encoder ->
            (0 until FRAMES).map { encoder.encode(tone.copyOfRange(it * FRAME * 2, (it + 1) * FRAME * 2), FRAME) }
        }

    private fun rms(pcm: ByteArray): Double {
        val samples = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        return sqrt((0 until samples.limit()).sumOf { samples[it].toDouble() * samples[it] } / samples.limit())
    }

    /** A packed I420 frame: a luma ramp that moves with [shift], flat chroma. */
    private fun frame(shift: Int): ByteBuffer {
        val buffer = ByteBuffer.allocateDirect(YuvPlaneCopy.i420Bytes(WIDTH, HEIGHT))
        for (row in 0 until HEIGHT) for (column in 0 until WIDTH) {
            buffer.put(row * WIDTH + column, ((row + column + shift) * 3).toByte())
        }
        for (i in WIDTH * HEIGHT until buffer.capacity()) buffer.put(i, 0x80.toByte())
        return buffer
    }

    private fun plane(width: Int, height: Int, rowStride: Int, pixelStride: Int, seed: Int): ByteBuffer {
        val buffer = ByteBuffer.allocateDirect((height - 1) * rowStride + (width - 1) * pixelStride + 1)
        for (row in 0 until height) for (column in 0 until width) {
            buffer.put(row * rowStride + column * pixelStride, (seed * 50 + row * 10 + column).toByte())
        }
        return buffer
    }

    private fun bytes(buffer: ByteBuffer) = ByteArray(buffer.capacity()) { buffer.get(it) }

    private companion object {
        const val FRAME = 960
        const val FRAMES = 50
        const val WIDTH = 161
        const val HEIGHT = 91
    }
}
