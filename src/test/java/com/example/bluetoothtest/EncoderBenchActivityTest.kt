/*
 * Runs the encoder bench end to end under Robolectric. It registers a fake VP9 encoder that copies
 * its input to its output, writes a raw I420 fixture of four frames, and lets MainActivity forward
 * a bench launch intent. The forwarded activity is then started, and the test polls the main
 * looper and the log until the summary line appears. The activity must report ok for the fake
 * encoder's name with at least one frame, and then finish.
 */
package com.example.bluetoothtest

import android.content.Intent
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Looper
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

/** The encoder bench, launched as the main screen forwards it, encodes a raw fixture with one encoder and reports. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [InputImageCodecShadow::class])
class EncoderBenchActivityTest {
    @Test
    fun runsOneEncoderOnTheFixtureAndReportsItsSummary() {
        // The encoder offers only flexible YUV420 input at the fixture's size, so the bench has
        // one VP9 encoder and one color format to choose from.
        val capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_VP9, WIDTH, HEIGHT))
            .setIsEncoder(true)
            .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible))
            .build()
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName(NAME).setIsEncoder(true).setCapabilities(capabilities).build(),
        )
        // The fake codec copies input bytes to its output until either buffer runs out, so every
        // frame it is fed produces output.
        ShadowMediaCodec.addEncoder(NAME, ShadowMediaCodec.CodecConfig(FRAME_BYTES, 64) { input, output ->
            while (output.hasRemaining() && input.hasRemaining()) output.put(input.get())
        })
        val fixture = File.createTempFile("bench", ".i420").apply {
            deleteOnExit()
            // Four frames' worth of bytes, in a pattern that changes every 97 bytes.
            writeBytes(ByteArray(FRAME_BYTES * 4) { (it / 97).toByte() })
        }
        val app = RuntimeEnvironment.getApplication()
        val launch = Intent()
            .putExtra(EncoderBenchSpec.EXTRA, true)
            .putExtra("test_raw_yuv", fixture.path)
            .putExtra("test_raw_width", WIDTH)
            .putExtra("test_raw_height", HEIGHT)
            .putExtra("test_fps", 15)
            .putExtra("test_bench_codec", "vp9")
            .putExtra("test_bench_duration_s", 1)
        val main = Robolectric.buildActivity(MainActivity::class.java).create().get()
        // The forward must start the bench activity in this app's own package. The test takes that
        // intent from the main activity's shadow.
        EncoderBenchLaunch.forward(main, launch)
        val forwarded = shadowOf(main).nextStartedActivity
        assertEquals(EncoderBenchLaunch.ACTIVITY_CLASS, forwarded.component!!.className)
        assertEquals(app.packageName, forwarded.component!!.packageName)

        val controller = Robolectric.buildActivity(EncoderBenchActivity::class.java, forwarded).setup()
        val bench = controller.get()
        // Up to 400 attempts. Each one idles the main looper, looks for the summary, and sleeps 25
        // ms when it is missing, which gives the bench about 10 s. If no summary appears, the
        // error shows every log line under the tag.
        val summary = (1..400).firstNotNullOfOrNull {
            shadowOf(Looper.getMainLooper()).idle()
            ShadowLog.getLogsForTag("BluetoothVideo").map { it.msg }
                .firstOrNull { it.startsWith("BENCHMARK encoder_bench: event=summary") }
                ?: run { Thread.sleep(25); null }
        } ?: throw AssertionError(ShadowLog.getLogsForTag("BluetoothVideo").joinToString("\n") { it.msg })
        assertTrue(summary, summary.contains("result=ok"))
        assertTrue(summary, summary.contains(NAME))
        // At least one frame was encoded.
        assertTrue(summary, Regex("""frames=[1-9]""").containsMatchIn(summary))
        shadowOf(Looper.getMainLooper()).idle()
        // Idling once more lets the activity reach finish() after it reports.
        assertTrue(bench.isFinishing)
        // Destroyed as the system does after finish(): the bench's Bluetooth guard ends with it.
        controller.pause().stop().destroy()
    }

    private companion object {
        const val NAME = "c2.test.vp9.encoder"
        const val WIDTH = 64
        const val HEIGHT = 48
        /**
         * I420 uses 12 bits per pixel: 64 × 48 = 3072 luma bytes plus two 768-byte chroma planes,
         * 4608 bytes in all.
         */
        const val FRAME_BYTES = WIDTH * HEIGHT * 3 / 2
    }
}
