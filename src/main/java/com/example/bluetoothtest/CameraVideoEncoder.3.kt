package com.example.bluetoothtest

import android.annotation.SuppressLint
import android.content.Context
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Log
import android.util.Range
import android.view.Surface
import androidx.camera.viewfinder.view.ViewfinderView
import org.json.JSONObject
import java.io.Closeable
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.util.ArrayDeque
import java.util.LinkedHashMap
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max
import kotlin.math.roundToLong

@SuppressLint("MissingPermission")
class CameraVideoEncoder(
    private val context: Context,
    private val viewfinder: ViewfinderView,
    private val cameraLens: CameraLens,
    private val videoCodec: VideoCodec,
    private val settings: VideoSettings,
    referenceFrameLimit: Int,
    private val debugTraceSessionName: String?,
    private val onPacket: (encodedFlags: Int, presentationTimeUs: Long, packetPayload: ByteArray) -> Unit,
    private val onStatus: (String) -> Unit,
    private val reusableViewfinderSurface: Pair<Surface, CameraViewfinderSurface>?,
    private val rateControl: EncoderRateControl,
    private val scaleMode: VideoScaleMode,
    private val onFirstVideoFrame: () -> Unit,
    private val onFailure: (Throwable) -> Unit,
    private val debugRawInputFile: File?,
    private val rawGeometry: Pair<Int, Int>?,
    private val onNativeOverloadAtFastest: ((String) -> Unit)?,
    // Non-null requests the GPU scale-down path.
    private val gpuScale: GpuScaleRequest?,
    // Optional benchmark overrides.
    private val bench: EncoderBenchOverrides?,
    private val onSoftwareShortfall: ((SoftwareShortfallMark, SoftwareShortfallVerdict) -> Unit)?,
    private val onJoinStage: ((CallJoinStage, String) -> Unit)?,
    parallelOpen: Boolean,
) : Closeable {

    /**
     * Present only when the camera is opened in parallel.
     */
    val openJoin: CameraOpenJoin? = if (parallelOpen) CameraOpenJoin() else null
    private var sessionQueryMs = -1L
    private var cameraInputWidth = settings.resolution.width
    private var cameraInputHeight = settings.resolution.height

    val cameraManager = context.getSystemService(CameraManager::class.java)
    private val workerThread = HandlerThread("CameraEncoder").apply { start() }
    val worker = Handler(workerThread.looper)
    val closed = AtomicBoolean(false)
    // Native-backed encoders (libaom AV1, libvpx VP9) run on their own worker thread.
    private val usesNativeEncoder = videoCodec.backend.isNative
    private val usesNativeVpx = videoCodec.backend == VideoEncoderBackend.NATIVE_LIBVPX
    private val nativeLabel = if (usesNativeVpx) "libvpx" else "libaom"
    private val nativeEncoderThread =
        if (usesNativeEncoder) {
            HandlerThread(if (usesNativeVpx) "NativeVpxEncoder" else "NativeAomEncoder").apply { start() }
        } else {
            null
        }
    private val nativeWorker = nativeEncoderThread?.let { Handler(it.looper) }
    private val nativeCopyLatency = RollingLatencyStats()
    private val nativeEncodeLatency = RollingLatencyStats()

    // Null unless a native encoder runs with a shortfall listener.
    private val softwareShortfall: SoftwareShortfallWindows? =
        if (usesNativeEncoder && onSoftwareShortfall != null) SoftwareShortfallWindows() else null
    /**
     * The "libvpx:" prefix keeps libvpx speed entries apart from libaom ones for the same
     * resolution and rate.
     */
    private val nativeSpeedKey =
        (if (usesNativeVpx) "libvpx:" else "") + nativeEncoderSpeedKey(settings.resolution.width, settings.resolution.height, settings.fps)
    private var nativeFastTools = settings.nativeUsesFastToolProfile()
    private val experimentalTemporalLayers =
        DebugTunables.experimentalTemporalLayers || DebugTunables.relayChildThinning
    private val hcCodec = AnnexBCodec.of(videoCodec.protocolId)
    private var hcPacketiser: AnnexBPacketiser? = hcCodec?.let(::AnnexBPacketiser)
    private val hcSelfCheck: AccessUnitGate? = hcCodec?.let {
        AccessUnitGate(it, settings.resolution.width, settings.resolution.height) {
            Log.w("BluetoothVideo", "Access-unit self-check: $it")
        }
    }
    private val hcIdrDeadline: IdrRequestDeadline? = hcCodec?.let { IdrRequestDeadline() }
    @Volatile private var droppableFramesWanted = true
    private var nativeLastInterQuantizer = -1
    private val nativeDroppability by lazy { BitstreamDroppability() }
    private val nativeKeyFrameRequested = AtomicBoolean(true)
    private var lastNativeKeyFramePtsUs = Long.MIN_VALUE
    /**
     * The GPU path needs Surface input, live camera input and no reference recording; otherwise a
     * GpuScaleRequest is ignored.
     */
    private val gpuActive =
        gpuScale != null &&
            videoCodec.usesSurfaceInput &&
            debugRawInputFile == null &&
            referenceFrameLimit == 0
    /**
     * Debug-only loss counters. Surface and copy tracking are exclusive through usesSurfaceInput,
     * and neither runs for native encoders or the raw fixture.
     */
    private val surfaceCaptureLoss =
        if (BuildConfig.DEBUG && videoCodec.usesSurfaceInput && !usesNativeEncoder && debugRawInputFile == null && !gpuActive) {
            SurfaceCaptureLoss()
        } else {
            null
        }
    private val copyCaptureLoss =
        if (BuildConfig.DEBUG && !videoCodec.usesSurfaceInput && !usesNativeEncoder && debugRawInputFile == null) {
            CopyPathCaptureLoss()
        } else {
            null
        }
    private var gpuStartedNs: Long = 0L
    private var gpuResetMs: Double = -1.0
    private val referenceRecorder =
        if (referenceFrameLimit > 0) {
            ReferenceRecorder(
                File(context.getExternalFilesDir(null), "benchmark"),
                settings.resolution.width,
                settings.resolution.height,
                referenceFrameLimit,
            )
        } else {
            null
        }
    private val pendingInputBuffers = ArrayDeque<Int>()
    private var availableFpsRanges: List<Range<Int>> = emptyList()
    private var captureTargets: List<android.view.Surface> = emptyList()
    private var session: CameraCaptureSession? = null
    private var camera: CameraDevice? = null
    private var captureSessionGeneration = 0
    private var openedCameraId: String? = null
    @Volatile private var activeEncoderName = videoCodec.encoderName
    private val deviceTraits = DeviceTraits.current()
    private var codec: MediaCodec? = null
    private var closingSession: CameraCaptureSession? = null
    private var captureTemplate = CameraDevice.TEMPLATE_RECORD
    private val rebuildMode = CameraRebuildPolicy.modeFor(deviceTraits)
    private var activePlan = CameraStreamPlan("full", false, false)
    private val openRetry = CameraOpenRetryState { SystemClock.elapsedRealtime() }

    private val rebuildHost = object : CameraRebuildHost {
        override fun hasSession(): Boolean = session != null
        // The session is detached and the generation bumped before close, so work tied to the old
        // session can tell it is stale. The old session is kept in closingSession while it shuts
        // down.
        override fun closeSession() {
            val old = session
            session = null
            captureSessionGeneration++
            closingSession = old
            runCatching { old?.close() }
        }
        // With no device to close there is no close to wait for, so completion is posted to the
        // worker rather than called inline. This keeps the rebuilder from being re-entered inside
        // its own closeDevice call.
        override fun closeDevice() {
            val old = camera
            camera = null
            if (old == null) worker.post { rebuilder.onDeviceClosed() }
            else runCatching { old.close() }
        }
        override fun openDevice() {
            // Reopening needs the id from the first open; without it the rebuild fails instead of
            // guessing a camera.
            val id = openedCameraId ?: return rebuildFailed("Camera id unknown; cannot reopen.")
            // openCamera can throw synchronously, for example when the camera is unavailable; that
            // is reported as a rebuild failure, not rethrown.
            runCatching { cameraManager.openCamera(id, cameraCallback, worker) }
                .onFailure { rebuildFailed("Camera could not reopen: ${it.message}") }
        }
        override fun createSession() {
            configureCaptureSession()
        }
        override fun log(message: String) {
            Log.i("BluetoothVideo", "BENCHMARK camera_rebuild: mode=$rebuildMode | $message")
        }
        override fun rebuildFailed(message: String) = notifyFailure(message)
    }

    private val rebuilder = CameraSessionRebuilder(
        rebuildHost,
        object : CameraRebuildScheduler {
            override fun postDelayed(delayMs: Long, action: Runnable) {
                worker.postDelayed(action, delayMs)
            }
            override fun remove(action: Runnable) {
                worker.removeCallbacks(action)
            }
        },
        { SystemClock.elapsedRealtime() },
    )

    private val framesEncoded = AtomicLong()

    private val stallLadder =
        FrameStallLadder(
            CameraSwitches.starvationFallback,
            DebugTunables.benchmarkLaunch,
        )
    private val stallChecks = mutableListOf<Runnable>()
    private var stallReportedGeneration = -1

    private val captureIntervals = CaptureIntervalMonitor()
    private val bitrateProbe = DynamicBitrateProbe()
    private val blackFrameDetector = BlackFrameDetector()
    private val leadingBlankFrames = LeadingBlankFrames()
    private val firstFramesToCheck = if (BuildConfig.DEBUG) 8 else 3
    private var privacyNoticeShown = false
    private var lastHealthSampleNs = 0L
    private var privacyNoticeOn =
        CameraPolicy.isOn(
            "camera-privacy-toggle-notice",
            deviceTraits,
        )

    private var temporalLayeringRequested = false
    private var layeringFormatLogged = false
    private var activeBitrate = settings.bitRate

    @Volatile private var frameBudgetLinkKbps = 0
    @Volatile private var shapedKeyFramePending = false
    private var encoderTargetBps = settings.bitRate
    private val restoreShapedTarget = Runnable { applyCodecTarget("scene-cut restore") }
    private val rateTrim = EncoderRateTrim()
    private val isVp9 = videoCodec.mimeType == "video/x-vnd.on2.vp9"
    private val quantizerWindow = QuantizerWindow()
    /**
     * Scene-cut shaping works through MediaCodec parameters, so it is always off for native
     * encoders.
     */
    private val sceneCutShaper =
        SceneCutShaper(if (usesNativeEncoder) SceneCutShapingMode.OFF else DebugTunables.sceneCutShaping)
    // Detection also runs without shaping when a debug trace session is named.
    private val sceneCutDetection =
        sceneCutShaper.mode != SceneCutShapingMode.OFF ||
            (BuildConfig.DEBUG && !debugTraceSessionName.isNullOrBlank())
    private var sceneCutDetector: SceneCutDetector? = null
    private var sceneCutsDetected = 0
    private var lastVp9QIdx: Int? = null
    /**
     * Only for MediaCodec VP9 under automatic rate control, and only when a quantizer floor is
     * configured.
     */
    private val quantizerHeadroom: QuantizerHeadroomGovernor? =
        DebugTunables.vp9QuantizerFloor
            ?.takeIf { isVp9 && !usesNativeEncoder && rateControl == EncoderRateControl.AUTOMATIC }
            ?.let { QuantizerHeadroomGovernor(it) }
    private val framerateAdjusterArm =
        DebugTunables.encoderFramerateAdjuster &&
            !usesNativeEncoder &&
            rateControl == EncoderRateControl.AUTOMATIC &&
            CodecPolicy.framerateAdjusterScope(videoCodec.encoderName, videoCodec.mimeType)
    @Volatile private var frameRateLimitFps = settings.fps

    private val deliveredFrameRate = DeliveredFrameRate()
    private val honourCropRect = YuvPolicy.cropRectHonoured(DeviceTraits.current())
    /**
     * Never active together with the framerate adjuster; at most one of the two adjusts the codec.
     */
    private val bitrateAdjuster =
        EncoderBitrateAdjuster().takeIf {
            DebugTunables.encoderBitrateAdjuster &&
                !usesNativeEncoder &&
                rateControl == EncoderRateControl.AUTOMATIC &&
                !framerateAdjusterArm
        }

    private val burstAccumulator = EncoderBurstAccumulator()
    /**
     * The bitrate mode override applies only to MediaCodec backends; native backends always
     * resolve from rateControl.
     */
    private var activeBitrateMode: Int =
        DebugTunables.bitrateModeOverride.let { if (videoCodec.backend.isNative) null else it }
            ?: videoCodec.resolveBitrateMode(rateControl)
    private var activeComplexity = videoCodec.realtimeComplexity(settings)
    private val keyFrameRequestBackoff = KeyFrameRequestBackoff()

    private val encodedFrameInterval = RollingLatencyStats()
    private val captureToEncodedOutput = RollingLatencyStats()
    private val inputToEncodedOutput = RollingLatencyStats()
    private val captureToCodecInput = RollingLatencyStats()
    private val yuvCopyLatency = RollingLatencyStats()
    private var encodingStatisticsEnabled = false
    private val queuedInputTimesNs = LinkedHashMap<Long, Long>()
    private var lastEncodedPresentationTimeUs = Long.MIN_VALUE
    private var cadenceReportStartedNs = 0L
    private var cadenceReportFrames = 0
    private var cadenceReportBytes = 0L
    private var debugStageTrace = DebugStageTrace.startIfRequested(debugTraceSessionName, "video_encoder")
    private var debugMediaTrace: DebugMediaTrace? = null
    private var sensorFrameDurationNs: Long? = null
    private var exposureTimeNs: Long? = null
    private var cameraPipelineDepth: Byte? = null
    @Volatile private var lastOutputFormat: MediaFormat? = null
    private var encoderSurface: Surface? = null
    private var bitstreamDroppability: BitstreamDroppability? = null
    private var firstVideoFrameSeen = false
    private var qpScaleLogged = false
    @Volatile private var cameraFirstFrameTold = false
    private var rotateAndCropLogged = false
    private var rotateAndCropNoneSupported = false
    private var nativeInputBuffers: ArrayBlockingQueue<ByteBuffer>? = null
    private var rawInput: RandomAccessFile? = null
    private var rawFrame: ByteArray? = null
    private var rawNextFrameNs = 0L
    private var rawStartedNs = 0L
    // Frame-zero PTS on the elapsedRealtimeNanos base.
    @Volatile
    private var rawStartedUs = 0L
    private var rawInputDrops = 0L
    private var rawInputFps = settings.fps
    /**
     * A benchmark keyframe interval overrides the configured one.
     */
    private var keyFrameIntervalSeconds = bench?.keyFrameIntervalSeconds ?: settings.keyFrameIntervalSeconds
    val rawFeed =
        object : Runnable {
            override fun run() {
                if (closed.get()) {
                    return
                }
                // A zero rawStartedUs means the fixture clock has not started; the first tick sets
                // it and reports the first camera frame once.
                if (rawStartedUs == 0L) {
                    // Wait for the first codec input buffer before starting the fixture clock.
                    if (!usesNativeEncoder && pendingInputBuffers.isEmpty()) {
                        worker.postDelayed(this, 1L)
                        return
                    }

                    rawStartedNs = System.nanoTime()
                    rawStartedUs = SystemClock.elapsedRealtimeNanos() / 1_000
                    onJoinStage?.invoke(CallJoinStage.CAMERA_FIRST_FRAME, "path=raw")
                    rawNextFrameNs = rawStartedNs
                    val input = checkNotNull(debugRawInputFile)
                    // An I420 frame is one full-size luma plane plus two quarter-size chroma
                    // planes: 1280x720 gives 1_382_400 bytes. Any trailing partial frame in the
                    // file is ignored by the division.
                    val frameSize = settings.resolution.width.toLong() * settings.resolution.height * 3L / 2L
                    val frames = input.length() / frameSize
                    // Make the fixture explicit in the log.
                    Log.i(
                        "BluetoothVideo",
                        "Benchmark raw source: ${input.name}, $frames looping I420 frames, " +
                            "${settings.resolution.width}x${settings.resolution.height} at ${settings.fps} FPS, " +
                            "$activeEncoderName, ${settings.bitRate / 1_000} kbps, ${rateControl.label}, " +
                            "frame-zero PTS $rawStartedUs us; Camera2 and physical motion unmeasured",
                    )
                    onStatus(
                        "Streaming ${videoCodec.displayName} at ${settings.resolution.width}x${settings.resolution.height}, " +
                            "${settings.fps} FPS, ${settings.bitRate / 1_000} kbps, ${rateControl.label} " +
                            "mode $activeBitrateMode (recorded raw motion fixture)",
                    )
                }
                val nowNs = System.nanoTime()
                // Integer division, so rawInputFps must be positive; 30 FPS gives 33_333_333 ns
                // and 1 ns per second is lost to truncation.
                val frameWindowNs = 1_000_000_000L / rawInputFps
                if (nowNs < rawNextFrameNs) {
                    // Early wake-ups reschedule for the remaining time, rounded down to whole
                    // milliseconds but never below 1 ms, so the tick cannot spin.
                    worker.postDelayed(this, max(1L, (rawNextFrameNs - nowNs) / 1_000_000L))
                    return
                }
                // Whole frame windows missed since the last tick are counted as drops and skipped,
                // so the clock never replays a backlog. At 30 FPS the window is 33_333_333 ns;
                // waking 100 ms late gives 3 drops and moves rawNextFrameNs forward 99_999_999 ns.
                val droppedFrames = (nowNs - rawNextFrameNs) / frameWindowNs
                rawInputDrops += droppedFrames
                rawNextFrameNs += droppedFrames * frameWindowNs
                // The source frame index comes from elapsed fixture time at settings.fps, so
                // timestamps stay on the nominal grid even when rawInputFps paces ticks
                // differently. At 30 FPS, frame 3 gets rawStartedUs + 100_000 us.
                val sourceFrame = ((rawNextFrameNs - rawStartedNs) * settings.fps / 1_000_000_000.0).roundToLong()
                val sourcePtsUs = rawStartedUs + sourceFrame * 1_000_000 / settings.fps
                debugStageTrace?.let {
                    it.record("raw_capture", sourcePtsUs, checkNotNull(rawFrame).size.toLong())
                }
                try {
                    val input = checkNotNull(rawInput)
                    val frame = checkNotNull(rawFrame)
                    val frames = input.length() / frame.size
                    // The fixture loops by wrapping the frame index. If the file holds less than
                    // one frame, frames is 0 and the modulo throws, which the catch below reports
                    // as a raw fixture failure.
                    val fixtureFrame = sourceFrame % frames
                    // Native mode copies into a pooled direct buffer and encodes on the native worker;
                    // an empty pool drops this tick.
                    if (usesNativeEncoder) {
                        val queue = checkNotNull(nativeInputBuffers)
                        // Each pooled buffer is owned by exactly one place at a time: the pool,
                        // this copy, or the native worker task. Every exit path offers it back
                        // exactly once.
                        val buffer = queue.poll()
                        if (buffer == null) {
                            rawInputDrops++
                        } else {
                            try {
                                input.seek(frame.size * fixtureFrame)
                                input.readFully(frame)
                                inspectFixtureFrame(frame, sourcePtsUs)
                                buffer.clear()
                                buffer.put(frame).flip()
                                // Handler.post returns false when the looper is quitting, and a
                                // null nativeWorker also yields false; either way the task never
                                // runs, so the buffer goes straight back to the pool.
                                val posted = nativeWorker?.post {
                                    try {
                                        encodeNativeFrame(buffer, sourcePtsUs)
                                    } finally {
                                        buffer.clear()
                                        queue.offer(buffer)
                                    }
                                } ?: false
                                if (!posted) queue.offer(buffer)
                            } catch (rejected: Exception) {
                                // The buffer never reached the worker: return it to the pool.
                                queue.offer(buffer)
                                throw rejected
                            }
                        }
                    } else {
                        // No free codec input buffer means the codec is behind; this tick is
                        // counted as a drop and is not retried.
                        val inputIndex = pendingInputBuffers.pollFirst()
                        if (inputIndex == null) {
                            rawInputDrops++
                        } else {
                            input.seek(frame.size * fixtureFrame)
                            input.readFully(frame)
                            val codec = checkNotNull(codec)
                            val image = codec.getInputImage(inputIndex)
                                ?: error("${codec.name} does not expose a raw YUV input image")
                            copyRawI420(frame, image)
                            inspectFixtureFrame(frame, sourcePtsUs)
                            // Entries for frames the codec never emits would otherwise build up;
                            // 32 bounds the map. LinkedHashMap keeps insertion order, so the first
                            // key is the oldest input.
                            if (queuedInputTimesNs.size >= 32) {
                                queuedInputTimesNs.remove(queuedInputTimesNs.keys.first())
                            }
                            // Keyed by the PTS handed to the codec, so the output callback can
                            // match it back to the input time.
                            queuedInputTimesNs[sourcePtsUs] = System.nanoTime()
                            debugStageTrace?.let {
                                it.record("encode_input", sourcePtsUs, frame.size.toLong())
                            }
                            codec.queueInputBuffer(inputIndex, 0, frame.size, sourcePtsUs, 0)
                        }
                    }
                } catch (error: Exception) {
                    notifyFailure("Raw fixture input failed: ${error.message}", error)
                    return
                }
                // Advances after both encoded and dropped ticks, keeping the schedule at one frame
                // per window.
                rawNextFrameNs += frameWindowNs
                worker.postDelayed(this, max(1L, (rawNextFrameNs - System.nanoTime()) / 1_000_000L))
            }

            // Privacy sampling, scene-cut shaping timeout and scene-cut detection for one fixture frame.
            private fun inspectFixtureFrame(frame: ByteArray, presentationTimeUs: Long) {
                val width = settings.resolution.width
                val height = settings.resolution.height
                val nowNs = System.nanoTime()
                if (debugRawInputFile == null && privacyNoticeOn && !privacyNoticeShown &&
                    nowNs - lastHealthSampleNs >= 500_000_000L
                ) {
                    lastHealthSampleNs = nowNs
                    sampleFeedForPrivacyToggle(
                        nowNs / 1_000_000L,
                        width,
                        height,
                        lumaPlaneOf(frame, 0, settings.resolution.width),
                    )
                }
                // Checked on every fixture frame so a shaped bitrate is not left in place when the
                // shaped frame never comes back.
                if (sceneCutShaper.timedOut(nowNs)) {
                    Log.i(
                        "BluetoothVideo",
                        "Scene-cut shaping: the shaped frame was not returned within 1 s; target restored",
                    )
                    applyCodecTarget("scene-cut restore after timeout")
                }
                if (!sceneCutDetection) {
                    return
                }
                // The cached detector is reused only while dimensions match. A detector that
                // cannot be built skips detection for this frame, and the next frame tries again.
                val detector =
                    sceneCutDetector?.takeIf { it.width == width && it.height == height }
                        ?: runCatching { SceneCutDetector(width, height) }.getOrNull()?.also { sceneCutDetector = it }
                        ?: return
                val result =
                    runCatching { detector.analyze(lumaPlaneOf(frame, 0, settings.resolution.width)) }.getOrNull()
                        ?: return
                if (!result.cut) {
                    return
                }
                sceneCutsDetected++
                val targetBps = if (usesNativeEncoder) activeBitrate else codecTargetBps()
                val plan = sceneCutShaper.plan(
                    presentationTimeUs,
                    nowNs,
                    result,
                    lastVp9QIdx,
                    frameBudgetLinkKbps,
                    targetBps,
                    settings.fps,
                )
                var applied = false
                if (plan != null) {
                    // If the codec rejects the parameters, the shaper plan is cancelled so it does
                    // not wait for a shaped frame that was never requested.
                    applied = runCatching {
                        val codec = checkNotNull(codec)
                        codec.setParameters(
                            Bundle().apply {
                                putInt("video-bitrate", plan.shapedBps)
                                if (plan.requestSync) {
                                    // The value is ignored; the presence of "request-sync" asks
                                    // MediaCodec for a sync frame.
                                    putInt("request-sync", 0)
                                }
                            },
                        )
                    }.isSuccess
                    if (!applied) {
                        sceneCutShaper.cancel()
                    }
                }
                val line = JSONObject()
                    .put("pts_us", presentationTimeUs)
                    .put("encoder", activeEncoderName)
                    .put("changed_fraction", roundedForLog(result.changedFraction, 3))
                    .put("mean_delta", roundedForLog(result.meanDelta, 1))
                    .put("recent_median_delta", roundedForLog(result.recentMedianDelta, 1))
                    .put("detail", roundedForLog(result.detail, 1))
                    .put("previous_detail", roundedForLog(result.previousDetail, 1))
                    .put("detail_rise", result.detailRise)
                    .put("last_q_idx", lastVp9QIdx ?: JSONObject.NULL)
                    .put("mode", sceneCutShaper.mode.label)
                    .put(
                        "action",
                        when {
                            plan == null -> "none"
                            !applied -> "rejected"
                            plan.requestSync -> "sync"
                            else -> "target"
                        },
                    )
                    .put("skip_reason", sceneCutShaper.skipReason ?: JSONObject.NULL)
                    .put("target_kbps", targetBps / 1000)
                    .put("shaped_kbps", plan?.let { it.shapedBps / 1000 } ?: JSONObject.NULL)
                    .put("link_kbps", frameBudgetLinkKbps)
                    .put("budget_bytes", plan?.budgetBytes ?: SceneCutShaper.cutBudgetBytes(frameBudgetLinkKbps, targetBps))
                    .put("expected_bytes", plan?.expectedBytes ?: JSONObject.NULL)
                    .put("learned_cut_frames", roundedForLog(sceneCutShaper.cutFrames, 1))
                Log.i("BluetoothVideo", "BENCHMARK scene_cut v1 $line")
            }
        }
    val cameraCallback: CameraDevice.StateCallback =
        object : CameraDevice.StateCallback() {
            override fun onOpened(camera: CameraDevice) {
                this@CameraVideoEncoder.camera = camera
                configureCaptureSession()
            }

            override fun onDisconnected(camera: CameraDevice) {
                // Without a session, a disconnect is taken as the device closing during a rebuild
                // and handed to the rebuilder. With a live session it is fatal.
                if (session == null) rebuilder.onDeviceClosed() else notifyFailure("Camera disconnected.", null)
            }

            override fun onError(camera: CameraDevice, error: Int) {
                if (session == null) rebuilder.onDeviceClosed() else notifyFailure("Camera error: $error", null)
            }
        }

    private val gpuListener =
        object : GpuScaleCapture.Listener {
            override fun onStatus(message: String) {
                if (!closed.get()) onStatus(message)
            }

            override fun onFailure(error: Throwable) = notifyFailure(error.message ?: error.javaClass.simpleName, error)

            override fun onConfigured(cameraFpsText: String) {
                if (!closed.get()) onStatus(streamingStatus(cameraFpsText))
            }
        }
    private val codecCallback =
        object : MediaCodec.Callback() {
            override fun onInputBufferAvailable(codec: MediaCodec, index: Int) {
                if (closed.get()) {
                    return
                }
                // Input indices are kept only for byte-buffer input or the raw fixture; Surface
                // input feeds the codec directly. The fixture pulls indices on its own clock, so
                // only the camera copy path is pushed here.
                if (!videoCodec.usesSurfaceInput || debugRawInputFile != null) {
                    pendingInputBuffers.addLast(index)
                    if (debugRawInputFile == null) {
                        queuePendingFrame()
                    }
                }
            }

            override fun onOutputBufferAvailable(
                codec: MediaCodec,
                index: Int,
                info: MediaCodec.BufferInfo,
            ) {
                if (closed.get()) {
                    return
                }

                val buffer = codec.getOutputBuffer(index)
                if (buffer != null && info.size > 0) {
                    buffer.position(info.offset)
                    buffer.limit(info.offset + info.size)
                    val encodedPacket = ByteArray(info.size)
                    buffer.get(encodedPacket)
                    // Annex-B codecs repackage their output; a null result drops the buffer.
                    val repackaged =
                        if (hcCodec != null) {
                            // The output buffer must be released before returning, or the codec
                            // runs out of output buffers and stalls.
                            hcOutput(encodedPacket, info) ?: run {
                                codec.releaseOutputBuffer(index, false)
                                return
                            }
                        } else {
                            null
                        }
                    val encodedPayload = repackaged?.payload ?: encodedPacket
                    // Bit 0 of the packet flags marks codec config, bit 1 a keyframe.
                    val encodedFlags = encodedBufferFlags(
                        bitstreamDroppability,
                        repackaged == null && (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0,
                        repackaged?.keyFrame ?: ((info.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0),
                        encodedPayload,
                    )
                    // When a keyframe comes back while a shaped target is pending, the normal
                    // target is restored on the worker. Removing first keeps at most one restore
                    // queued.
                    if (encodedFlags and 2 != 0) {
                        val shaped = shapedKeyFramePending
                        if (shaped) {
                            worker.removeCallbacks(restoreShapedTarget)
                            worker.post(restoreShapedTarget)
                        }
                        onStatus("Encoded keyframe: ${info.size} bytes" + if (shaped) " (shaped)" else "")
                    }
                    // Config packets do not count as the first video frame, so onFirstVideoFrame
                    // fires on the first real picture.
                    if (!firstVideoFrameSeen && (encodedFlags and 1) == 0) {
                        firstVideoFrameSeen = true
                        if (gpuActive) {
                            val rung = settings.resolution
                            val ms = "%.1f".format((System.nanoTime() - gpuStartedNs) / 1e6)
                            Log.i(
                                "BluetoothVideo",
                                "BENCHMARK gpu_scale: rung=${rung.width}x${rung.height} | " +
                                    "firstFrameMs=$ms (encoder start to first output) | " +
                                    "keyframe=${encodedFlags and 2 != 0}",
                            )
                        }
                        onFirstVideoFrame()
                    }
                    // Config packets skip all per-frame statistics and are sent with the codec's
                    // own timestamp.
                    if (encodedFlags and 1 == 0) {
                        framesEncoded.incrementAndGet()
                        bitrateProbe.onFrame(System.nanoTime(), info.size)?.let {
                            Log.i("BluetoothVideo", bitrateProbe.line(it, activeEncoderName, videoCodec.mimeType))
                        }
                        // Only inputs recorded by the raw or copy paths have a start time; Surface
                        // input frames have none and add no sample.
                        queuedInputTimesNs.remove(info.presentationTimeUs)?.let {
                            inputToEncodedOutput.recordNanos(System.nanoTime() - it)
                        }
                        val transportPresentationTimeUs =
                            normalizedCodecPresentationTimeUs(
                                info.presentationTimeUs,
                                SystemClock.elapsedRealtimeNanos() / 1_000L,
                            )
                        val header =
                            if (isVp9) {
                                Vp9FrameHeader.accessUnit(encodedPayload)
                            } else {
                                null
                            }
                        header?.let {
                            lastVp9QIdx = it.baseQIdx
                            quantizerWindow.record(it.baseQIdx)
                        }
                        burstAccumulator.record(info.size, activeBitrate)
                        recordBitrateAdjusterFrame(info.presentationTimeUs, info.size, header)
                        afterEncodedFrame(info.presentationTimeUs, info.size, encodedFlags, header)
                        // Per-frame statistics are read only when the codec was asked to report them.
                        val frameFormat =
                            if (encodingStatisticsEnabled) {
                                runCatching { codec.getOutputFormat(index) }.getOrNull()
                            } else {
                                null
                            }
                        val qp =
                            frameFormat?.takeIf { it.containsKey("video-qp-average") }
                                ?.getInteger("video-qp-average")
                        val pictureType =
                            frameFormat?.takeIf { it.containsKey("picture-type") }?.getInteger("picture-type")
                        if (qp != null && !qpScaleLogged) {
                            qpScaleLogged = true
                            Log.i(
                                "BluetoothVideo",
                                QpScale.benchmarkLine(
                                    activeEncoderName,
                                    videoCodec.mimeType,
                                    qp,
                                ),
                            )
                        }
                        // Only ages within 0..60 s are plausible; anything else comes from another clock base.
                        val encodeLatencyUs = SystemClock.elapsedRealtimeNanos() / 1_000L - info.presentationTimeUs
                        // With a PTS captured 5 ms ago the age is 5_000 us, recorded as 5.0 ms.
                        // Out-of-range ages record nothing and are traced as null.
                        val encodeLatencyMs =
                            encodeLatencyUs.takeIf { it in 0L..60_000_000L }?.let { it / 1_000.0 }
                        if (encodeLatencyMs != null) {
                            captureToEncodedOutput.recordNanos(encodeLatencyUs * 1_000L)
                        }
                        debugMediaTrace?.record(
                            transportPresentationTimeUs, encodedFlags, encodedPayload, qp, pictureType,
                            encodeLatencyMs, activeBitrate, "pre_transport",
                        )
                        val priorPresentationTimeUs = lastEncodedPresentationTimeUs
                        // Intervals are recorded only for strictly increasing PTS, so the first
                        // frame and repeated or reordered timestamps add no sample.
                        if (priorPresentationTimeUs != Long.MIN_VALUE &&
                            info.presentationTimeUs > priorPresentationTimeUs
                        ) {
                            encodedFrameInterval.recordNanos(
                                (info.presentationTimeUs - priorPresentationTimeUs) * 1_000L,
                            )
                        }
                        lastEncodedPresentationTimeUs = info.presentationTimeUs
                        // The cadence window starts at the first encoded frame, not at encoder
                        // start.
                        if (cadenceReportStartedNs == 0L) cadenceReportStartedNs = System.nanoTime()
                        cadenceReportFrames++
                        cadenceReportBytes += info.size.toLong()
                        reportEncoderCadenceIfDue()
                        debugStageTrace?.let {
                            it.record(
                                "encode_output",
                                transportPresentationTimeUs,
                                encodedPayload.size.toLong(),
                                extra = if (header != null) mapOf("q_idx" to header.baseQIdx, "frame_type" to header.label) else null,
                            )
                        }
                        onPacket(encodedFlags, transportPresentationTimeUs, encodedPayload)
                    } else {
                        onPacket(encodedFlags, info.presentationTimeUs, encodedPayload)
                    }
                }
                // Reached for empty or null-payload buffers too; every output index must go back
                // to the codec.
                codec.releaseOutputBuffer(index, false)
            }

            override fun onOutputFormatChanged(codec: MediaCodec, format: MediaFormat) {
                // Format and trace format are stored before the closed check, so they hold the
                // latest codec format even after close.
                lastOutputFormat = format
                debugMediaTrace?.setCodecFormat(format)
                if (closed.get()) {
                    return
                }
                if (temporalLayeringRequested && !layeringFormatLogged) {
                    layeringFormatLogged = true
                    Log.i(
                        "BluetoothVideo",
                        "$activeEncoderName temporal layering requested $VP9_TEMPORAL_LAYERING_SCHEMA, reported ${format.getStringOrNull("ts-schema") ?: "none"}",
                    )
                    if (DebugTunables.relayChildThinning) {
                        Log.i(
                            "BluetoothVideo",
                            "BENCHMARK temporal_layering: encoder=$activeEncoderName | mime=${videoCodec.mimeType} | " +
                                "requested=$VP9_TEMPORAL_LAYERING_SCHEMA | reported=${format.getStringOrNull("ts-schema") ?: "none"}",
                        )
                    }
                }
                // Parameter sets from csd-0 to csd-2 go to the packetiser, and failures there are
                // ignored. No config packet is sent on this path.
                if (hcCodec != null) {
                    // Annex-B codecs: parameter sets feed the packetiser instead of a config packet.
                    listOf("csd-0", "csd-1", "csd-2").forEach { key ->
                        format.getByteBuffer(key)?.let { buffer ->
                            val config = ByteArray(buffer.remaining()).also { buffer.get(it) }
                            runCatching { hcPacketiser?.onCodecConfig(config) }
                        }
                    }
                    return
                }
                // Other codecs forward only csd-0, as a config packet (flag 1) with PTS 0. A
                // format without it sends nothing.
                val config = format.getByteBuffer("csd-0") ?: return
                val out = ByteArray(config.remaining())
                config.get(out)
                onPacket(1, 0L, out)
            }

            override fun onError(codec: MediaCodec, error: MediaCodec.CodecException) {
                if (closed.get()) {
                    return
                }

                notifyFailure("Encoder error: ${error.diagnosticInfo}", error)
            }
        }

    private var lastMaximumFps = Int.MAX_VALUE
    private val hcIdrCheck = Runnable { onHcIdrDeadline() }

    private val captureTimingCallback: CameraCaptureSession.CaptureCallback =
        object : CameraCaptureSession.CaptureCallback() {
            override fun onCaptureCompleted(
                session: CameraCaptureSession,
                request: CaptureRequest,
                result: TotalCaptureResult,
            ) {
                if (closed.get()) {
                    return
                }
                // Reported once per encoder, from the first completed capture.
                if (!cameraFirstFrameTold && onJoinStage != null) {
                    cameraFirstFrameTold = true
                    onJoinStage.invoke(
                        CallJoinStage.CAMERA_FIRST_FRAME,
                        "path=${inputPathLabel()} | ${firstCaptureDetail(result)}",
                    )
                }
                // Copy-path loss tracking needs the sensor timestamp; results without one are not
                // counted as delivered.
                copyCaptureLoss?.let { loss ->
                    result.get(CaptureResult.SENSOR_TIMESTAMP)?.let { loss.onDelivered(it) }
                }
                if (BuildConfig.DEBUG) {
                    exposureTimeNs = result.get(CaptureResult.SENSOR_EXPOSURE_TIME)
                    sensorFrameDurationNs = result.get(CaptureResult.SENSOR_FRAME_DURATION)
                    cameraPipelineDepth = result.get(CaptureResult.REQUEST_PIPELINE_DEPTH)
                }
                if (CameraSwitches.releaseCaptureTiming) {
                    captureIntervals.onCapture(System.nanoTime())?.let {
                        Log.i("BluetoothVideo", captureIntervals.line(it))
                    }
                }
                // SCALER_ROTATE_AND_CROP exists only from API 30, and the effective value is
                // logged once from the first capture result.
                if (CameraSwitches.rotateAndCropNone && !rotateAndCropLogged &&
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ) {
                    rotateAndCropLogged = true
                    val supported = rotateAndCropNoneSupported
                    val effective: Int? = result.get(CaptureResult.SCALER_ROTATE_AND_CROP)
                    Log.i(
                        "BluetoothVideo",
                        "BENCHMARK camera_rotate_and_crop: requested=NONE | supported=$supported | effective=" +
                            "${effective ?: "unreported"}",
                    )
                }
            }

            override fun onCaptureBufferLost(
                session: CameraCaptureSession,
                request: CaptureRequest,
                target: Surface,
                frameNumber: Long,
            ) {
                if (closed.get()) {
                    return
                }
                // Identity comparison separates losses on the encoder surface from losses on other
                // targets such as the viewfinder.
                surfaceCaptureLoss?.onBufferLost(target === encoderSurface)
            }

            override fun onCaptureFailed(
                session: CameraCaptureSession,
                request: CaptureRequest,
                failure: CaptureFailure,
            ) {
                if (closed.get()) {
                    return
                }
                copyCaptureLoss?.onCaptureFailed()
                // Flushed failures are reported apart from other failures, along with whether the
                // image was still captured.
                surfaceCaptureLoss?.onCaptureFailed(
                    failure.reason == CaptureFailure.REASON_FLUSHED,
                    failure.wasImageCaptured(),
                )
            }
        }

    private companion object {
        private const val VP9_TEMPORAL_LAYERING_SCHEMA = "android.generic.2"
    }
}
