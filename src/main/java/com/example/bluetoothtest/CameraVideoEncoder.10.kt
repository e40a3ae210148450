package com.example.bluetoothtest

import android.content.Context
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CaptureRequest
import android.media.MediaFormat
import android.os.Handler
import android.os.SystemClock
import android.util.Log
import android.view.Surface
import androidx.camera.viewfinder.view.ViewfinderView
import java.io.Closeable
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.Pair

class CameraVideoEncoder(
    private val context: Context,
    private val viewfinder: ViewfinderView,
    private val cameraLens: CameraLens,
    private val videoCodec: VideoCodec,
    private val settings: VideoSettings,
    private val deviceTraits: DeviceTraits,
    private val onStatus: (String) -> Unit,
    private val reusableViewfinderSurface: Pair<Surface, CameraViewfinderSurface>?,
    private val rateControl: EncoderRateControl,
    private val scaleMode: VideoScaleMode,
    private val onFailure: (Throwable) -> Unit,
    private val debugRawInputFile: File?,
    private val gpuScale: GpuScaleRequest?,
    private val onSoftwareShortfall: ((SoftwareShortfallMark, SoftwareShortfallVerdict) -> Unit)?
) : Closeable {
    /**
     * Stall checks, the cadence reporting state and the listener's posted work all run on this
     * handler.
     */
    private val worker: Handler = bluetoothCoreWorker("BluetoothVideoEncoder")
    private val closed = AtomicBoolean()
    @Volatile
    private var lastMaximumFps = settings.fps
    @Volatile
    private var activeBitrate = settings.bitRate
    private val rateTrim = EncoderRateTrim()
    private var bitrateAdjuster: EncoderBitrateAdjuster? = null
    private var activeBitrateMode: Int? = null
    private var activeComplexity: Int? = null
    private var usesNativeEncoder = false
    private var nativeLabel: String = ""
    private var nativeSpeedGovernor: NativeEncoderSpeedGovernor? = null
    private val nativeCopyLatency = RollingLatencyStats()
    private val nativeEncodeLatency = RollingLatencyStats()
    private var nativeInputDrops = 0
    private var softwareShortfall: SoftwareShortfallWindows? = null
    private var softwareShortfallDropsAtWindowStart = 0L
    private val encodedFrameInterval = RollingLatencyStats()
    private val captureToEncodedOutput = RollingLatencyStats()
    private val inputToEncodedOutput = RollingLatencyStats()
    private val captureToCodecInput = RollingLatencyStats()
    private val yuvCopyLatency = RollingLatencyStats()
    private var cadenceReportStartedNs = 0L
    private var cadenceReportFrames = 0
    private var cadenceReportBytes = 0L
    private var sensorFrameDurationNs: Long? = null
    private var exposureTimeNs: Long? = null
    @Volatile
    private var fpsFollow: CallFpsFollow? = null
    private var cameraPipelineDepth: Byte? = null
    private var gpuActive = false
    private var gpuCapture: GpuScaleCapture? = null
    private var surfaceCaptureLoss: SurfaceCaptureLoss? = null
    private var copyCaptureLoss: CopyPathCaptureLoss? = null
    private var rawInputDrops = 0L
    @Volatile
    private var activeEncoderName: String? = null
    @Volatile
    private var lastOutputFormat: MediaFormat? = null
    private var cameraTimestampSource: Int? = null
    private var codecPresentationTimeOffsetUs: Long? = null
    private var gpuStartedNs = 0L
    private var gpuResetMs = 0.0
    private var encoderSurface: Surface? = null
    @Volatile
    private var retainGpuCaptureOnClose = false
    // Active camera template: 3 (RECORD) until a no-frame stall falls back
    // to 1 (PREVIEW) and the capture session is rebuilt.
    private var captureTemplate = 3
    // Identifies the current capture session; stall checks and callbacks from
    // a replaced session are ignored.
    internal var captureSessionGeneration = 0
    private lateinit var activePlan: CameraStreamPlan
    private val framesEncoded = AtomicLong()
    private val stallLadder = FrameStallLadder()
    private val stallChecks = mutableListOf<Runnable>()
    private var stallReportedGeneration = -1

    private fun cancelStallChecks() {
        stallChecks.forEach(worker::removeCallbacks)
        stallChecks.clear()
    }

    // One-shot stall checks per capture session, at +1.5 s and +2 s.
    private fun armStallWatchdog(generation: Int) {
        // Checks from the previous session are removed first, so only this session's two checks
        // are pending.
        cancelStallChecks()
        // Skipped for raw-input fixtures, the GPU path, or when the policy flag is off.
        if (debugRawInputFile != null || gpuActive ||
            !CameraPolicy.isOn("camera-frame-stall-watchdog", deviceTraits)
        ) return
        // Frames are counted relative to this snapshot, so frames from an earlier session do not
        // hide a stall.
        val baseFrames = framesEncoded.get()
        val armedMs = SystemClock.elapsedRealtime()
        for (delayMs in longArrayOf(1500, 2000)) {
            // The generation lets a check from a replaced session ignore itself.
            val check = Runnable { checkFrameStall(generation, baseFrames, armedMs) }
            stallChecks += check
            worker.postDelayed(check, delayMs)
        }
    }

    private fun checkFrameStall(generation: Int, baseFrames: Long, armedMs: Long) {
        // Each generation is reported at most once; if the 1.5 s check already fired, the 2 s
        // check returns here.
        if (closed.get() || generation != captureSessionGeneration ||
            stallReportedGeneration == generation
        ) return
        val elapsedMs = SystemClock.elapsedRealtime() - armedMs
        val frames = (framesEncoded.get() - baseFrames).toInt()
        val verdict = FrameStallWatchdog.verdict(elapsedMs, frames)
        if (verdict == FrameStallWatchdog.Verdict.OK) return
        stallReportedGeneration = generation
        val step = stallLadder.next()
        Log.w(
            "BluetoothVideo",
            FrameStallWatchdog.benchmarkLine(
                verdict,
                elapsedMs,
                frames,
                templateName(),
                activePlan.streams,
                stallLadder.responseLabel(step)
            )
        )
        // Other ladder steps are only logged; just the preview step changes the template and
        // rebuilds the session.
        if (step == FrameStallLadder.Step.TEMPLATE_PREVIEW) {
            // No frames under RECORD: fall back to PREVIEW and rebuild the session.
            captureTemplate = CaptureRequest.TEMPLATE_PREVIEW
            onStatus("Camera delivered no frames; retrying with the preview template.")
            rebuildCaptureSession()
        }
    }

    /**
     * Bitrate is shown in whole kbps by integer division: 2,500,000 gives 2500. Complexity and
     * cpu-used appear only when set.
     */
    private fun streamingStatus(cameraFps: String): String = "Streaming ${videoCodec.displayName} at " +
        "${settings.resolution.width}×${settings.resolution.height}, ${settings.fps} FPS, " +
        "${settings.bitRate / 1000} kbps, ${settings.latencyMs} ms budget, ${rateControl.label} mode " +
        "$activeBitrateMode${activeComplexity?.let { ", complexity $it" }.orEmpty()}" +
        "${nativeSpeedGovernor?.let { ", $nativeLabel cpu-used ${it.cpuUsed}" }.orEmpty()} ($cameraFps)"

    fun retainCaptureForRestart() {
        retainGpuCaptureOnClose = true
    }

    @Throws(CameraAccessException::class, InterruptedException::class)
    private fun startGpuCapture() {
        // Preconditions: a GPU scale request exists and the encoder input surface is already set;
        // either missing throws IllegalStateException.
        val request = checkNotNull(gpuScale)
        val surface = checkNotNull(encoderSurface) {
            "GPU scale needs the encoder's input surface"
        }
        val capture = try {
            GpuScaleCapture.obtain(
            context,
            viewfinder,
            cameraLens,
            scaleMode,
            request,
            this.reusableViewfinderSurface
        )
        } catch (error: Throwable) {
            // The reusable viewfinder surface is closed before rethrowing, so it is not left open
            // when obtain fails.
            reusableViewfinderSurface?.second?.close()
            throw error
        }
        gpuCapture = capture
        capture.attach(this, surface, settings.resolution.width, settings.resolution.height, gpuListener)
        // gpuStartedNs must be set before codec creation for this to span create, configure, start
        // and attach; 42,500,000 ns logs as 42.5 ms.
        gpuResetMs = (System.nanoTime() - gpuStartedNs) / 1e6
        Log.i(
            "BluetoothVideo",
            "BENCHMARK gpu_scale: rung=${settings.resolution.width}x${settings.resolution.height} | " +
                "encoderResetMs=${String.format("%.1f", gpuResetMs)} " +
                "(codec create+configure+start+attach) | " +
                "session=${request.session.width}x${request.session.height}@${request.fps} | " +
                capture.statsLine()
        )
    }

    /**
     * After close, failures are dropped without a status update or callback.
     */
    fun notifyFailure(message: String, error: Throwable = IllegalStateException(message)) {
        if (closed.get()) return
        onStatus(message)
        onFailure(error)
    }

    /**
     * The offset is measured once, on the first frame, and cached; every later frame reuses it, so
     * a clock pairing that is off on that first sample shifts all timestamps by the same amount.
     */
    private fun normalizedCodecPresentationTimeUs(rawUs: Long, anchorElapsedUs: Long): Long {
        val anchorNanoUs = System.nanoTime() / 1_000L
        val offsetUs = codecPresentationTimeOffsetUs ?: codecPresentationTimeEpochOffsetUs(
            rawPresentationTimeUs = rawUs,
            anchorElapsedRealtimeUs = anchorElapsedUs,
            anchorNanoTimeUs = anchorNanoUs
        ).also { measured ->
            codecPresentationTimeOffsetUs = measured
            Log.i(
                "BluetoothVideo",
                "Encoder clock: raw PTS=$rawUs us, elapsed=$anchorElapsedUs us, " +
                    "nano=$anchorNanoUs us, offset=$measured us"
            )
            if (measured != 0L) {
                Log.i(
                    "BluetoothVideo",
                    "Normalized $activeEncoderName video timestamps to " +
                        "the elapsed-realtime A/V epoch."
                )
            }
        }
        // A zero offset means the raw codec PTS is returned unchanged.
        return rawUs + offsetUs
    }

    private fun reportEncoderCadenceIfDue() {
        val nowNs = System.nanoTime()
        val elapsedNs = nowNs - cadenceReportStartedNs
        // Counters keep accumulating until a window of at least 5 s has passed; nothing is reset
        // on an early return.
        if (elapsedNs < 5_000_000_000L) return
        // When onWindow returns true, the follow state is logged and the frame rate is reapplied
        // with the last maximum.
        fpsFollow?.let { follow ->
            if (follow.onWindow(
                    frameDurationMs = sensorFrameDurationNs?.div(1e6),
                    exposureMs = exposureTimeNs?.div(1e6)
                )
            ) {
                Log.i(
                    "BluetoothVideo",
                    (if (BuildConfig.DEBUG) "BENCHMARK " else "") +
                        follow.line(
                            sensorFrameDurationNs?.div(1e6),
                            exposureTimeNs?.div(1e6)
                        )
                )
                updateFrameRate(lastMaximumFps)
            }
        }
        val elapsedSeconds = elapsedNs / 1_000_000_000.0
        // For example, 150 frames and 625,000 bytes over 5.0 s give 30.0 FPS and 1000 kbps.
        val fps = cadenceReportFrames / elapsedSeconds
        val kbps = cadenceReportBytes * 8.0 / elapsedSeconds / 1_000.0
        val cadence = encodedFrameInterval.snapshot()
        // "capture-to-output" is claimed only when camera timestamps use the realtime source and
        // the codec offset measured zero, so both ends share one clock; otherwise the label marks
        // the figure as unverified.
        val outputMetric = when {
            debugRawInputFile != null -> "raw-input-to-output"
            cameraTimestampSource == android.hardware.camera2.CameraMetadata
                .SENSOR_INFO_TIMESTAMP_SOURCE_REALTIME &&
                codecPresentationTimeOffsetUs == 0L -> "capture-to-output"
            else -> "raw-PTS age (clock unverified)"
        }
        val outputLatency = captureToEncodedOutput.snapshot()
        val outputTiming = if (outputLatency.samples > 0) {
            "$outputMetric p50/p95/max %.1f/%.1f/%.1f ms".format(
                outputLatency.p50Ms,
                outputLatency.p95Ms,
                outputLatency.maxMs
            )
        } else {
            "$outputMetric unavailable"
        }
        val submitLatency = inputToEncodedOutput.snapshot()
        val codecTiming = if (submitLatency.samples > 0) {
            ", codec input-to-output p50/p95/max %.1f/%.1f/%.1f ms".format(
                submitLatency.p50Ms,
                submitLatency.p95Ms,
                submitLatency.maxMs
            )
        } else {
            ", codec input-to-output unavailable"
        }
        val cameraTiming = if (BuildConfig.DEBUG) {
            val ageSnapshot = captureToCodecInput.snapshot()
            val copy = yuvCopyLatency.snapshot()
            ", capture-to-input p50/p95 %.1f/%.1f ms (%d samples), YUV copy p95 %.1f ms, exposure %s ms, sensor frame %s ms, pipeline depth %s".format(
                ageSnapshot.p50Ms,
                ageSnapshot.p95Ms,
                ageSnapshot.samples,
                copy.p95Ms,
                exposureTimeNs?.let { it / 1_000_000.0 }?.toString() ?: "unavailable",
                sensorFrameDurationNs?.let { it / 1_000_000.0 }?.toString() ?: "unavailable",
                cameraPipelineDepth ?: "unavailable"
            )
        } else {
            ""
        }
        val nativeTiming = (if (usesNativeEncoder) {
            val copy = nativeCopyLatency.snapshot()
            val encode = nativeEncodeLatency.snapshot()
            ", native copy p95 %.1f ms, encode p95 %.1f ms, capture drops %d".format(
                copy.p95Ms,
                encode.p95Ms,
                nativeInputDrops
            )
        } else {
            // On the non-native path the surface-capture loss field takes precedence over the
            // copy-path one; neither present gives an empty field.
            surfaceCaptureLoss?.periodicField()
                ?: copyCaptureLoss?.periodicField()
                ?: ""
        }) + layeringSummary() + quantizerSummary()
        Log.i(
            "BluetoothVideo",
            "Encoder output: %.1f FPS, %.0f kbps, PTS cadence ".format(fps, kbps) +
                "p50/p95/max %.1f/%.1f/%.1f ms, ".format(
                    cadence.p50Ms,
                    cadence.p95Ms,
                    cadence.maxMs
                ) +
                "$outputTiming$codecTiming$nativeTiming$cameraTiming" +
                if (debugRawInputFile != null) ", raw input drops $rawInputDrops" else ""
        )
        gpuCapture?.let { capture ->
            Log.i(
                "BluetoothVideo",
                "BENCHMARK gpu_scale: rung=${settings.resolution.width}x" +
                    "${settings.resolution.height} | encoderResetMs=" +
                    "${String.format("%.1f", gpuResetMs)} | ${capture.statsLine()}"
            )
        }
        // Rate trim runs only in AUTOMATIC mode with the tunable on and no bitrateAdjuster, so it
        // never sets the target alongside the adjuster.
        if (rateControl == EncoderRateControl.AUTOMATIC &&
            DebugTunables.encoderRateTrim && bitrateAdjuster == null
        ) {
            val requested = activeBitrate
            // Trim receives the window's output in bits per second, not kbps.
            rateTrim.onWindow(requested, cadenceReportBytes * 8.0 / elapsedSeconds)
                ?.let { target ->
                    Log.i(
                        "BluetoothVideo",
                        "Encoder rate trim: output %.0f kbps for %d kbps requested; encoder target now %d kbps".format(
                            cadenceReportBytes * 8.0 / elapsedSeconds / 1_000.0,
                            requested / 1_000,
                            target / 1_000
                        )
                    )
                    applyEncoderTarget(target)
                }
        }
        softwareShortfall?.let { shortfall ->
            val drops = nativeInputDrops + rawInputDrops
            // The drop counters are cumulative, so only the increase since the last window is
            // passed on: 12 at the last window and 15 now give 3.
            val deltaDrops = drops - softwareShortfallDropsAtWindowStart
            softwareShortfallDropsAtWindowStart = drops
            val snap = nativeEncodeLatency.snapshot()
            fun <T> orDefault(value: T?, default: T): T = value ?: default
            shortfall.onWindow(
                outputFps = cadenceReportFrames / elapsedSeconds,
                minimumFps = minOf(
                    settings.fps,
                    orDefault(lastMaximumFps, Int.MAX_VALUE),
                    orDefault(fpsFollow?.effectiveFps, Int.MAX_VALUE)
                ).coerceAtLeast(1),
                cameraFrameIntervalMs = orDefault(
                    if (debugRawInputFile == null) sensorFrameDurationNs?.div(1e6) else null,
                    null
                ),
                encodeP95Ms = if (snap.samples > 0) snap.p95Ms else null,
                captureDropsInWindow = deltaDrops
            )?.let { verdict ->
                onSoftwareShortfall?.invoke(
                    SoftwareShortfallMark(
                        activeEncoderName,
                        settings.resolution.width,
                        settings.resolution.height,
                        settings.fps
                    ),
                    verdict
                )
            }
        }
        // The window restarts only after every consumer above has read this window's counts.
        cadenceReportStartedNs = nowNs
        cadenceReportFrames = 0
        cadenceReportBytes = 0L
    }

    /**
     * Test hook: reads back values from the encoder's last output format and
     * the live native encoder settings.
     */
    internal fun benchReadback(): EncoderBenchReadback {
        val format = lastOutputFormat
        val intraPeriod = benchReadbackIntOf(format, this, MediaFormat.KEY_INTRA_REFRESH_PERIOD)
        val bitrateMode = benchReadbackIntOf(format, this, MediaFormat.KEY_BITRATE_MODE)
        val bitrateBps = benchReadbackIntOf(format, this, MediaFormat.KEY_BIT_RATE)
        val frameRate = benchReadbackIntOf(format, this, MediaFormat.KEY_FRAME_RATE)
        val iFrameInterval = benchReadbackIntOf(format, this, MediaFormat.KEY_I_FRAME_INTERVAL)
        // CPU-used and thread count are null unless the native encoder is active.
        val cpuUsed = nativeSpeedGovernor.takeIf { usesNativeEncoder }?.cpuUsed
        val nativeThreads =
            if (usesNativeEncoder) nativeThreadCount(settings.resolution) else null
        return EncoderBenchReadback(
            intraRefreshPeriod = intraPeriod,
            bitrateMode = bitrateMode,
            bitrateBps = bitrateBps,
            frameRate = frameRate,
            iFrameIntervalSeconds = iFrameInterval,
            nativeCpuUsed = cpuUsed,
            nativeThreads = nativeThreads,
            rawInputDrops = rawInputDrops
        )
    }

    private val gpuListener = object : GpuScaleCapture.Listener {
        // This runs directly rather than posted: it zeroes the frame count and removes every
        // pending worker task, stall checks included.
        override fun onSessionClosed(generation: Int) {
            framesEncoded.set(0)
            worker.removeCallbacksAndMessages(null)
        }

        override fun onEncoderRestartNeeded(payload: EncoderCommand.RestartWithFrameRate) {
            // The frame-rate change is applied on the worker thread.
            worker.post { updateFrameRate(payload.frameRate) }
        }

        override fun onOutputResize(width: Int, height: Int, bitRate: Int, captureGeneration: Int) {
            worker.post {
                // Events from a replaced capture session or after close are only logged.
                if (!closed.get() && captureGeneration == captureSessionGeneration) {
                    lastOutputFormat = null  // the resized encoder reports its own format
                    // The cadence window restarts so the next report covers only frames at the new
                    // size.
                    cadenceReportStartedNs = System.nanoTime()
                    cadenceReportFrames = 0
                    cadenceReportBytes = 0L
                    onStatus("Streaming at ${width}×${height} after output resize")
                } else {
                    Log.i("BluetoothVideo", "Ignored stale output resize ${width}x$height")
                }
            }
        }

        // Same handling as a resize: stale generations are ignored and the cadence window
        // restarts.
        override fun onSourceChanged(width: Int, height: Int, bitRate: Int, captureGeneration: Int) {
            worker.post {
                if (!closed.get() && captureGeneration == captureSessionGeneration) {
                    lastOutputFormat = null
                    cadenceReportStartedNs = System.nanoTime()
                    cadenceReportFrames = 0
                    cadenceReportBytes = 0L
                    onStatus("Streaming at ${width}×${height} after source change")
                } else {
                    Log.i("BluetoothVideo", "Ignored stale ${width}x$height source change $captureGeneration")
                }
            }
        }

        override fun onFailure(error: Throwable, generation: Int) {
            worker.post {
                // A failure is reported only for the current session; stale ones are logged and
                // dropped.
                if (!closed.get() && generation == captureSessionGeneration) {
                    Log.e("BluetoothVideo", "GPU scale failure", error)
                    notifyFailure(encodingFailureMessage(activeEncoderName, error), error)
                } else {
                    Log.i("BluetoothVideo", "Ignored stale GPU failure $generation")
                }
            }
        }
    }
}
