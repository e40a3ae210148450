/*
 * Handles a broadcast whose "cue" string extra picks one of three actions: a native encoder
 * self-test, a stop alert, or a start alert for any other value, including none. Alerts play an
 * alarm-stream tone, vibrate, show a toast and log the message. The tone is released on a
 * background thread after its duration so onReceive can return without cutting it short. The probe
 * checks a small YUV copy through NativeAomBridge, encodes one flat 320×180 frame with both
 * NativeAomEncoder and NativeVpxEncoder, and reports both outcomes in one log line and toast. Both
 * paths use goAsync so the broadcast stays pending until their worker thread finishes.
 */
package com.example.bluetoothtest

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log
import android.widget.Toast
import java.nio.ByteBuffer

class DebugTestAlertReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // The probe cue returns early, so no tone, vibration or alert toast runs for it.
        if (intent.getStringExtra(EXTRA_CUE) == CUE_NATIVE_PROBE) {
            runNativeProbeOnWorker(context)
            return
        }

        // Only the exact string "stop" selects the stop alert; a missing extra or any other value
        // counts as start.
        val start = intent.getStringExtra(EXTRA_CUE) != CUE_STOP
        val message = if (start) "START MOTION NOW" else "STOP MOTION"
        // Volume 100 is ToneGenerator's maximum, relative to the alarm stream's volume.
        val tone = ToneGenerator(AudioManager.STREAM_ALARM, 100)
        tone.startTone(
            if (start) 93 else 26,
            if (start) START_TONE_MS else STOP_TONE_MS,
        )
        // goAsync keeps the broadcast pending past onReceive; the finally makes sure finish runs
        // even if the sleep is interrupted.
        val pendingResult = goAsync()
        Thread {
            try {
                // Sleeping for the tone's own length, e.g. 1800 ms for start, means release
                // happens only once the tone has played out.
                Thread.sleep(if (start) START_TONE_MS.toLong() else STOP_TONE_MS.toLong())
            } finally {
                tone.release()
                pendingResult.finish()
            }
        }.start()
        val pattern = if (start) {
            // Timings alternate off and on starting with zero delay: three pulses of 250, 250 and
            // 500 ms with 120 ms gaps; stop is a single 700 ms pulse.
            longArrayOf(0L, 250L, 120L, 250L, 120L, 500L)
        } else {
            longArrayOf(0L, 700L)
        }
        // Repeat index -1 plays the waveform once.
        val effect = VibrationEffect.createWaveform(pattern, -1)
        // API 31 and later get the vibrator through VibratorManager; older versions use the
        // deprecated VIBRATOR_SERVICE lookup.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (context.getSystemService(VibratorManager::class.java)).defaultVibrator.vibrate(effect)
        } else {
            @Suppress("DEPRECATION")
            (context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).vibrate(effect)
        }
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
        Log.i("BluetoothVideo", "Debug motion alert: $message")
    }

    /**
     * Native work runs on a new thread, and goAsync holds the broadcast until the report has been
     * posted.
     */
    private fun runNativeProbeOnWorker(context: Context) {
        val pendingResult = goAsync()
        Thread {
            // Each encoder sits in its own runCatching, so a failure in the libaom part still lets
            // the libvpx test run; a failed YUV check is reported as a libaom failure.
            val aomResult = runCatching {
                verifyNativeYuvCopy()
                NativeAomEncoder(
                    width = 320,
                    height = 180,
                    fps = 15,
                    bitrate = 300_000,
                    cpuUsed = 8,
                    threads = 2,
                    variableBitrate = false,
                    dropFrames = false,
                ).use { encoder ->
                    val i420 = ByteBuffer.allocateDirect(320 * 180 * 3 / 2)
                    // The 86,400-byte I420 frame gets 57,600 luma bytes of 96, then 28,800 chroma
                    // bytes of 0x80 (neutral chroma), giving flat gray; absolute put leaves the
                    // position at 0.
                    for (i in 0 until 320 * 180) {
                        i420.put(i, 96)
                    }
                    for (i in 0 until 320 * 180 / 2) {
                        i420.put(320 * 180 + i, 0x80.toByte())
                    }
                    // Encodes one forced key frame at timestamp 0; use closes the encoder even on
                    // failure, and the packet list becomes the result.
                    encoder.encode(
                        i420 = i420,
                        presentationTimeUs = 0L,
                        forceKeyFrame = true,
                        layer = -1,
                    )
                }
            }
            val vpxResult = runCatching {
                NativeVpxEncoder(
                    width = 320,
                    height = 180,
                    fps = 15,
                    bitrate = 300_000,
                    cpuUsed = 8,
                    threads = 2,
                    variableBitrate = false,
                    dropFrames = false,
                ).use { encoder ->
                    val i420 = ByteBuffer.allocateDirect(320 * 180 * 3 / 2)
                    // Same gray frame as the libaom test, so both encoders get identical input.
                    for (i in 0 until 320 * 180) {
                        i420.put(i, 96)
                    }
                    for (i in 0 until 320 * 180 / 2) {
                        i420.put(320 * 180 + i, 0x80.toByte())
                    }
                    encoder.encode(
                        i420 = i420,
                        presentationTimeUs = 0L,
                        forceKeyFrame = true,
                        layer = -1,
                    )
                }
            }

            // Success lines give packet count and total payload bytes; a failure without a message
            // falls back to the exception's class name.
            val aomLine = aomResult.fold(
                onSuccess = { packets ->
                    "Native libaom ${NativeAomBridge.nativeVersion()} OK: " +
                        "${packets.size} packet(s), ${packets.sumOf { it.bytes.size }} bytes"
                },
                onFailure = { failure ->
                    "Native libaom FAILED: ${failure.message ?: failure.javaClass.simpleName}"
                },
            )
            val vpxLine = vpxResult.fold(
                onSuccess = { packets ->
                    "Native libvpx ${NativeVpxBridge.nativeVersion()} OK: " +
                        "${packets.size} packet(s), ${packets.sumOf { it.bytes.size }} bytes"
                },
                onFailure = { failure ->
                    "Native libvpx FAILED: ${failure.message ?: failure.javaClass.simpleName}"
                },
            )
            val combined = "$aomLine; $vpxLine"
            Log.i("BluetoothVideo", combined)
            // The toast is posted to the main looper because this code runs on the worker thread.
            Handler(Looper.getMainLooper()).post {
                Toast.makeText(context, combined, Toast.LENGTH_LONG).show()
            }
            pendingResult.finish()
        }.start()
    }

    /**
     * Builds a 4×4 Y plane holding 0–15, and 2×2 U and V planes stored at offsets 0, 2, 4, 6 of
     * 8-byte buffers (every second byte, rows 4 bytes apart). It then requires the native copy to
     * pack them into 24 bytes: Y 0–15, U 20–23 at 16–19, V 30–33 at 20–23. For example, index 21
     * expects 21+30−20 = 31.
     */
    private fun verifyNativeYuvCopy() {
        val y = ByteBuffer.allocateDirect(16).also { buffer ->
            for (i in 0 until 16) {
                buffer.put(i, i.toByte())
            }
        }
        val u = ByteBuffer.allocateDirect(8).also { buffer ->
            for ((i, value) in intArrayOf(20, 21, 22, 23).withIndex()) {
                buffer.put((i / 2) * 4 + (i % 2) * 2, value.toByte())
            }
        }
        val v = ByteBuffer.allocateDirect(8).also { buffer ->
            for ((i, value) in intArrayOf(30, 31, 32, 33).withIndex()) {
                buffer.put((i / 2) * 4 + (i % 2) * 2, value.toByte())
            }
        }
        val i420 = ByteBuffer.allocateDirect(24)
        // check throws IllegalStateException if the native call returns false, before any content
        // is compared.
        check(
            NativeAomBridge.nativeCopyYuv420ToI420(
                y,
                0,
                y.capacity(),
                4,
                1,
                u,
                0,
                u.capacity(),
                4,
                2,
                v,
                0,
                v.capacity(),
                4,
                2,
                4,
                4,
                i420,
                4,
                4,
            ),
        )
        val actual = ByteArray(24) { index -> i420.get(index) }
        val expected = ByteArray(24) { index ->
            when (index) {
                in 0..15 -> index.toByte()
                in 16..19 -> (index + 20 - 16).toByte()
                else -> (index + 30 - 20).toByte()
            }
        }
        // A mismatch throws, which the caller's runCatching turns into the libaom FAILED line.
        check(actual.contentEquals(expected)) { "Native YUV conversion mismatch" }
    }

    private companion object {
        const val EXTRA_CUE = "cue"
        const val CUE_STOP = "stop"
        const val CUE_NATIVE_PROBE = "native_probe"
        /**
         * These durations also set how long the worker waits before releasing the tone.
         */
        const val START_TONE_MS = 1_800
        const val STOP_TONE_MS = 1_000
    }
}
