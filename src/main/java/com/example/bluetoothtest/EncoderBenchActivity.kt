/*
 * Runs an encoder benchmark with no Bluetooth link. onCreate starts a worker thread, and that
 * thread parses the launch extras into a request, picks a codec from the candidate encoders, plans
 * the run from that codec's capabilities and checks the raw fixture file. It then drives a
 * CameraVideoEncoder fed from the file for the requested number of seconds. The encoder's packet
 * callback feeds a meter, and once per second the worker samples the meter, battery and thermal
 * state into a log line. Every early stop goes through refuse, while a full run ends with an "ok"
 * or "failed" summary and finishes the task.
 */
package com.example.bluetoothtest

import android.app.Activity
import android.content.Intent
import android.content.IntentFilter
import android.media.MediaCodecList
import android.os.BatteryManager
import android.os.Bundle
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import android.widget.TextView
import androidx.camera.viewfinder.view.ViewfinderView
import java.io.File
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread

/**
 * Deviceless encoder work bench: a raw fixture is fed through the full
 * [CameraVideoEncoder] stack, its output drained and counted, never transmitted.
 * The request comes from the launch Intent extras; progress and the summary are
 * written as `BluetoothVideo` log lines. While the bench runs, [EncoderBenchGuard]
 * records any Bluetooth start, which fails the run. Debug builds only.
 */
class EncoderBenchActivity : Activity() {
    /**
     * The bench thread, kept so onDestroy can interrupt it. An interrupt that lands in the loop's
     * Thread.sleep ends sampling and marks the run "interrupted".
     */
    private var worker: Thread? = null

    // A destroyed Activity's view is not touched.
    private lateinit var status: TextView

    /**
     * emit is called from the worker thread, so the text change is posted to the UI thread.
     */
    private fun show(text: String) {
        runOnUiThread { if (!isDestroyed) status.text = text }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Activated before the debug and saved-state check, so even an Activity that finishes at
        // once pairs this with the deactivate in onDestroy.
        EncoderBenchGuard.activate()

        // No release-build entry point, and no restart from saved state.
        if (savedInstanceState != null || !BuildConfig.DEBUG) {
            finish()
            return
        }

        // Keeps the display on for the whole timed run.
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        status = TextView(this).apply {
            text = "Encoder bench (no Bluetooth)"
            textSize = 14f
            setPadding(32, 64, 32, 32)
        }
        setContentView(status)

        // Built here on the main thread and handed to the worker for the encoder; it is never
        // added to the content view.
        val viewfinder = ViewfinderView(this)
        // The extras are read on the main thread before the worker starts, and the worker only
        // gets this map.
        val extras = EncoderBenchLaunch.extras(intent)
        worker = thread(name = "EncoderBench") { run(extras, viewfinder) }
    }

    override fun onDestroy() {
        // If the interrupt arrives outside the sleep, the thread's interrupt flag stays set, and
        // the next Thread.sleep throws at once.
        worker?.interrupt()
        EncoderBenchGuard.deactivate()
        super.onDestroy()
    }

    /**
     * The full line goes to the log, and the screen gets it without the summary prefix, cut to 400
     * characters.
     */
    private fun emit(line: String) {
        Log.i("BluetoothVideo", line)
        show(line.removePrefix("BENCHMARK encoder_bench: ").take(400))
    }

    /**
     * Maps the platform thermal status to a short name; an unknown code such as 9 becomes
     * "status9", and a missing PowerManager gives "unavailable".
     */
    private fun thermalName(): String {
        val powerManager = getSystemService(PowerManager::class.java) ?: return "unavailable"
        return when (val thermalStatus = powerManager.currentThermalStatus) {
            PowerManager.THERMAL_STATUS_NONE -> "none"
            PowerManager.THERMAL_STATUS_LIGHT -> "light"
            PowerManager.THERMAL_STATUS_MODERATE -> "moderate"
            PowerManager.THERMAL_STATUS_SEVERE -> "severe"
            PowerManager.THERMAL_STATUS_CRITICAL -> "critical"
            PowerManager.THERMAL_STATUS_EMERGENCY -> "emergency"
            PowerManager.THERMAL_STATUS_SHUTDOWN -> "shutdown"
            else -> "status$thermalStatus"
        }
    }

