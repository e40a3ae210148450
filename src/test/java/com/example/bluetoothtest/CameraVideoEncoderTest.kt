/*
 * Drives CameraVideoEncoder under Robolectric against a VP9 encoder that ShadowMediaCodec
 * provides. The input is either a temporary raw I420 file of four frames or a shadowed back
 * camera. Each test calls start, which builds the encoder with callbacks that push packet flags
 * and timestamps, status lines and failures into three blocking queues. The tests then wait on
 * those queues with timeouts. Parameter changes are checked through
 * InputImageCodecShadow.parameters, which registerEncoder empties before each test, and
 * closeEncoder closes the encoder after every test.
 */
package com.example.bluetoothtest

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import android.media.MediaCodecInfo
import android.media.MediaFormat
import androidx.camera.viewfinder.view.ViewfinderView
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

/** The video encoder on the back camera or a raw I420 fixture, into a MediaCodec encoder that Robolectric runs. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [InputImageCodecShadow::class])
class CameraVideoEncoderTest {
    /**
     * The Robolectric application, used for the encoder, the viewfinder and the camera manager
     * lookup.
     */
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * A 64 × 48 resolution at 15 frames per second with a starting bitrate of 200_000; the 15 is
     * the ceiling that the frame-rate test expects updateFrameRate(60) to be clamped to.
     */
    private val settings = VideoSettings(VideoResolution(WIDTH, HEIGHT, "48p"), 15, 200_000, 500)
    /**
     * Its name must equal NAME so the encoder finds the codec that registerEncoder adds to the
     * shadow codec list; constant bitrate is both the chosen mode and the only supported one.
     */
    private val codec = VideoCodec(
        "VP9 - test", MediaFormat.MIMETYPE_VIDEO_VP9, 2, NAME, false, false,
        MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR,
        setOf(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR), null,
    )
    /**
     * Each output packet as its flags and its presentation time in microseconds; the callback's
     * third argument is ignored.
     */
    private val packets = LinkedBlockingQueue<Pair<Int, Long>>()
    /**
     * Status lines in arrival order; awaitStatus consumes them, so a status it has skipped past
     * cannot be matched later.
     */
    private val statuses = LinkedBlockingQueue<String>()
    private val failures = LinkedBlockingQueue<Throwable>()
    /**
     * Assigned only by start, so every test must call start before closeEncoder runs.
     */
    private lateinit var encoder: CameraVideoEncoder

    @Before
    fun registerEncoder() {
        // Describes an encoder for VP9 at the test size that takes YUV420Flexible input.
        val capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_VP9, WIDTH, HEIGHT))
            .setIsEncoder(true)
            .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible))
            .build()
        // The codec list entry and the encoder config below share NAME; the config's input buffers
        // hold one whole frame of FRAME_BYTES and its output buffers hold 64 bytes, so the copy
        // loop stops after 64 bytes of each frame.
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName(NAME).setIsEncoder(true).setCapabilities(capabilities).build(),
        )
        // The stand-in encoder hands each frame's first bytes out as its packet.
        ShadowMediaCodec.addEncoder(NAME, ShadowMediaCodec.CodecConfig(FRAME_BYTES, 64) { input, output ->
            while (output.hasRemaining() && input.hasRemaining()) output.put(input.get())
        })
        // The recorded parameters live on the shadow class across tests, so they are emptied here
        // or sent() would count calls from an earlier test.
        InputImageCodecShadow.parameters.clear()
    }

    /** Starts the encoder on a raw I420 fixture, or on the back camera when [fixture] is false. */
    private fun start(fixture: Boolean = true) {
        // Four whole frames, 4 × 4608 = 18432 bytes, in a file removed when the JVM exits; with
        // fixture false no file is passed and the encoder uses the back camera.
        val rawFile = if (!fixture) null else File.createTempFile("fixture", ".i420").apply {
            deleteOnExit()
            writeBytes(ByteArray(FRAME_BYTES * 4) { (it / 97).toByte() })
        }
        encoder = CameraVideoEncoder(
            context, ViewfinderView(context), CameraLens.BACK, codec, settings, 0, null,
            { flags, ptsUs, _ -> packets.add(flags to ptsUs) },
            { statuses.add(it) },
            rateControl = EncoderRateControl.CBR,
            scaleMode = VideoScaleMode.FILL,
            onFailure = { failures.add(it) },
            debugRawInputFile = rawFile,
        )
        encoder.start()
    }

    /**
     * This also runs after a test that has already closed the encoder itself, so close has to bear
     * a second call.
     */
    @After
    fun closeEncoder() = encoder.close()

    @Test
    fun theCameraOpensAndStreamsIntoTheEncoderAndThePreview() {
        // Registers camera "0" as back-facing with the shadow CameraManager, so CameraLens.BACK
        // has a device to open.
        val manager = context.getSystemService(CameraManager::class.java)
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        shadowOf(manager).addCamera("0", characteristics)
        start(fixture = false)
        // The viewfinder hands its surface out on the main thread.
        shadowOf(Looper.getMainLooper()).idle()
        // awaitStatus matches by prefix, so anything after the size in the status line is ignored.
        awaitStatus("Streaming VP9 - test at 64×48")
        assertTrue(failures.isEmpty())
    }

    @Test
    fun framesComeOutEncodedInOrderAndCloseStopsThem() {
        start()
        // checkNotNull fails the test if either packet takes more than five seconds; presentation
        // times must rise from the first packet to the second.
        val first = checkNotNull(packets.poll(5, TimeUnit.SECONDS))
        val second = checkNotNull(packets.poll(5, TimeUnit.SECONDS))
        assertTrue(second.second > first.second)
        encoder.close()
        // Packets queued before close returned are dropped, so the following poll sees only output
        // produced after close; half a second with nothing passes the test.
        packets.clear()
        assertEquals(null, packets.poll(500, TimeUnit.MILLISECONDS))
        assertTrue(failures.isEmpty())
    }

    @Test
    fun bitrateChangesReachTheCodecOnlyWhenTheyChange() {
        start()
        // Waiting for a first packet makes sure the codec is running before the bitrate changes
        // arrive.
        assertNotNull(packets.poll(5, TimeUnit.SECONDS))
        // The repeated 300_000 and the zero must not reach the codec: exactly one video-bitrate
        // parameter, with value 300_000, is expected.
        encoder.updateBitrate(300_000)
        encoder.updateBitrate(300_000)
        encoder.updateBitrate(0)
        awaitStatus("Encoder target: 300 kbps")
        assertEquals(listOf<Any>(300_000), sent(MediaCodecBitrateKey))
    }

    @Test
    fun keyFrameRequestsAreThrottledUnlessForced() {
        start()
        assertNotNull(packets.poll(5, TimeUnit.SECONDS))
        // The second unforced request follows straight after the first and is throttled, while the
        // forced one goes through, so two request-sync parameters and two status lines are
        // expected.
        encoder.requestKeyFrame()
        encoder.requestKeyFrame()
        encoder.requestKeyFrame(force = true)
        awaitStatus("Requested a recovery keyframe")
        awaitStatus("Requested a recovery keyframe")
        assertEquals(2, sent(SyncFrameKey).size)
    }

    @Test
    fun frameRateFollowsTheLowestLimitAndNeverExceedsTheSettings() {
        start()
        // 10 is below the configured 15 and is taken as is; 60 is above it and ends at 15.
        encoder.updateFrameRate(10)
        awaitStatus("Raw fixture frame rate: 10 FPS")
        encoder.updateFrameRate(60)
        awaitStatus("Raw fixture frame rate: 15 FPS")
    }

    private fun sent(key: String): List<Any> {
        // Gives the encoder time to apply the parameters before the shadow's record is read.
        Thread.sleep(200)
        return InputImageCodecShadow.parameters.filter { it.first == key }.map { it.second }
    }

    private fun awaitStatus(text: String) {
        // Polls for up to five seconds, dropping every status that does not start with text; the
        // error message lists any failures the encoder reported.
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5)
        while (System.nanoTime() < deadline) {
            if (statuses.poll(100, TimeUnit.MILLISECONDS)?.startsWith(text) == true) return
        }
        throw AssertionError("no status '$text'; failures: ${failures.toList()}")
    }

    private companion object {
        const val NAME = "c2.test.vp9.encoder"
        const val WIDTH = 64
        const val HEIGHT = 48
        /**
         * I420 holds a full 64 × 48 luma plane of 3072 bytes and two quarter-size chroma planes of
         * 768 bytes each, 4608 bytes per frame.
         */
        const val FRAME_BYTES = WIDTH * HEIGHT * 3 / 2
        /**
         * The values of MediaCodec's PARAMETER_KEY_VIDEO_BITRATE and
         * PARAMETER_KEY_REQUEST_SYNC_FRAME, used by sent() to filter the recorded parameters.
         */
        const val MediaCodecBitrateKey = "video-bitrate"
        const val SyncFrameKey = "request-sync"
    }
}