    /**
     * Combines BatteryManager current properties with the last sticky ACTION_BATTERY_CHANGED
     * broadcast. Each value is null when it cannot be read, never a made-up 0.
     */
    private fun readBattery(): BatteryReading {
        // Long.MIN_VALUE is the platform's "property not supported" answer.
        fun property(id: Int): Long? =
            runCatching { getSystemService(BatteryManager::class.java)?.getLongProperty(id) }
                .getOrNull()
                ?.takeIf { it != Long.MIN_VALUE }

        // Registering a null receiver only returns the sticky Intent and registers nothing.
        val sticky = runCatching {
            registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        }.getOrNull()

        fun extra(name: String): Int? =
            sticky?.takeIf { it.hasExtra(name) }?.getIntExtra(name, 0)

        return BatteryReading(
            property(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW),
            property(BatteryManager.BATTERY_PROPERTY_CURRENT_AVERAGE),
            extra("voltage"),
            extra("plugged"),
            extra("status"),
            extra("temperature"),
        )
    }

    /**
     * Emits a "refused" summary with no totals, zero run time and the current guard violation
     * count, then finishes the task. Every caller returns right after it.
     */
    private fun refuse(
        reason: String,
        codec: String,
        requested: List<Pair<String, String>>,
        effective: List<Pair<String, String>>,
    ) {
        emit(
            EncoderBenchLines.summary(
                "refused",
                reason,
                codec,
                requested,
                effective,
                null,
                0L,
                thermalName(),
                0.0,
                EncoderBenchGuard.violations,
            )
        )
        finishBench()
    }

    /**
     * Also removes the task from recents; skipped when the Activity is already destroyed.
     */
    private fun finishBench() = runOnUiThread { if (!isDestroyed) finishAndRemoveTask() }

    /**
     * Runs on the worker thread. Each check below either refuses and returns or passes on to the
     * next, so the encoder is only built after the request, codec, plan and fixture are all
     * accepted.
     */
    private fun run(extras: Map<String, Any>, viewfinder: ViewfinderView) {
        val parsed = EncoderBenchSpec.parse(extras)
        val request = parsed.request
        if (request == null) {
            // A request that does not parse has no codec yet, so the summary names "n/a" and all
            // its parse issues joined with "; ".
            refuse(parsed.issues.joinToString("; "), "n/a", emptyList(), emptyList())
            return
        }
        val requested = EncoderBenchSpec.requestedPairs(request)

        // Four encoder sources are concatenated; nativeLibvpx may be null and listOfNotNull then
        // drops it.
        val candidates = VideoCodec.allMediaCodecEncoders() +
            VideoCodec.availableEncoders().filter { it.backend == VideoEncoderBackend.NATIVE_LIBAOM } +
            VideoCodec.benchOnlyMediaCodecEncoders() +
            listOfNotNull(VideoCodec.nativeLibvpx())
        val (match, codecReason) = EncoderBenchSpec.resolveCodec(
            request.codec,
            candidates.map { codec ->
                BenchCodecCandidate(
                    codec.encoderName,
                    codec.mimeType,
                    codec.backend == VideoEncoderBackend.NATIVE_LIBAOM,
                    codec.protocolId == -1,
                    codec.backend == VideoEncoderBackend.NATIVE_LIBVPX,
                )
            },
        )
        // The chosen candidate is mapped back by encoder name with first, so if two sources share
        // a name, the earlier one in the list wins.
        val videoCodec = match?.let { candidate ->
            candidates.first { it.encoderName == candidate.encoderName }
        }
        if (videoCodec == null) {
            // With no reason from resolveCodec, "codec_unavailable" is used, and the codec field
            // shows the requested name or "auto".
            refuse(codecReason ?: "codec_unavailable", request.codec ?: "auto", requested, emptyList())
            return
        }

        // The plan checks the request against the codec's capabilities. Any refusal stops the run,
        // and the summary shows both the requested and the effective settings.
        val plan = EncoderBenchSpec.plan(request, capsFor(videoCodec, request))
        if (plan.refusals.isNotEmpty()) {
            refuse(plan.refusals.joinToString("; "), videoCodec.encoderName, plan.requested, plan.effective)
            return
        }

        val file = File(request.rawPath)
        // Raw size falls back to the encode size, e.g. rawWidth null and width 1280 give a
        // declared width of 1280.
        val declared = (request.rawWidth ?: request.width) to (request.rawHeight ?: request.height)
        // A path that is not a regular file is checked with a length of 0.
        val fixture = RawFixtureGeometry.check(
            if (file.isFile) file.length() else 0L,
            declared.first,
            declared.second,
            request.width,
            request.height,
        )
        // Logged before the refusal test, so the geometry line also appears for a missing or
        // rejected fixture.
        Log.i(
            "BluetoothVideo",
            RawFixtureGeometry.line(file.name, file.length(), declared, request.width, request.height, fixture),
        )
        if (!file.isFile || !fixture.ok) {
            val reason = if (file.isFile) {
                "raw_fixture_refused: ${fixture.reason}"
            } else {
                "raw_fixture_missing: ${request.rawPath}"
            }
            refuse(reason, videoCodec.encoderName, plan.requested, plan.effective)
            return
        }

        // Set on the shared DebugTunables before the encoder is built, so that construction and
        // start already see them.
        DebugTunables.bitrateModeOverride = plan.bitrateModeOverride
        DebugTunables.intraRefreshFrames = request.intraRefreshFrames
        // Kbps become bits per second here, e.g. 2500 becomes 2,500,000.
        val settings = VideoSettings(
            VideoResolution(request.width, request.height, "${request.height}p"),
            request.fps,
            request.bitrateKbps * 1000,
            500,
        )
        val meter = EncoderBenchMeter()
        val powerMeter = EncoderBenchPowerMeter()
        // Written by the encoder's failure callback and read by the sampling loop on this thread,
        // hence atomic.
        val failure = AtomicReference<String?>(null)
        // The packet callback takes latency as the packet's presentation time measured against
        // elapsedRealtimeNanos in microseconds: with now 10,050,000 and packet time 10,000,000 it
        // gives 50 ms. Readings between -5 and 0 ms count as 0, and readings outside that window
        // up to 60 s give no sample.
        val encoder = CameraVideoEncoder(
            this,
            viewfinder,
            CameraLens.BACK,
            videoCodec,
            settings,
            0,
            null,
            { flags: Int, timeUs: Long, bytes: ByteArray ->
                val nowUs = SystemClock.elapsedRealtimeNanos() / 1000L
                // Implausible presentation times give no latency sample.
                val latencyMs = ((nowUs - timeUs) / 1000.0)
                    .takeIf { it > -5.0 && it < 60_000.0 }
                    ?.coerceAtLeast(0.0)
                // Flag bit 2 marks codec config, bit 1 a key frame.
                meter.onPacket(
                    SystemClock.elapsedRealtime(),
                    bytes.size,
                    (flags and 2) != 0,
                    (flags and 1) != 0,
                    latencyMs,
                )
            },
            { message: String -> Log.i("BluetoothVideo", "Encoder bench: $message") },
            rateControl = plan.rateControl,
            scaleMode = VideoScaleMode.FILL,
            onFailure = { error: Throwable ->
                failure.set("encoder_failure: ${error.message ?: error.javaClass.simpleName}")
            },
            debugRawInputFile = file,
            rawGeometry = declared,
            bench = EncoderBenchOverrides(
                request.keyFrameIntervalSeconds,
                request.libaomCpuUsed,
                request.libaomThreads,
            ),
        )

        // Taken before start(), so start-up time counts toward the first second's window and
        // toward runMs.
        val startedMs = SystemClock.elapsedRealtime()
        try {
            encoder.start()
        } catch (error: Exception) {
            // A failed start still closes the encoder, and any error from close is ignored.
            runCatching { encoder.close() }
            refuse(
                "encoder_start_failed: ${error.message ?: error.javaClass.simpleName}",
                videoCodec.encoderName,
                plan.requested,
                plan.effective,
            )
            return
        }

        // One sample line per elapsed second, paced against the start time.
        var lastTickMs = startedMs
        var second = 0
        var interrupted = false
        // Sampling stops at the requested duration, as soon as the encoder reports a failure, or
        // when the sleep is interrupted.
        while (second < request.durationSeconds && failure.get() == null) {
            // The due time is counted from the start, not from the last tick, so lateness does not
            // add up. E.g. with a start of 5000 ms, second 2 is due at 8000 ms, and a tick that is
            // already late skips the sleep.
            val dueMs = (second + 1) * 1000L + startedMs
            val sleepMs = dueMs - SystemClock.elapsedRealtime()
            if (sleepMs > 0L) {
                try {
                    Thread.sleep(sleepMs)
                } catch (e: InterruptedException) {
                    interrupted = true
                    break
                }
            }
            val nowMs = SystemClock.elapsedRealtime()
            second++
            val windowMs = nowMs - lastTickMs
            // The window is the real time since the previous tick, e.g. 1003 ms, and not a fixed
            // 1000.
            val window = meter.sample(windowMs)
            lastTickMs = nowMs
            val readback = encoder.benchReadback()
            val power = BenchPower.sample(readBattery())
            // Each power sample is added with its window length and the window's frame count.
            powerMeter.add(power, windowMs, window.frames)
            emit(
                EncoderBenchLines.sample(
                    second,
                    videoCodec.encoderName,
                    plan.requested,
                    EncoderBenchSpec.effectiveAfterStart(plan, request, readback),
                    window,
                    readback.rawInputDrops,
                    thermalName(),
                    power,
                )
            )
        }

        // The run time is measured before close, so close time is not part of the run.
        val runMs = SystemClock.elapsedRealtime() - startedMs
        // The final readback is taken while the encoder is still open.
        val readback = encoder.benchReadback()
        runCatching { encoder.close() }
        val total = meter.total(runMs)
        // Checked in order: any Bluetooth start seen by the guard fails the run first, then an
        // encoder failure, then an interrupt, then a run with zero frames.
        val (result, reason) = when {
            EncoderBenchGuard.violations > 0 -> "failed" to
                "bluetooth_start_during_bench: " + EncoderBenchGuard.violationSites().joinToString(",")
            failure.get() != null -> "failed" to failure.get()
            interrupted -> "failed" to "interrupted"
            total.frames == 0 -> "failed" to "no_frames_encoded"
            else -> "ok" to null
        }
        emit(
            EncoderBenchLines.summary(
                result,
                reason,
                videoCodec.encoderName,
                plan.requested,
                EncoderBenchSpec.effectiveAfterStart(plan, request, readback),
                total,
                readback.rawInputDrops,
                thermalName(),
                runMs / 1000.0,
                EncoderBenchGuard.violations,
                powerMeter.summary(),
            )
        )
        finishBench()
    }

    /**
     * Native backends are never reported as hardware, and their size/rate and intra-refresh
     * answers are null. For MediaCodec the encoder is found by name in ALL_CODECS; if it cannot be
     * found or queried, the mode set is empty and both answers are null.
     */
    private fun capsFor(codec: VideoCodec, request: EncoderBenchRequest): EncoderBenchCaps {
        if (codec.backend.isNative) {
            return EncoderBenchCaps(
                codec.encoderName,
                codec.mimeType,
                false,
                codec.backend == VideoEncoderBackend.NATIVE_LIBAOM,
                codec.supportedBitrateModes,
                codec.resolveBitrateMode(EncoderRateControl.AUTOMATIC),
                null,
                null,
                codec.backend == VideoEncoderBackend.NATIVE_LIBVPX,
            )
        }
        // The supported mode set is built in ascending mode order, and a mode whose query throws
        // counts as unsupported.
        val info = MediaCodecList(MediaCodecList.ALL_CODECS).codecInfos
            .firstOrNull { it.name == codec.encoderName }
        val capabilities = info?.let {
            runCatching { it.getCapabilitiesForType(codec.mimeType) }.getOrNull()
        }
        // Bitrate modes 0..3: CQ, VBR, CBR, CBR_FD.
        val modes = (0..3).filterTo(LinkedHashSet()) { mode ->
            runCatching { capabilities?.encoderCapabilities?.isBitrateModeSupported(mode) }
                .getOrNull() == true
        }
        return EncoderBenchCaps(
            codec.encoderName,
            codec.mimeType,
            codec.hardwareAccelerated,
            false,
            modes,
            codec.resolveBitrateMode(EncoderRateControl.AUTOMATIC),
            runCatching {
                capabilities?.videoCapabilities?.areSizeAndRateSupported(
                    request.width,
                    request.height,
                    request.fps.toDouble(),
                )
            }.getOrNull(),
            runCatching { capabilities?.isFeatureSupported("intra-refresh") }.getOrNull(),
        )
    }
}
