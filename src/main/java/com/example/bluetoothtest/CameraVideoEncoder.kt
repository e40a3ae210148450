package com.example.bluetoothtest

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.ImageFormat
import android.hardware.SensorPrivacyManager
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.hardware.camera2.params.OutputConfiguration
import android.hardware.camera2.params.SessionConfiguration
import android.hardware.camera2.params.StreamConfigurationMap
import android.media.Image
import android.media.ImageReader
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.util.Range
import android.util.Size
import android.view.Surface
import android.view.SurfaceHolder
import androidx.camera.viewfinder.view.ViewfinderView
import java.io.Closeable
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.Buffer
import java.nio.ByteBuffer
import java.util.ArrayDeque
import java.util.LinkedHashMap
import java.util.Locale
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.Pair
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToLong
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Schema name that onOutputFormatChanged logs as requested next to the ts-schema the encoder
 * reports; buildEncoderFormat and reportTemporalLayering write the same string as a literal, so
 * the three must be changed together.
 */
private const val TEMPORAL_LAYERING_SCHEMA = "android.generic.2"
/**
 * Floor for maxInterFramePercent: however slow the link, an inter frame may still use 150% of the
 * average frame size, so a slow link never squeezes inter frames below one and a half average
 * frames.
 */
private const val MIN_INTER_FRAME_PERCENT = 150

/**
 * Link airtime one inter frame may occupy; kbps times ms gives bits directly, so 2000 kbps over
 * 250 ms is 500,000 bits.
 */
private const val FRAME_AIRTIME_MS = 250L
/**
 * Tolerance of 5 s (in µs) when deciding whether a codec timestamp already follows elapsed
 * realtime or the monotonic clock.
 */
private const val MAX_CODEC_PRESENTATION_EPOCH_DELTA_US = 5_000_000L

/**
 * Rounds to the given number of decimals by scaling with 10 to that power, rounding to a whole
 * number and scaling back; 2.34567 with 2 decimals scales to 234.567, rounds to 235 and returns
 * 2.35. With 0 decimals the scale stays 1. Used only to shorten numbers in log lines and JSON
 * records.
 */
fun roundedForLog(value: Double, decimals: Int): Double {
    var scale = 1.0
    repeat(decimals) { scale *= 10.0 }
    return Math.round(value * scale) / scale
}

/**
 * Offset to add to codec presentation times so they line up with elapsed realtime:
 * zero when they already do, the monotonic-to-elapsed gap when they follow the
 * monotonic clock, otherwise the raw difference.
 */
fun codecPresentationTimeEpochOffsetUs(
    presentationTimeUs: Long,
    elapsedRealtimeUs: Long,
    monotonicTimeUs: Long,
): Long {
    // Gap between elapsed realtime and the codec timestamp; when it is within 5 s the codec
    // already stamps on the elapsed-realtime base and needs no shift.
    val deltaUs = elapsedRealtimeUs - presentationTimeUs
    if (abs(deltaUs) <= MAX_CODEC_PRESENTATION_EPOCH_DELTA_US) return 0L
    // Otherwise a timestamp within 5 s of the monotonic clock is shifted by the gap between the
    // two clocks; PTS 40,000,000, monotonic 40,010,000 and elapsed 100,000,000 give an offset of
    // 59,990,000 µs.
    return if (abs(monotonicTimeUs - presentationTimeUs) <= MAX_CODEC_PRESENTATION_EPOCH_DELTA_US) {
        elapsedRealtimeUs - monotonicTimeUs
    } else {
        // A timestamp near neither clock is moved by its own raw difference, which lands the
        // measuring frame exactly on the elapsed-realtime anchor and keeps later frames' spacing.
        deltaUs
    }
}

/**
 * Reads a string format key without throwing: an absent key, or a key stored with another type,
 * both yield null, which the ts-schema log then prints as none.
 */
internal fun MediaFormat.getStringOrNull(key: String): String? =
    if (containsKey(key)) runCatching { getString(key) }.getOrNull() else null

/**
 * Largest inter frame, as a percent of the average frame, that fits FRAME_AIRTIME_MS of link time:
 * 100 * linkKbps * 250 * fps / bitrateBps. For a 2000 kbps link, 2,000,000 bps and 30 FPS that is
 * 1,500,000,000 / 2,000,000 = 750%; a 200 kbps link gives 75%, which the floor raises to 150%.
 */
fun maxInterFramePercent(linkKbps: Int, bitrateBps: Int, fps: Int): Int {
    // A zero or negative bitrate counts as 1 bps so the division is defined; the arithmetic runs
    // in Long so the product of link, 100, 250 and fps does not overflow Int before dividing.
    val safeBitrate = bitrateBps.coerceAtLeast(1).toLong()
    val percent = (linkKbps.toLong() * 100L * FRAME_AIRTIME_MS * fps / safeBitrate).toInt()
    return percent.coerceAtLeast(MIN_INTER_FRAME_PERCENT)
}

/**
 * Packet flags on the native path: a keyframe carries bit 1 (0x02), the same keyframe bit the
 * MediaCodec path uses; a non-key frame on layer 1 carries 0x80; every other frame carries 0. The
 * keyframe test comes first, so a keyframe is never marked 0x80.
 */
fun nativePacketFlags(keyFrame: Boolean, temporalLayer: Int): Int = when {
    keyFrame -> 0x02
    temporalLayer == 1 -> 0x80
    else -> 0
}

/**
 * Two-layer pattern counted from the last keyframe: frame indices 0, 2, 4… are layer 0 and 1, 3,
 * 5… are layer 1; with layering disabled every frame is layer 0.
 */
fun nativeTemporalLayer(enabled: Boolean, frameIndexSinceKey: Long): Int {
    if (!enabled) return 0
    return if (frameIndexSinceKey % 2L == 1L) 1 else 0
}

/** [roundedForLog] with the value as receiver, as the encoder's log lines call it. */
@JvmName("roundedForLogOf")
fun Double.roundedForLog(decimals: Int): Double = roundedForLog(this, decimals)

/**
 * Captures the phone camera, renders it onto a local preview Surface and the
 * encoder input, and forwards encoded video packets to the callback.
 * Owns either native or Android encoder state. Mutable encoder state is
 * confined to the worker Handler; other threads only post work to it.
 */
@SuppressLint("MissingPermission")
internal class CameraVideoEncoder(
    private val context: Context,
    private val viewfinder: ViewfinderView,
    private val cameraLens: CameraLens,
    private val videoCodec: VideoCodec,
    private val settings: VideoSettings,
    referenceFrameLimit: Int,
    private val debugTraceSessionName: String?,
    private val onPacket: (encodedFlags: Int, presentationTimeUs: Long, packetPayload: ByteArray) -> Unit,
    internal val onStatus: (String) -> Unit,
    private val reusableViewfinderSurface: Pair<Surface, CameraViewfinderSurface>? = null,
    private val rateControl: EncoderRateControl,
    private val scaleMode: VideoScaleMode,
    private val onFirstVideoFrame: () -> Unit = {},
    private val onFailure: (Throwable) -> Unit,
    private val debugRawInputFile: File? = null,
    private val rawGeometry: Pair<Int, Int>? = null,
    private val onNativeOverloadAtFastest: ((String) -> Unit)? = null,
    // Non-null requests the GPU scale-down path.
    private val gpuScale: GpuScaleRequest? = null,
    // Optional benchmark overrides.
    private val bench: EncoderBenchOverrides? = null,
    private val onSoftwareShortfall: ((SoftwareShortfallMark, SoftwareShortfallVerdict) -> Unit)? = null,
    internal val onJoinStage: ((CallJoinStage, String) -> Unit)? = null,
    parallelOpen: Boolean = false,
) : Closeable {

    // Exists only when parallelOpen is set; it joins the preview-surface request and the camera
    // open, so the session is configured once both are ready, and it is told when the camera is
    // lost or the encoder closes.
    internal val openJoin: CameraOpenJoin? = if (parallelOpen) CameraOpenJoin() else null
    // Milliseconds spent in the last isSessionConfigurationSupported query, reported in the
    // camera_caps line; -1 until a session has been configured.
    private var sessionQueryMs = -1L
    // YUV stream size asked from the camera on the copy path; starts at the encode size and
    // prepareEncoder may widen it to the smallest camera output at least that large when no exact
    // size exists.
    private var cameraInputWidth = settings.resolution.width
    private var cameraInputHeight = settings.resolution.height

    // Public so the camera callback can reopen the device after an error retry.
    val cameraManager = context.getSystemService(CameraManager::class.java)
    // The worker thread: camera, session, ImageReader and MediaCodec callbacks are delivered here
    // and all posted work runs here; close() quits it last so teardown work can still run.
    private val workerThread = HandlerThread("CameraEncoder").apply { start() }
    val worker = Handler(workerThread.looper)
    // Set once by close(); callbacks check it first and become no-ops, or in the reader's case
    // drains, after shutdown.
    val closed = AtomicBoolean(false)
    // Native-backed encoders (libaom AV1, libvpx VP9) run on their own worker thread.
    private val usesNativeEncoder = videoCodec.backend.isNative
    private val usesNativeVpx = videoCodec.backend == VideoEncoderBackend.NATIVE_LIBVPX
    private val nativeLabel = if (usesNativeVpx) "libvpx" else "libaom"
    // Dedicated thread for native encodes, so a slow libaom or libvpx frame does not hold up
    // camera and codec callbacks on the worker; null for MediaCodec encoders.
    private val nativeEncoderThread =
        if (usesNativeEncoder) {
            HandlerThread(if (usesNativeVpx) "NativeVpxEncoder" else "NativeAomEncoder").apply { start() }
        } else {
            null
        }
    private val nativeWorker = nativeEncoderThread?.let { Handler(it.looper) }
    // Native copy and encode durations feed the cadence log, liveEncodeLoad, the
    // software-shortfall windows and the saved burst profile.
    private val nativeCopyLatency = RollingLatencyStats()
    private val nativeEncodeLatency = RollingLatencyStats()

    // Null unless a native encoder runs with a shortfall listener.
    private val softwareShortfall: SoftwareShortfallWindows? =
        if (usesNativeEncoder && onSoftwareShortfall != null) SoftwareShortfallWindows() else null
    // Key under which a settled native speed is stored, per resolution and frame rate; libvpx keys
    // carry a "libvpx:" prefix so they never collide with libaom entries.
    private val nativeSpeedKey =
        (if (usesNativeVpx) "libvpx:" else "") + nativeEncoderSpeedKey(settings.resolution.width, settings.resolution.height, settings.fps)
    // Whether libaom runs its fast tool profile; seeded from the settings, replaced by the
    // learner's choice in prepareEncoder, and turned on by recreateNativeEncoderWithFastTools
    // (turned back off if that re-creation fails).
    private var nativeFastTools = nativeUsesFastToolProfile(settings)
    // Either debug switch enables the droppable-frame experiments: MediaCodec layering requests,
    // bitstream droppability checks and native two-layer encoding.
    private val experimentalTemporalLayers =
        DebugTunables.experimentalTemporalLayers || DebugTunables.relayChildThinning
    // Non-null only when the protocol id maps to an Annex-B codec; output is then repackaged by
    // the packetiser, checked by the self check and watched by the IDR deadline instead of being
    // sent raw.
    private val hcCodec = AnnexBCodec.of(videoCodec.protocolId)
    // A fresh packetiser is made for every codec instance so parameter sets of an earlier codec
    // never mix with the new stream.
    private var hcPacketiser: AnnexBPacketiser? = hcCodec?.let(::AnnexBPacketiser)
    // Checks each repackaged access unit against the encode size; a Reject verdict drops the unit
    // and forces a keyframe, a Close verdict ends video.
    private val hcSelfCheck: AccessUnitGate? = hcCodec?.let {
        AccessUnitGate(it, settings.resolution.width, settings.resolution.height) { SystemClock.elapsedRealtime() }
    }
    // Tracks whether a requested keyframe actually arrives; hcIdrCheck polls it once a second.
    private val hcIdrDeadline: IdrRequestDeadline? = hcCodec?.let { IdrRequestDeadline() }
    // Written by setDroppableFrames from another thread and read for every native frame; false
    // makes the native encoder leave explicit two-layer references, which re-creates it.
    @Volatile private var droppableFramesWanted = true
    // Last quantizer of a non-key native frame, -1 until one is seen; a re-created encoder floors
    // its first keyframe near it so quality does not jump.
    private var nativeLastInterQuantizer = -1
    // Built on first use, because only the native layered path inspects packet headers with it.
    private val nativeDroppability by lazy { BitstreamDroppability(videoCodec.mimeType) }
    // Starts true so the first native frame is a keyframe; requestKeyFrame may set it from any
    // thread, and encodeNativeFrame consumes it with getAndSet.
    private val nativeKeyFrameRequested = AtomicBoolean(true)
    // PTS of the last native keyframe; MIN_VALUE makes the next frame a keyframe.
    private var lastNativeKeyFramePtsUs = Long.MIN_VALUE
    // The GPU scale-down path needs a Surface-input encoder, the live camera (no raw fixture) and
    // no reference recording; if any is missing the request is ignored and the normal capture path
    // runs.
    private val gpuActive =
        gpuScale != null &&
            videoCodec.usesSurfaceInput &&
            debugRawInputFile == null &&
            referenceFrameLimit == 0
    // Debug-only lost-buffer tracking for the plain Surface path; absent for native, raw, GPU and
    // copy paths.
    private val surfaceCaptureLoss =
        if (BuildConfig.DEBUG && videoCodec.usesSurfaceInput && !usesNativeEncoder && debugRawInputFile == null && !gpuActive) {
            SurfaceCaptureLoss()
        } else {
            null
        }
    // Debug-only loss accounting for the CPU copy path: capture results count deliveries, queued
    // frames count handoffs, and dropped leading blanks count as deliberate drops.
    private val copyCaptureLoss =
        if (BuildConfig.DEBUG && !videoCodec.usesSurfaceInput && !usesNativeEncoder && debugRawInputFile == null) {
            CopyPathCaptureLoss()
        } else {
            null
        }
    private var gpuStartedNs: Long = 0L
    private var gpuResetMs: Double = -1.0
    // Records up to referenceFrameLimit reference frames under the app's external-files
    // "benchmark" directory; a positive limit also disables the GPU path.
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
    // Indices of free codec input buffers; onInputBufferAvailable adds to the back only on the
    // copy or raw paths, and queuePendingFrame and rawFeed take from the front.
    private val pendingInputBuffers = ArrayDeque<Int>()
    // Every AE target FPS range the camera lists, read in prepareEncoder; selectFpsRange chooses
    // from them on each frame-rate change.
    private var availableFpsRanges: List<Range<Int>> = emptyList()
    // Surfaces of the current session, reused for every repeating request; while empty,
    // applyRepeatingRequest does nothing.
    private var captureTargets: List<android.view.Surface> = emptyList()
    internal var session: CameraCaptureSession? = null
    internal var camera: CameraDevice? = null
    // Incremented on every configure attempt, rebuild close, retry and teardown; session callbacks
    // and stall checks carry the value they started with and ignore themselves once it moves on.
    internal var captureSessionGeneration = 0
    internal var openedCameraId: String? = null
    // Changes when the init fallback tries another encoder and is read from the native worker and
    // in logs, hence volatile.
    @Volatile private var activeEncoderName = videoCodec.encoderName
    private val deviceTraits = DeviceTraits.current()
    private var codec: MediaCodec? = null
    // The session the rebuilder is closing; only its onClosed is forwarded to
    // rebuilder.onSessionClosed, so late closes of other sessions cannot advance a rebuild.
    private var closingSession: CameraCaptureSession? = null
    // RECORD until the stall ladder switches it to PREVIEW; every capture request, including
    // session parameters, is built from it.
    private var captureTemplate = CameraDevice.TEMPLATE_RECORD
    // Rebuild strategy for this device, passed to every rebuild and logged in camera_session
    // lines.
    private val rebuildMode = CameraRebuildPolicy.modeFor(deviceTraits)
    // Stream plan of the last configured session; stall reports name its streams.
    private var activePlan = CameraStreamPlan("full", false, false)
    // Retry state for camera open errors: the camera callback asks it for the next delay and
    // resets it on each successful open.
    internal val openRetry = CameraOpenRetryState { SystemClock.elapsedRealtime() }

    // Gives the rebuilder access to this encoder's session, device and configure step, so it can
    // close and recreate them in the order its mode needs.
    private val rebuildHost = object : CameraRebuildHost {
        override fun hasSession(): Boolean = session != null
        override fun closeSession() {
            // The session is detached and the generation bumped before close, so the old session's
            // callbacks ignore themselves; closingSession lets its onClosed still reach the
            // rebuilder.
            val old = session
            session = null
            captureSessionGeneration++
            closingSession = old
            runCatching { old?.close() }
        }
        override fun closeDevice() {
            val old = camera
            camera = null
            // With no device to close, no onClosed will come, so the rebuilder is told directly,
            // posted so it runs after the current rebuild step returns.
            if (old == null) worker.post { rebuilder.onDeviceClosed() }
            else runCatching { old.close() }
        }
        override fun openDevice() {
            // Reopening needs the id saved by prepareEncoder; without it, or if openCamera throws,
            // the rebuild fails through notifyFailure.
            val id = openedCameraId ?: return rebuildFailed("Camera id unknown; cannot reopen.")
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

    // Drives session and device rebuilds; its delays run on the worker and can be cancelled, and
    // its clock is elapsed realtime.
    internal val rebuilder: CameraSessionRebuilder = CameraSessionRebuilder(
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

    // Encoded non-config frames from either encoder path; the stall watchdog compares it before
    // and after each check.
    private val framesEncoded = AtomicLong()

    // Escalation steps taken when a session stalls; each reported stall takes the next step, and
    // the TEMPLATE_PREVIEW step switches the capture template.
    private val stallLadder =
        FrameStallLadder(
            CameraSwitches.starvationFallback,
            DebugTunables.benchmarkLaunch,
        )
    // Stall checks still pending, kept so a new session or teardown can cancel them.
    private val stallChecks = mutableListOf<Runnable>()
    // Generation already reported as stalled, so the second check of the same session stays quiet.
    private var stallReportedGeneration = -1

    private val captureIntervals = CaptureIntervalMonitor()
    private val bitrateProbe = DynamicBitrateProbe()
    private val blackFrameDetector = BlackFrameDetector()
    private val leadingBlankFrames = LeadingBlankFrames()
    // How many leading frames get a sanity sample: 8 in debug builds, 3 in release.
    private val firstFramesToCheck = if (BuildConfig.DEBUG) FIRST_FRAMES_CHECKED_DEBUG else FIRST_FRAMES_CHECKED
    private var privacyNoticeShown = false
    private var lastHealthSampleNs = 0L
    // Enables black-feed sampling that can tell the user the camera privacy toggle is on; sampling
    // stops once privacyNoticeShown is set.
    private var privacyNoticeOn =
        CameraPolicy.isOn(
            "camera-privacy-toggle-notice",
            deviceTraits,
        )

    private var temporalLayeringRequested = false
    private var layeringFormatLogged = false
    // Bitrate last requested through updateBitrate, starting from the settings; native targets,
    // scene-cut basis, burst accounting and fallback re-creation use it.
    private var activeBitrate = settings.bitRate

    // Link rate in kbps from updateLinkFrameBudget; stays 0 until a positive report arrives and is
    // only ever raised or changed by positive values.
    @Volatile private var frameBudgetLinkKbps = 0
    // True while a shaped keyframe is in flight; applyCodecTarget and applyMediaCodecEncoderTarget
    // hold back until restoreShapedTarget clears it.
    @Volatile private var shapedKeyFramePending = false
    // Target the MediaCodec encoder should hold before quantizer headroom and adjuster
    // corrections; written by applyMediaCodecEncoderTarget even while updates are held back.
    private var encoderTargetBps = settings.bitRate
    // Restores the corrected codec target after a shaped keyframe, run either when a keyframe
    // comes out or after SHAPED_KEY_FRAME_TIMEOUT_MS; the pending flag is cleared even if the
    // codec rejects the update, so later target changes are not blocked forever.
    private val restoreShapedTarget = Runnable {
        val activeCodec = codec ?: return@Runnable
        val restoredBps = codecTargetBps()
        val result = runCatching {
            val parameters = Bundle()
            parameters.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, restoredBps)
            activeCodec.setParameters(parameters)
        }
        shapedKeyFramePending = false
        if (result.isSuccess) onStatus("Shaped encoder target restored to ${restoredBps / 1_000} kbps")
    }
    private val rateTrim = EncoderRateTrim()
    // VP9 MediaCodec output headers are parsed for their q-index, which feeds the quantizer
    // window, bitrate adjuster, headroom governor and scene-cut plans.
    private val isVp9 = videoCodec.mimeType == "video/x-vnd.on2.vp9"
    private val quantizerWindow = QuantizerWindow()
    // Native encoders never shape scene cuts; MediaCodec encoders use the debug-selected mode.
    private val sceneCutShaper =
        SceneCutShaper(if (usesNativeEncoder) SceneCutShapingMode.OFF else DebugTunables.sceneCutShaping)
    // Detection also runs without shaping when a debug trace session is named.
    private val sceneCutDetection =
        sceneCutShaper.mode != SceneCutShapingMode.OFF ||
            (BuildConfig.DEBUG && !debugTraceSessionName.isNullOrBlank())
    // Rebuilt whenever the analysed frame size changes; stays null if construction fails.
    private var sceneCutDetector: SceneCutDetector? = null
    private var sceneCutsDetected = 0
    private var lastVp9QIdx: Int? = null
    // Exists only for VP9 MediaCodec encoders under automatic rate control with a debug q-floor
    // set; its factor scales baseCodecTargetBps.
    private val quantizerHeadroom: QuantizerHeadroomGovernor? =
        DebugTunables.vp9QuantizerFloor
            ?.takeIf { isVp9 && !usesNativeEncoder && rateControl == EncoderRateControl.AUTOMATIC }
            ?.let { QuantizerHeadroomGovernor(it) }
    // Framerate-based target correction, only for MediaCodec encoders in automatic mode inside the
    // policy's encoder scope; when armed, no bitrate adjuster is created, so the two corrections
    // never stack.
    private val framerateAdjusterArm =
        DebugTunables.encoderFramerateAdjuster &&
            !usesNativeEncoder &&
            rateControl == EncoderRateControl.AUTOMATIC &&
            CodecPolicy.framerateAdjusterScope(videoCodec.encoderName, videoCodec.mimeType)
    // Delivered frame rate the framerate adjuster last applied; starts at the configured FPS and
    // only changes at most once a second.
    @Volatile private var frameRateLimitFps = settings.fps

    private val deliveredFrameRate = DeliveredFrameRate()
    // Whether the Image crop rectangle limits the visible region on this device; otherwise the
    // whole image counts as visible.
    private val honourCropRect = YuvPolicy.cropRectHonoured(DeviceTraits.current())
    // Created only with its debug switch on, a MediaCodec encoder in automatic mode, and the
    // framerate adjuster not armed.
    private val bitrateAdjuster =
        EncoderBitrateAdjuster().takeIf {
            DebugTunables.encoderBitrateAdjuster &&
                !usesNativeEncoder &&
                rateControl == EncoderRateControl.AUTOMATIC &&
                !framerateAdjusterArm
        }

    private val burstAccumulator = EncoderBurstAccumulator()
    // Bitrate mode written into the codec format: a debug override wins except on native backends,
    // otherwise the codec resolves a mode for the rate control; a null result leaves the key
    // unset.
    private var activeBitrateMode: Int? =
        DebugTunables.bitrateModeOverride.let { if (videoCodec.backend.isNative) null else it }
            ?: videoCodec.resolveBitrateMode(rateControl)
    private var activeComplexity = videoCodec.realtimeComplexity(settings)
    // Decides per request whether a keyframe is honoured, from the time since the last honoured
    // one and the force flag.
    private val keyFrameRequestBackoff = KeyFrameRequestBackoff()

    private val encodedFrameInterval = RollingLatencyStats()
    private val captureToEncodedOutput = RollingLatencyStats()
    private val inputToEncodedOutput = RollingLatencyStats()
    private val captureToCodecInput = RollingLatencyStats()
    private val yuvCopyLatency = RollingLatencyStats()
    private var encodingStatisticsEnabled = false
    // PTS in µs mapped to System.nanoTime at queueing, in insertion order; onOutputBufferAvailable
    // removes the matching entry to measure input-to-output time, and both feeders evict the
    // oldest entry at 32 so unmatched entries cannot pile up.
    private val queuedInputTimesNs = LinkedHashMap<Long, Long>()
    // Previous encoded PTS for the cadence statistics; MIN_VALUE means no frame yet.
    private var lastEncodedPresentationTimeUs = Long.MIN_VALUE
    // Start of the current 5 s cadence window, 0 until the first encoded frame opens it.
    private var cadenceReportStartedNs = 0L
    private var cadenceReportFrames = 0
    private var cadenceReportBytes = 0L
    private var debugStageTrace = DebugStageTrace.startIfRequested(debugTraceSessionName, "video_encoder")
    private var debugMediaTrace: DebugMediaTrace? = null
    // Debug-only timing from the latest capture result, shown in cadence logs and fed to fps
    // following and the shortfall check.
    private var sensorFrameDurationNs: Long? = null
    private var exposureTimeNs: Long? = null
    private var cameraPipelineDepth: Byte? = null
    // Written on the worker by the codec callback and read by benchReadback from another thread,
    // hence volatile.
    @Volatile private var lastOutputFormat: MediaFormat? = null
    private var encoderSurface: Surface? = null
    // Set on the MediaCodec path when frames are checked for droppability, for the layering
    // experiment or AV1 bounded media age.
    private var bitstreamDroppability: BitstreamDroppability? = null
    private var firstVideoFrameSeen = false
    // Ensures the QP scale line is logged once.
    private var qpScaleLogged = false
    // Makes the CAMERA_FIRST_FRAME join stage fire only for the first completed camera capture.
    @Volatile private var cameraFirstFrameTold = false
    private var rotateAndCropLogged = false
    private var rotateAndCropNoneSupported = false
    // Pool of four direct I420 buffers; a buffer leaves the pool while its frame is copied and
    // encoded and returns after the encode or on failure, so at most four frames are in flight.
    private var nativeInputBuffers: ArrayBlockingQueue<ByteBuffer>? = null
    private var rawInput: RandomAccessFile? = null
    private var rawFrame: ByteArray? = null
    // Nanotime at which the next fixture frame is due.
    private var rawNextFrameNs = 0L
    private var rawStartedNs = 0L
    // Frame-zero PTS on the elapsedRealtimeNanos base.
    @Volatile
    private var rawStartedUs = 0L
    // Fixture slots skipped because the worker was late or no input buffer was free.
    private var rawInputDrops = 0L
    // Pace of the raw fixture; updateFrameRate may lower it below settings.fps.
    private var rawInputFps = settings.fps
    // Keyframe interval in seconds, bench override first; MediaCodec gets it as
    // KEY_I_FRAME_INTERVAL, the native path forces keyframes with it.
    private var keyFrameIntervalSeconds = bench?.keyFrameIntervalSeconds ?: settings.keyFrameIntervalSeconds
    // Paces the debug raw fixture on the worker: it waits for the first codec input buffer, starts
    // the fixture clock, then at each frame slot reads the looping I420 frame and hands it to the
    // codec or the native worker, rescheduling itself until close or a read failure.
    val rawFeed =
        object : Runnable {
            override fun run() {
                if (closed.get()) {
                    return
                }
                // A zero start PTS means the fixture clock has not started yet.
                if (rawStartedUs == 0L) {
                    // Wait for the first codec input buffer before starting the fixture clock.
                    if (!usesNativeEncoder && pendingInputBuffers.isEmpty()) {
                        worker.postDelayed(this, 1L)
                        return
                    }

                    // Both clocks start together: nanoTime paces the slots while elapsed realtime
                    // anchors frame-zero PTS, the same base the camera and normalized codec
                    // timestamps use.
                    rawStartedNs = System.nanoTime()
                    rawStartedUs = SystemClock.elapsedRealtimeNanos() / 1_000
                    onJoinStage?.invoke(CallJoinStage.CAMERA_FIRST_FRAME, "path=raw")
                    rawNextFrameNs = rawStartedNs
                    val input = checkNotNull(debugRawInputFile)
                    // I420 takes width*height*3/2 bytes per frame; 640x360 takes 345,600, so a
                    // 34,560,000-byte file loops 100 frames.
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
                // Slot length at the current raw rate: 30 FPS gives 33,333,333 ns.
                val frameWindowNs = 1_000_000_000L / rawInputFps
                // Early: come back when the slot is due, never less than 1 ms later.
                if (nowNs < rawNextFrameNs) {
                    worker.postDelayed(this, max(1L, (rawNextFrameNs - nowNs) / 1_000_000L))
                    return
                }
                // Late by whole slots: those slots count as drops and are skipped; 100 ms late at
                // 30 FPS skips 3.
                val droppedFrames = (nowNs - rawNextFrameNs) / frameWindowNs
                rawInputDrops += droppedFrames
                rawNextFrameNs += droppedFrames * frameWindowNs
                // Frame number on the settings.fps timeline, so a lowered rawInputFps skips
                // fixture frames instead of slowing the motion; at 15 FPS against 30, each tick
                // advances two frames.
                val sourceFrame = ((rawNextFrameNs - rawStartedNs) * settings.fps / 1_000_000_000.0).roundToLong()
                // PTS of that frame: frame 60 at 30 FPS is 2,000,000 µs after frame zero.
                val sourcePtsUs = rawStartedUs + sourceFrame * 1_000_000 / settings.fps
                debugStageTrace?.let {
                    it.record("raw_capture", sourcePtsUs, checkNotNull(rawFrame).size)
                }
                try {
                    val input = checkNotNull(rawInput)
                    val frame = checkNotNull(rawFrame)
                    val frames = input.length() / frame.size
                    // The fixture loops: source frame 105 of a 100-frame file reads frame 5.
                    val fixtureFrame = sourceFrame % frames
                    // Native mode copies into a pooled direct buffer and encodes on the native worker;
                    // an empty pool drops this tick.
                    if (usesNativeEncoder) {
                        // Native path: a free pooled buffer is required; without one this slot is
                        // counted as a drop.
                        val queue = checkNotNull(nativeInputBuffers)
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
                                // The buffer returns to the pool after the native encode, even if
                                // it throws; if the worker refuses the post, or there is none, it
                                // returns at once.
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
                        // MediaCodec path: a free codec input buffer is required; without one this
                        // slot is counted as a drop.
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
                            // At most 32 outstanding input times; the oldest entry goes first.
                            if (queuedInputTimesNs.size >= 32) {
                                queuedInputTimesNs.remove(queuedInputTimesNs.keys.first())
                            }
                            queuedInputTimesNs[sourcePtsUs] = System.nanoTime()
                            debugStageTrace?.let {
                                it.record("encode_input", sourcePtsUs, frame.size)
                            }
                            codec.queueInputBuffer(inputIndex, 0, frame.size, sourcePtsUs, 0)
                        }
                    }
                } catch (error: Exception) {
                    // Any read, copy or queue error ends the feed: the failure is reported and the
                    // runnable is not rescheduled.
                    notifyFailure("Raw fixture input failed: ${error.message}", error)
                    return
                }
                // Advance one slot and schedule the next tick at least 1 ms ahead, even when
                // already late.
                rawNextFrameNs += frameWindowNs
                worker.postDelayed(this, max(1L, (rawNextFrameNs - System.nanoTime()) / 1_000_000L))
            }

            // Privacy sampling, scene-cut shaping timeout and scene-cut detection for one fixture frame.
            private fun inspectFixtureFrame(frame: ByteArray, presentationTimeUs: Long) {
                val width = settings.resolution.width
                val height = settings.resolution.height
                val nowNs = System.nanoTime()
                if (debugRawInputFile == null && privacyNoticeOn && !privacyNoticeShown &&
                    nowNs - lastHealthSampleNs >= HEALTH_SAMPLE_INTERVAL_NS
                ) {
                    lastHealthSampleNs = nowNs
                    sampleFeedForPrivacyToggle(
                        nowNs / 1_000_000L,
                        width,
                        height,
                        lumaPlaneOf(frame, 0, settings.resolution.width),
                    )
                }
                // A shaped scene cut whose frame did not come back within a second restores the
                // normal target.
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
                // The detector is reused while its size matches; if it cannot be built or analysis
                // throws, this frame gets no scene-cut verdict.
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
                // The shaper may return no plan; its skipReason then says why, and the record
                // below still logs the cut.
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
                    // Applying the plan sets the shaped bitrate and, if planned, a sync frame; a
                    // rejected update cancels the plan so the shaper does not stay pending and
                    // block target updates.
                    applied = runCatching {
                        val codec = checkNotNull(codec)
                        codec.setParameters(
                            Bundle().apply {
                                putInt("video-bitrate", plan.shapedBps)
                                if (plan.requestSync) {
                                    putInt("request-sync", 0)
                                }
                            },
                        )
                    }.isSuccess
                    if (!applied) {
                        sceneCutShaper.cancel()
                    }
                }
                // One BENCHMARK scene_cut record per detected cut, with the action taken: none,
                // rejected, sync or target.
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
    // Camera device callbacks live in a separate class that reaches back into this encoder's
    // internal fields.
    internal val cameraCallback: CameraDevice.StateCallback = CameraVideoEncoderCameraCallback(this)

    // The GPU capture reports status only while open; its failures go through notifyFailure, which
    // itself ignores calls after close.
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
            // Input indices are kept only on the CPU paths; with Surface input the codec takes
            // frames itself. Camera frames are fed at once, while raw fixture frames wait for the
            // feed's next slot.
            override fun onInputBufferAvailable(codec: MediaCodec, index: Int) {
                if (closed.get()) {
                    return
                }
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

                // The payload is copied out so the buffer can be released to the codec at the end
                // of this callback.
                val buffer = codec.getOutputBuffer(index)
                if (buffer != null && info.size > 0) {
                    buffer.position(info.offset)
                    buffer.limit(info.offset + info.size)
                    val encodedPacket = ByteArray(info.size)
                    buffer.get(encodedPacket)
                    // Annex-B codecs repackage their output; a null result drops the buffer.
                    val repackaged =
                        if (hcCodec != null) {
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
                    // A keyframe ends any shaped-keyframe window at once: the pending timeout is
                    // removed and the target restore is queued instead.
                    if (encodedFlags and 2 != 0) {
                        val shaped = shapedKeyFramePending
                        if (shaped) {
                            worker.removeCallbacks(restoreShapedTarget)
                            worker.post(restoreShapedTarget)
                        }
                        onStatus("Encoded keyframe: ${info.size} bytes" + if (shaped) " (shaped)" else "")
                    }
                    // The first non-config frame calls onFirstVideoFrame once and, on the GPU
                    // path, logs the time from encoder start to first output.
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
                    // Frames go through statistics, shaping and timestamp normalization; codec
                    // config packets are sent unchanged with their raw PTS.
                    if (encodedFlags and 1 == 0) {
                        framesEncoded.incrementAndGet()
                        bitrateProbe.onFrame(System.nanoTime(), info.size)?.let {
                            Log.i("BluetoothVideo", bitrateProbe.line(it, activeEncoderName, videoCodec.mimeType))
                        }
                        queuedInputTimesNs.remove(info.presentationTimeUs)?.let {
                            inputToEncodedOutput.recordNanos(System.nanoTime() - it)
                        }
                        // PTS moved onto elapsed realtime with an offset measured once on the
                        // first frame.
                        val transportPresentationTimeUs =
                            normalizedCodecPresentationTimeUs(
                                info.presentationTimeUs,
                                SystemClock.elapsedRealtimeNanos() / 1_000L,
                            )
                        // Only VP9 output is parsed; its base q-index feeds the quantizer window,
                        // bitrate adjuster, headroom governor and scene-cut plans.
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
                        // A plausible age of 0..60 s becomes milliseconds; e.g. PTS 5,000,000 µs
                        // with elapsed 5,030,000 µs gives 30 ms, while a negative or older age
                        // leaves the sample out.
                        val encodeLatencyMs =
                            encodeLatencyUs.takeIf { it in 0L..MAX_TRACE_ENCODE_LATENCY_US }?.let { it / 1_000.0 }
                        if (encodeLatencyMs != null) {
                            captureToEncodedOutput.recordNanos(encodeLatencyUs * 1_000L)
                        }
                        debugMediaTrace?.record(
                            transportPresentationTimeUs, encodedFlags, encodedPayload, qp, pictureType,
                            encodeLatencyMs, activeBitrate, "pre_transport",
                        )
                        // Cadence uses the raw codec PTS; a repeated or earlier PTS adds no
                        // interval but still becomes the new reference.
                        val priorPresentationTimeUs = lastEncodedPresentationTimeUs
                        if (priorPresentationTimeUs != Long.MIN_VALUE &&
                            info.presentationTimeUs > priorPresentationTimeUs
                        ) {
                            encodedFrameInterval.recordNanos(
                                (info.presentationTimeUs - priorPresentationTimeUs) * 1_000L,
                            )
                        }
                        lastEncodedPresentationTimeUs = info.presentationTimeUs
                        // The first frame opens the cadence window.
                        if (cadenceReportStartedNs == 0L) cadenceReportStartedNs = System.nanoTime()
                        cadenceReportFrames++
                        cadenceReportBytes += info.size.toLong()
                        reportEncoderCadenceIfDue()
                        debugStageTrace?.let {
                            it.record(
                                "encode_output",
                                transportPresentationTimeUs,
                                encodedPayload.size,
                                extra = if (header != null) mapOf("q_idx" to header.baseQIdx, "frame_type" to header.label) else null,
                            )
                        }
                        onPacket(encodedFlags, transportPresentationTimeUs, encodedPayload)
                    } else {
                        onPacket(encodedFlags, info.presentationTimeUs, encodedPayload)
                    }
                }
                codec.releaseOutputBuffer(index, false)
            }

            // Stored before the closed check, so benchReadback and the trace see the format even
            // during shutdown.
            override fun onOutputFormatChanged(codec: MediaCodec, format: MediaFormat) {
                lastOutputFormat = format
                debugMediaTrace?.setCodecFormat(format)
                if (closed.get()) {
                    return
                }
                // The reported ts-schema is logged once, so a layering request the encoder ignored
                // shows up as "none".
                if (temporalLayeringRequested && !layeringFormatLogged) {
                    layeringFormatLogged = true
                    Log.i(
                        "BluetoothVideo",
                        "$activeEncoderName temporal layering requested $TEMPORAL_LAYERING_SCHEMA, reported ${format.getStringOrNull("ts-schema") ?: "none"}",
                    )
                    if (DebugTunables.relayChildThinning) {
                        Log.i(
                            "BluetoothVideo",
                            "BENCHMARK temporal_layering: encoder=$activeEncoderName | mime=${videoCodec.mimeType} | " +
                                "requested=$TEMPORAL_LAYERING_SCHEMA | reported=${format.getStringOrNull("ts-schema") ?: "none"}",
                        )
                    }
                }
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
                // Other codecs send csd-0 as a config packet with flags 1 and PTS 0; a format
                // without csd-0 sends nothing.
                val config = format.getByteBuffer("csd-0") ?: return
                val out = ByteArray(config.remaining())
                config.get(out)
                onPacket(1, 0L, out)
            }

            // Errors after close are ignored; otherwise the whole call fails.
            override fun onError(codec: MediaCodec, error: MediaCodec.CodecException) {
                if (closed.get()) {
                    return
                }

                notifyFailure("Encoder error: ${error.diagnosticInfo}", error)
            }
        }

    // Last limit given to updateFrameRate, re-applied when fps following changes its rate;
    // MAX_VALUE until a limit arrives.
    private var lastMaximumFps = Int.MAX_VALUE

    // Re-checks an outstanding keyframe request once a second until the
    // deadline is met, repeated or given up.
    private val hcIdrCheck: Runnable = Runnable {
        // NONE keeps polling once a second while a request is outstanding; REPEAT logs and forces
        // another keyframe request; GIVE_UP ends video. Nothing runs after close or once video has
        // ended.
        val deadline = hcIdrDeadline ?: return@Runnable
        if (closed.get() || hcFailed) return@Runnable
        when (deadline.poll(System.nanoTime() / 1_000_000L)) {
            IdrRequestDeadline.Action.NONE -> {
                if (deadline.pending) worker.postDelayed(hcIdrCheck, 1_000L)
            }
            IdrRequestDeadline.Action.REPEAT -> {
                Log.w(
                    "BluetoothVideo",
                    "BENCHMARK hc_idr_request: encoder=$activeEncoderName | action=repeat | misses=${deadline.misses}",
                )
                requestKeyFrame(true)
            }
            IdrRequestDeadline.Action.GIVE_UP -> hcEndVideo("no_idr")
        }
    }

    // Attached to repeating requests only in debug builds or when capture timing or
    // rotate-and-crop logging is switched on.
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
                // The first completed capture reports the CAMERA_FIRST_FRAME join stage once, with
                // sensor lag, AE state and exposure.
                if (!cameraFirstFrameTold && onJoinStage != null) {
                    cameraFirstFrameTold = true
                    onJoinStage.invoke(
                        CallJoinStage.CAMERA_FIRST_FRAME,
                        "path=${inputPathLabel()} | ${firstCaptureDetail(result)}",
                    )
                }
                // Copy path: each completed capture's sensor timestamp counts as a delivery for
                // loss accounting.
                copyCaptureLoss?.let { loss ->
                    result.get(CaptureResult.SENSOR_TIMESTAMP)?.let { loss.onDelivered(it) }
                }
                if (BuildConfig.DEBUG) {
                    exposureTimeNs = result.get(CaptureResult.SENSOR_EXPOSURE_TIME)
                    sensorFrameDurationNs = result.get(CaptureResult.SENSOR_FRAME_DURATION)
                    cameraPipelineDepth = result.get(CaptureResult.REQUEST_PIPELINE_DEPTH)
                }
                // Release capture timing logs a line whenever the interval monitor returns one.
                if (CameraSwitches.releaseCaptureTiming) {
                    captureIntervals.onCapture(System.nanoTime())?.let {
                        Log.i("BluetoothVideo", captureIntervals.line(it))
                    }
                }
                // The effective rotate-and-crop mode is logged once, on API 30 and later, beside
                // whether NONE was advertised.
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
                // Tells the loss tracker whether the lost buffer belonged to the encoder's Surface
                // or another target.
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
                // Failed captures feed both loss trackers; the Surface tracker also learns whether
                // the failure was a flush and whether an image was still captured.
                copyCaptureLoss?.onCaptureFailed()
                surfaceCaptureLoss?.onCaptureFailed(
                    failure.reason == CaptureFailure.REASON_FLUSHED,
                    failure.wasImageCaptured(),
                )
            }
        }


    // State the pieces above do not initialize: the skeleton's fields.
    private var bitrateAdjusterLogBytes = 0L
    private var bitrateAdjusterLogStartedNs = 0L
    private var blankFramesInjected = 0
    private var cameraTimestampSource: Int? = null
    // Offset from codec PTS to elapsed realtime, measured on the first normalized frame and kept
    // for the session; null until then.
    private var codecPresentationTimeOffsetUs: Long? = null
    private var continuousAutoFocusAvailable = false
    // Set at the end of prepareEncoder; prepare() and start() check it so the encoder is never
    // prepared twice.
    @Volatile
    private var encoderPrepared = false
    private var firstFramesChecked = 0
    // When set, each cadence window may change its followed rate, which caps the requested FPS and
    // the shortfall target.
    @Volatile
    private var fpsFollow: CallFpsFollow? = null
    // Time of the last framerate-adjuster change, limiting changes to one per second.
    private var framerateAppliedNs = 0L
    private var gpuCapture: GpuScaleCapture? = null
    private var hardwareLevel: Int? = null
    // Set once by hcEndVideo; from then on Annex-B output is dropped and IDR polling stops.
    private var hcFailed = false
    private var hcVectors: HcTestVectorCapture? = null
    private var imageReader: ImageReader? = null
    private var leadingBlankLogged = false
    private var nativeEncoder: NativeVideoEncoder? = null
    // True while the native encoder runs with explicit two-layer references; leaving that mode
    // re-creates the encoder.
    private var nativeExplicitReferences = false
    private var nativeInputDrops = 0
    // Last inter-frame size cap in percent, re-applied to a re-created native encoder; 0 means
    // none set.
    private var nativeInterBitratePct = 0
    // Frames since the last native keyframe, used to choose the temporal layer.
    private var nativeLayerFrameIndex = 0L
    private var nativeOverloadReported = false
    private var nativeSpeedGovernor: NativeEncoderSpeedGovernor? = null
    private var nativeSpeedLearner: NativeEncoderSpeedLearner? = null
    private var nativeSpeedStore: NativeEncoderSpeedStore? = null
    private var nativeTemporalLayers = false
    // Frames asked to be droppable whose header still refreshes references; logged on the first
    // and every hundredth.
    private var nativeUnverifiedDroppable = 0L
    /** When openCamera was requested. */
    private var openRequestedNs = 0L
    // The single camera image waiting for a codec input buffer; a newer image closes and replaces
    // it.
    private var pendingImage: Image? = null
    // Saved by prepareEncoder for startCapture, which may run later.
    private var preparedCameraCharacteristics: CameraCharacteristics? = null
    private var preparedCameraId: String? = null
    private var previewSurface: Surface? = null
    private var referenceImageReader: ImageReader? = null
    // Set by retainCaptureForRestart; close then detaches the GPU capture with a 2.5 s retention
    // instead of none.
    @Volatile
    private var retainGpuCaptureOnClose = false
    /** Duration of the createCaptureSession call. */
    private var sessionCreateNs = 0L
    // Drop total at the previous shortfall window, so each window sees only its own drops.
    private var softwareShortfallDropsAtWindowStart = 0L
    // Tail clamping is logged once per encoder.
    private var tailClampLogged = false
    /** The frame-rate range that actually reached a session; null until one opens. */
    private var targetFpsRange: Range<Int>? = null
    // Minimum native cpu-used set from another thread; 0 means no floor, and only then are settled
    // speeds saved.
    @Volatile
    private var thermalSpeedFloor = 0
    private var viewfinderSurface: CameraViewfinderSurface? = null

    val outputResolution: VideoResolution
        get() = settings.resolution

    // Codec target before framerate or bitrate adjustment: the rate-trimmed target times the
    // quantizer headroom factor, at least 1 bps; 2,000,000 with factor 0.9 gives 1,800,000.
    private fun baseCodecTargetBps(): Int {
        val quantizerFactor = quantizerHeadroom?.factor ?: 1.0
        return (encoderTargetBps * quantizerFactor).toInt().coerceAtLeast(1)
    }

    // Final MediaCodec target: the framerate adjuster scales the base when armed, otherwise the
    // bitrate adjuster does when present, otherwise the base is used unchanged.
    private fun codecTargetBps(): Int {
        val base = baseCodecTargetBps()
        return if (framerateAdjusterArm) {
            CodecPolicy.framerateAdjustedBps(base, settings.fps, frameRateLimitFps)
        } else {
            val adjuster = bitrateAdjuster
            if (adjuster != null) adjuster.adjustedBps(base) else base
        }
    }

    // Readable list of the corrections applied on top of the base target, for logging.
    private fun codecTargetCorrections(): String = listOfNotNull(
        bitrateAdjuster?.takeIf { it.scaleExponent != 0 }?.let {
            "bitrate adjuster x${roundedForLog(it.scale, 2)}"
        },
        frameRateLimitFps.takeIf { framerateAdjusterArm && it in 1 until settings.fps }?.let {
            "experimental framerate adjuster x${roundedForLog(settings.fps / it.toDouble(), 2)}"
        },
        quantizerHeadroom?.takeIf { it.factor != 1.0 }?.let {
            "experimental quantizer headroom x${roundedForLog(it.factor, 2)}"
        },
    ).joinToString(", ")

    // Sends the current codecTargetBps to the running codec and logs the reason; without a codec
    // it does nothing, and a rejected update is only reported as status.
    private fun applyCodecTarget(reason: String) {
        // A pending shaped or scene-cut keyframe owns the next encoder update.
        if (shapedKeyFramePending || sceneCutShaper.pending) return
        val encoder = codec ?: return
        val targetBps = codecTargetBps()
        Result.runCatching {
            encoder.setParameters(Bundle().apply { putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, targetBps) })
        }.onSuccess {
            Log.i("BluetoothVideo", "Encoder target: ${targetBps / 1000} kbps ($reason)")
        }.onFailure { throwable ->
            onStatus(
                "Encoder rejected bitrate update: " +
                    (throwable.message ?: throwable.javaClass.simpleName),
            )
        }
    }

    // Debug-only clock pair of the raw fixture's frame zero, null until the feed has started.
    val benchmarkRawClock: RawReferenceClock?
        get() = if (BuildConfig.DEBUG && rawStartedUs > 0L) RawReferenceClock(rawStartedUs, rawStartedNs) else null

    // Creates the encoder ahead of capture so start() can open the camera straight away; does
    // nothing after close or when already prepared.
    fun prepare() {
        if (closed.get() || encoderPrepared) return
        prepareEncoder()
    }

    // Prepares the encoder if needed, then starts the chosen frame source; throws when the raw
    // fixture file cannot be opened.
    @Throws(FileNotFoundException::class)
    fun start() {
        if (!encoderPrepared) prepareEncoder()
        startCapture()
    }

    // Resolves the camera and its characteristics, builds either the native encoder or the
    // MediaCodec encoder, starts debug tracing, and saves the camera id and characteristics for
    // startCapture. A missing camera throws before any encoder exists, and encoderPrepared is set
    // only if every step succeeds.
    private fun prepareEncoder() {
        // Raw fixtures are refused in release builds.
        if (debugRawInputFile != null && !BuildConfig.DEBUG) error("Raw fixture input is debug-only")
        gpuStartedNs = System.nanoTime()
        // The guard is told whether a raw fixture is set; when it refuses the camera, id and
        // characteristics stay null and every camera-derived setting below keeps its default.
        val cameraId = if (RawInputGuard.cameraMayStart(debugRawInputFile != null)) {
            cameraManager.cameraIdFor(cameraLens)
                ?: throw IllegalStateException("${cameraLens.displayName} camera is unavailable")
        } else {
            null
        }
        openedCameraId = cameraId
        val cameraCharacteristics = cameraId?.let(cameraManager::getCameraCharacteristics)
        cameraTimestampSource = cameraCharacteristics?.get(
            "SENSOR_INFO_TIMESTAMP_SOURCE",
            CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE,
        )
        hardwareLevel = cameraCharacteristics?.get(
            "INFO_SUPPORTED_HARDWARE_LEVEL",
            CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
        )
        // Copy path: an exact YUV size wins, else the smallest larger one; for 640x360 with
        // outputs 640x480 and 1280x720, 640x480 is chosen. If nothing is large enough, the encode
        // size stays.
        if (!videoCodec.usesSurfaceInput && cameraCharacteristics != null) {
            val outputSpace = readCharacteristic("SCALER_STREAM_CONFIGURATION_MAP") {
                cameraCharacteristics
                    .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                    ?.getOutputSizes(ImageFormat.YUV_420_888)
            }.orEmpty()
            val selected = outputSpace.firstOrNull {
                it.width == settings.resolution.width && it.height == settings.resolution.height
            } ?: outputSpace
                .filter { it.width >= settings.resolution.width && it.height >= settings.resolution.height }
                .minByOrNull { it.width * it.height.toLong() }
            if (selected != null) {
                cameraInputWidth = selected.width
                cameraInputHeight = selected.height
            }
        }
        if (cameraCharacteristics != null) {
            Log.i(
                Tag,
                "Camera clock: id=$cameraId, timestamp source=$cameraTimestampSource " +
                    "(0=UNKNOWN, 1=REALTIME), input=${cameraInputWidth}x$cameraInputHeight",
            )
        }
        val availableFpsRanges = cameraCharacteristics?.get(
            "CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES",
            CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES,
        ).orEmpty()
        // Ranges are kept for later frame-rate changes; the first range targets the configured
        // FPS.
        this.availableFpsRanges = availableFpsRanges.toList()
        targetFpsRange = selectFpsRange(settings.fps)
        // Continuous-video autofocus is requested only when the camera lists it.
        continuousAutoFocusAvailable = cameraCharacteristics
            ?.get(
                "CONTROL_AF_AVAILABLE_MODES",
                CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES,
            )
            ?.contains(CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_VIDEO) == true
        if (cameraCharacteristics != null) {
            rotateAndCropNoneSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                cameraCharacteristics
                    .get(
                        "SCALER_AVAILABLE_ROTATE_AND_CROP_MODES",
                        CameraCharacteristics.SCALER_AVAILABLE_ROTATE_AND_CROP_MODES,
                    )
                    ?.contains(CameraCharacteristics.SCALER_ROTATE_AND_CROP_NONE) == true
            logCameraGeometry(cameraId, cameraCharacteristics)
        }
        // A reused preview surface lets startCapture open the camera at once instead of requesting
        // a new viewfinder.
        reusableViewfinderSurface?.let { (surface, view) ->
            previewSurface = surface
            viewfinderSurface = view
        }
        // Native setup: pick a start speed, allocate four direct input buffers and build the
        // encoder before any frame arrives.
        if (usesNativeEncoder) {
            val baseSpeed = checkNotNull(videoCodec.nativeCpuUsed(settings))
            // libvpx always counts as fast tools by default; libaom follows the settings table.
            val runtimeDefaultFastTools = usesNativeVpx || nativeUsesFastToolProfile(settings)
            val speedStore = NativeEncoderSpeedPreferences(context).also {
                nativeSpeedStore = it
            }
            // A failing store read counts as no remembered speed.
            val savedSpeed = runCatching { speedStore.load(nativeSpeedKey) }.getOrNull()
            val speedLearner = NativeEncoderSpeedLearner(
                defaultCpuUsed = baseSpeed,
                defaultFastTools = runtimeDefaultFastTools,
                remembered = savedSpeed,
                maxCpuUsed = nativeMaxCpuUsed,
            ).also {
                nativeSpeedLearner = it
                nativeFastTools = it.fastTools
            }
            // A bench cpu-used override wins over the learner's start speed.
            val initialSpeed = bench?.libaomCpuUsed ?: speedLearner.startCpuUsed
            // Each pooled buffer holds one whole I420 frame at the encode size.
            val inputBytes = YuvPlaneCopy.i420Bytes(settings.resolution.width, settings.resolution.height)
            nativeInputBuffers = ArrayBlockingQueue<ByteBuffer>(NATIVE_INPUT_BUFFERS).also { buffers ->
                repeat(NATIVE_INPUT_BUFFERS) { buffers.add(ByteBuffer.allocateDirect(inputBytes)) }
            }
            val nativeThreads = nativeThreadCount(settings.resolution)
            nativeSpeedGovernor = NativeEncoderSpeedGovernor(
                initialCpuUsed = initialSpeed,
                fps = settings.fps,
                minCpuUsed = nativeMinCpuUsed,
                maxCpuUsed = nativeMaxCpuUsed,
            )
            nativeEncoder = createNativeEncoder(initialSpeed, activeBitrate)
            // Native two-layer encoding runs for libaom only.
            nativeTemporalLayers = experimentalTemporalLayers && !usesNativeVpx
            nativeLayerFrameIndex = 0L
            if (usesNativeVpx) {
                Log.i(
                    Tag,
                    "Native libvpx ${NativeVpxBridge.nativeVersion()}: cpu-used=$initialSpeed " +
                        "(table $baseSpeed, remembered ${savedSpeed?.cpuUsed ?: "none"} for $nativeSpeedKey), " +
                        "inputBuffers=4, threads=$nativeThreads, lag=0, AQ=cyclic-refresh, " +
                        "error-resilient, row-mt, VP9 real-time",
                )
            } else {
                Log.i(
                    Tag,
                    "Native libaom ${NativeAomBridge.nativeVersion()}: cpu-used=$initialSpeed " +
                        "(table $baseSpeed, remembered ${savedSpeed?.cpuUsed ?: "none"} for $nativeSpeedKey), " +
                        "fastTools=$nativeFastTools (table ${nativeUsesFastToolProfile(settings)}, " +
                        "remembered ${savedSpeed?.fastTools ?: "none"}), inputBuffers=4, " +
                        "threads=$nativeThreads, lag=0, AQ=cyclic-refresh, WebRTC real-time tools",
                )
            }
        } else {
            startMediaCodecEncoder()
        }
        debugMediaTrace = DebugMediaTrace.startIfRequested(
            context = context,
            requestedSessionName = debugTraceSessionName,
            role = "sender",
            codecId = videoCodec.protocolId,
            width = settings.resolution.width,
            height = settings.resolution.height,
            fps = settings.fps,
            encoderName = activeEncoderName,
        )
        Log.i(Tag, "Encoder statistics ${if (encodingStatisticsEnabled) "enabled" else "unavailable"} for $activeEncoderName")
        onJoinStage?.invoke(
            CallJoinStage.ENCODER_STARTED,
            "encoder=$activeEncoderName | path=${inputPathLabel()} | initMs=${(System.nanoTime() - gpuStartedNs) / 1_000_000}",
        )
        // Saved last, so encoderPrepared is true only after everything above succeeded.
        preparedCameraId = cameraId
        preparedCameraCharacteristics = cameraCharacteristics
        encoderPrepared = true
    }

    // Starts the frame source: GPU capture, raw fixture, or the camera. Camera capture first sets
    // up the YUV or reference ImageReader, then opens the camera either at once (preview surface
    // ready), in parallel with the surface request (open join), or after the surface arrives.
    @Throws(FileNotFoundException::class)
    private fun startCapture() {
        val selectedCameraId = preparedCameraId
        val cameraCharacteristics = preparedCameraCharacteristics
        if (gpuActive) {
            startGpuCapture()
            return
        }
        if (debugRawInputFile != null) {
            startRawInput(debugRawInputFile)
            return
        }
        if (!videoCodec.usesSurfaceInput) {
            // Two images in flight; the listener always takes the latest, so frames the worker
            // cannot keep up with are skipped.
            imageReader = ImageReader.newInstance(cameraInputWidth, cameraInputHeight, ImageFormat.YUV_420_888, 2).apply {
                setOnImageAvailableListener({ availableReader ->
                    // After close, still drain the reader so the camera is not blocked.
                    if (closed.get()) {
                        availableReader.acquireLatestImage()?.close()
                        return@setOnImageAvailableListener
                    }
                    // Native path: the image is copied into a pooled buffer inside use and closed
                    // right after.
                    if (usesNativeEncoder) {
                        availableReader.acquireLatestImage()?.use { image ->
                            injectBlankIfRequested(image)
                            if (!dropLeadingBlank(image)) {
                                queueNativeFrame(image)
                            }
                        }
                    } else {
                        // Copy path: the image stays open until queuePendingFrame copies it into a
                        // codec input image.
                        val image = availableReader.acquireLatestImage() ?: return@setOnImageAvailableListener
                        injectBlankIfRequested(image)
                        if (dropLeadingBlank(image)) {
                            copyCaptureLoss?.onDeliberatelyDropped(image.timestamp)
                            image.close()
                            return@setOnImageAvailableListener
                        }
                        // Only the newest frame waits for the encoder; an older one is released.
                        pendingImage?.close()
                        pendingImage = image
                        queuePendingFrame()
                    }
                }, worker)
            }
            if (BuildConfig.DEBUG) {
                Log.i(
                    "BluetoothVideo",
                    "BENCHMARK camera_leading_blank: enabled=${DebugTunables.dropLeadingBlankFrames}" +
                        " | inject=${DebugTunables.injectBlankFrames}" +
                        " | path=${if (usesNativeEncoder) "native" else "image"}" +
                        " | encoder=$activeEncoderName",
                )
            }
        } else if (referenceRecorder != null) {
            // Surface-input encoders record reference frames through a separate three-image reader
            // at the encode size.
            referenceImageReader = ImageReader.newInstance(
                settings.resolution.width,
                settings.resolution.height,
                ImageFormat.YUV_420_888,
                3,
            ).apply {
                setOnImageAvailableListener({ availableReader ->
                    availableReader.acquireLatestImage()?.use { image ->
                        referenceRecorder.record(image)
                    }
                }, worker)
            }
        }
        val join = openJoin
        if (previewSurface != null) {
            // The preview surface already exists, so the camera opens now.
            markCameraOpenRequested("surface=ready")
            cameraManager.openCamera(checkNotNull(selectedCameraId), cameraCallback, worker)
        } else if (join != null) {
            // Preview surface and camera open run in parallel; the join decides when to configure.
            viewfinderSurface = CameraViewfinderSurface(
                context,
                viewfinder,
                checkNotNull(cameraCharacteristics),
                settings.resolution.width,
                settings.resolution.height,
                scaleMode,
                { surface ->
                    worker.post {
                        if (!closed.get()) {
                            previewSurface = surface
                            onJoinStage?.invoke(
                                CallJoinStage.PREVIEW_SURFACE_READY,
                                "sinceOpenRequestedMs=${sinceOpenRequestedMs()} | order=parallel",
                            )
                            // Configure only when the join reports both the surface and the camera
                            // ready; the camera callback does the same check from its side.
                            if (join.onSurfaceReady() == CameraOpenJoin.Action.CONFIGURE) {
                                configureCaptureSession()
                            }
                        }
                    }
                    Unit
                },
                { error ->
                    if (join.onSurfaceFailed() == CameraOpenJoin.Action.FAIL) {
                        notifyFailure(
                            "Camera preview surface failed: ${error.message ?: error.javaClass.simpleName}",
                            error,
                        )
                    }
                    Unit
                },
            ).apply { request() }
            markCameraOpenRequested("surface=requested")
            cameraManager.openCamera(checkNotNull(selectedCameraId), cameraCallback, worker)
        } else {
            // Without a join the camera is opened only once the preview surface exists.
            viewfinderSurface = CameraViewfinderSurface(
                context,
                viewfinder,
                checkNotNull(cameraCharacteristics),
                settings.resolution.width,
                settings.resolution.height,
                scaleMode,
                { surface ->
                    worker.post {
                        if (!closed.get()) {
                            previewSurface = surface
                            onJoinStage?.invoke(
                                CallJoinStage.PREVIEW_SURFACE_READY,
                                "sinceOpenRequestedMs=n/a | order=surface_first",
                            )
                            // Open errors here become failures, since this runs on the worker
                            // after start() has returned.
                            runCatching {
                                markCameraOpenRequested("surface=ready")
                                cameraManager.openCamera(checkNotNull(selectedCameraId), cameraCallback, worker)
                            }.exceptionOrNull()?.let { e ->
                                notifyFailure("Camera could not open: ${e.message}", e)
                            }
                        }
                    }
                    Unit
                },
                { error ->
                    notifyFailure(
                        "Camera preview surface failed: ${error.message ?: error.javaClass.simpleName}",
                        error,
                    )
                    Unit
                },
            ).apply { request() }
        }
    }

    // Keeps the first request time across reopenings, so later join stages measure from the first
    // open.
    private fun markCameraOpenRequested(detail: String) {
        if (openRequestedNs == 0L) {
            openRequestedNs = System.nanoTime()
        }
        onJoinStage?.invoke(CallJoinStage.CAMERA_OPEN_REQUESTED, "$detail | camera=$openedCameraId")
    }

    // Milliseconds since the first open request, -1 before it.
    internal fun sinceOpenRequestedMs(): Long =
        if (openRequestedNs == 0L) -1L else (System.nanoTime() - openRequestedNs) / 1_000_000L

    // Frame-source label for join stages; the raw fixture wins over GPU, GPU over native, native
    // over Surface.
    private fun inputPathLabel(): String = when {
        debugRawInputFile != null -> "raw"
        gpuActive -> "gpu"
        usesNativeEncoder -> "native"
        videoCodec.usesSurfaceInput -> "surface"
        else -> "copy"
    }

    /** Up to two other MediaCodec encoders that could stand in for the current one. */
    private fun alternateEncoderNames(): List<String> {
        // Only MediaCodec encoders have alternates.
        if (videoCodec.backend != VideoEncoderBackend.MEDIA_CODEC) {
            return emptyList()
        }
        // An alternate must share protocol, input kind and the active bitrate mode; Annex-B
        // alternates must also be unblocked and match the hardware flag. A listing error yields
        // none, and at most two names are returned.
        return runCatching {
            VideoCodec.allMediaCodecEncoders()
                .filter { candidate ->
                    candidate.protocolId == videoCodec.protocolId &&
                        candidate.usesSurfaceInput == videoCodec.usesSurfaceInput &&
                        candidate.encoderName != videoCodec.encoderName &&
                        (activeBitrateMode == null || candidate.supportedBitrateModes.contains(activeBitrateMode)) &&
                        (!candidate.isHcCodec ||
                            candidate.automaticBlock == null &&
                            candidate.hardwareAccelerated == videoCodec.hardwareAccelerated)
                }
                .map { it.encoderName }
                .take(MAX_ALTERNATE_ENCODERS)
        }.getOrDefault(emptyList())
    }

    // Sets up droppability checks and the Annex-B log line, then creates the MediaCodec encoder
    // either through the fallback chain or a single attempt, as the camera policy decides.
    @Throws(IOException::class, JSONException::class)
    private fun startMediaCodecEncoder() {
        // Droppability checks run for the layering experiment, or for AV1 with bounded media age,
        // never for Annex-B codecs.
        if (hcCodec == null && (experimentalTemporalLayers ||
                DebugTunables.experimentalBoundedMediaAge && videoCodec.mimeType == "video/av01")
        ) {
            bitstreamDroppability = BitstreamDroppability(videoCodec.mimeType)
        }
        if (hcCodec != null) {
            hcVectors = HcTestVectorCapture.startIfRequested(
                context,
                videoCodec,
                settings,
                activeBitrateMode,
                debugRawInputFile != null,
            )
            if (experimentalTemporalLayers && DebugTunables.hardwareTemporalLayers) {
                Log.i(
                    "BluetoothVideo",
                    "BENCHMARK temporal_layering: encoder=$activeEncoderName | mime=${videoCodec.mimeType}" +
                        " | requested=android.generic.2 | effective=none | reason=hc_codec_excluded",
                )
            }
            val prefix = if (BuildConfig.DEBUG) "BENCHMARK " else ""
            val levelIdc = hcRequestedLevel()?.let {
                HcEncoderEligibility.levelIdc(videoCodec.protocolId, it)
            } ?: "none"
            val declared = videoCodec.supportedBitrateModes
                .joinToString("+") { HcBitrateModes.label(it) }
                .ifEmpty { "none" }
            Log.i(
                "BluetoothVideo",
                "${prefix}hc_encoder: codec=${hcCodec.label} | encoder=$activeEncoderName" +
                    " | profile=${videoCodec.profile ?: "none"}" +
                    " | level=${hcRequestedLevel() ?: "none"}" +
                    " | level_idc=$levelIdc" +
                    " | level_listed=${videoCodec.level ?: "none"}" +
                    " | rate_mode_requested=CBR | rate_mode_effective=${HcBitrateModes.label(activeBitrateMode)}" +
                    " | declared=$declared | prepend_header_key=unused | b_frames=0",
            )
        }
        // The fallback chain is chosen per device, and also when bench overrides are present.
        if (CameraPolicy.encoderInitFallbackEnabled(deviceTraits, bench = bench != null)) {
            startWithInitFallback()
        } else {
            startSingleAttempt()
        }
    }

    // Builds the codec format with optional keys skipped when listed in disabled; returns it with
    // the optional keys actually set, so callers know what a fallback could drop.
    private fun buildEncoderFormat(
        disabled: Set<EncoderOptionalKey>,
        lowPriority: Boolean,
    ): Pair<MediaFormat, List<EncoderOptionalKey>> {
        val applied = mutableListOf<EncoderOptionalKey>()
        val format = MediaFormat.createVideoFormat(
            videoCodec.mimeType,
            settings.resolution.width,
            settings.resolution.height,
        ).apply {
            // Debug raw input feeds the encoder through CPU input buffers
            // instead of a Surface.
            setInteger(
                MediaFormat.KEY_COLOR_FORMAT,
                if (videoCodec.usesSurfaceInput && debugRawInputFile == null) {
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
                } else {
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible
                },
            )
            // Debug keyframe shaping starts the codec below the request and marks a shaped
            // keyframe pending; the first keyframe then restores the target. Fraction 0.5 of
            // 2,000,000 starts at 1,000,000.
            val shaping = keyFrameShapingFraction()
            setInteger(
                MediaFormat.KEY_BIT_RATE,
                if (shaping != null) (activeBitrate * shaping).toInt() else activeBitrate,
            )
            if (shaping != null) shapedKeyFramePending = true
            setInteger(MediaFormat.KEY_FRAME_RATE, settings.fps)
            setFloat(MediaFormat.KEY_MAX_FPS_TO_ENCODER, settings.fps.toFloat())
            setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, keyFrameIntervalSeconds)
            // No B-frames: they would add encode-to-output latency.
            setInteger(MediaFormat.KEY_MAX_B_FRAMES, 0)
            // A level is set only together with a profile.
            videoCodec.profile?.let { profileValue ->
                setInteger(MediaFormat.KEY_PROFILE, profileValue)
                hcRequestedLevel()?.let { levelValue ->
                    setInteger(MediaFormat.KEY_LEVEL, levelValue)
                }
            }
            // Priority 0 is realtime; a low-priority attempt asks for best effort (1).
            setInteger(MediaFormat.KEY_PRIORITY, if (lowPriority) 1 else 0)
            activeBitrateMode?.let { mode ->
                setInteger(MediaFormat.KEY_BITRATE_MODE, mode)
            }
            // Each optional key is set only when not disabled and is added to applied only when
            // actually set.
            if (EncoderOptionalKey.COMPLEXITY !in disabled) {
                activeComplexity?.let { c ->
                    setInteger(MediaFormat.KEY_COMPLEXITY, c)
                    applied += EncoderOptionalKey.COMPLEXITY
                }
            }
            if (EncoderOptionalKey.INTRA_REFRESH !in disabled) {
                DebugTunables.intraRefreshFrames?.let { n ->
                    setInteger(MediaFormat.KEY_INTRA_REFRESH_PERIOD, n)
                    applied += EncoderOptionalKey.INTRA_REFRESH
                }
            }
            // KEY_VIDEO_QP_{I,P}_{MIN,MAX} need API 31.
            if (
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                EncoderOptionalKey.QP_BOUNDS !in disabled
            ) {
                // QP bounds count as applied when either the minimum or the maximum is set.
                var qpAttempted = false
                DebugTunables.hardwareQpMin?.let { v ->
                    setInteger(MediaFormat.KEY_VIDEO_QP_I_MIN, v)
                    setInteger(MediaFormat.KEY_VIDEO_QP_P_MIN, v)
                    qpAttempted = true
                }
                DebugTunables.hardwareQpMax?.let { v ->
                    setInteger(MediaFormat.KEY_VIDEO_QP_I_MAX, v)
                    setInteger(MediaFormat.KEY_VIDEO_QP_P_MAX, v)
                    qpAttempted = true
                }
                if (qpAttempted) {
                    applied += EncoderOptionalKey.QP_BOUNDS
                }
            }
            // Ask the encoder for per-frame statistics when it supports them.
            encodingStatisticsEnabled =
                EncoderOptionalKey.STATISTICS !in disabled &&
                    supportsEncodingStatistics()
            if (encodingStatisticsEnabled) {
                setInteger(
                    MediaFormat.KEY_VIDEO_ENCODING_STATISTICS_LEVEL,
                    MediaFormat.VIDEO_ENCODING_STATISTICS_LEVEL_1,
                )
                applied += EncoderOptionalKey.STATISTICS
            }
            // Layering is requested only for non-Annex-B codecs under the experiment, with the
            // hardware switch, or for AV1 under relay thinning.
            temporalLayeringRequested =
                EncoderOptionalKey.TEMPORAL_LAYERING !in disabled &&
                    hcCodec == null &&
                    experimentalTemporalLayers &&
                    (
                        DebugTunables.hardwareTemporalLayers ||
                            (
                                DebugTunables.relayChildThinning &&
                                    videoCodec.mimeType == MediaFormat.MIMETYPE_VIDEO_AV1
                                )
                        )
            if (temporalLayeringRequested) {
                setString(MediaFormat.KEY_TEMPORAL_LAYERING, "android.generic.2")
                applied += EncoderOptionalKey.TEMPORAL_LAYERING
            }
            // KEY_LATENCY 1 limits the encoder to one frame in flight; it needs a switch, API 30
            // and the encoder allow-list.
            if (
                EncoderOptionalKey.LATENCY !in disabled &&
                CameraSwitches.encoderKeyLatency &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                encoderKeyLatencyAllowed(videoCodec.mimeType, Build.VERSION.SDK_INT, activeEncoderName)
            ) {
                setInteger(MediaFormat.KEY_LATENCY, 1)
                applied += EncoderOptionalKey.LATENCY
            }
            // Tag the stream's colour metadata (BT.709, limited range, SDR
            // video transfer) so downstream decoders convert YUV to RGB alike.
            if (
                EncoderOptionalKey.COLOUR !in disabled &&
                CameraSwitches.encoderColourKeys
            ) {
                setInteger(MediaFormat.KEY_COLOR_STANDARD, MediaFormat.COLOR_STANDARD_BT709)
                setInteger(MediaFormat.KEY_COLOR_RANGE, MediaFormat.COLOR_RANGE_LIMITED)
                setInteger(MediaFormat.KEY_COLOR_TRANSFER, MediaFormat.COLOR_TRANSFER_SDR_VIDEO)
                applied += EncoderOptionalKey.COLOUR
            }
            if (
                EncoderOptionalKey.VENDOR_QP !in disabled &&
                CameraSwitches.exynosQpRange != null &&
                ExynosQpRange.scopedComponent(activeEncoderName)
            ) {
                // Only recorded here; applyVendorQpRange sets the vendor QP
                // range on the configured codec.
                applied += EncoderOptionalKey.VENDOR_QP
            }
        }
        return format to applied
    }

    // Creates the codec from the full format; if that fails while latency, colour or vendor QP
    // keys were set, the failed codec is released and one retry runs without them. A layering
    // refusal or a second failure propagates.
    @Throws(IOException::class)
    private fun startSingleAttempt() {
        val (format, applied) = buildEncoderFormat(
            disabled = emptySet(),
            lowPriority = false,
        )
        val experimentalKeys = applied.filter { key ->
            key == EncoderOptionalKey.LATENCY ||
                key == EncoderOptionalKey.COLOUR ||
                key == EncoderOptionalKey.VENDOR_QP
        }
        try {
            createConfigureStartSingle(format)
        } catch (canary: Exception) {
            // Retry once without the latency, colour and vendor QP keys; a
            // temporal layering refusal is final.
            if (canary is TemporalLayeringRefused || experimentalKeys.isEmpty()) throw canary
            Log.w(
                TAG,
                "BENCHMARK encoder_experimental_keys: encoder=$activeEncoderName | " +
                    "requested=${experimentalKeys.joinToString("+") { it.label }} | " +
                    "effective=none | reason=${canary.javaClass.simpleName}: " +
                    canary.message.orEmpty().take(120),
            )
            releaseFailedCodec()
            val (fallback, _) = buildEncoderFormat(
                disabled = experimentalKeys.toSet(),
                lowPriority = false,
            )
            createConfigureStartSingle(fallback)
        }
    }

    // Logs the layering request and outcome, and throws TemporalLayeringRefused when the report
    // policy refuses the combination; callers let it propagate, so setup stops.
    private fun reportTemporalLayering(
        requested: Boolean,
        effective: Boolean,
        encoder: String,
        reason: String,
    ) {
        val requestedSchema = if (requested) "android.generic.2" else null
        val effectiveSchema = if (requested && effective) "android.generic.2" else null
        val action =
            TemporalLayeringReport.action(
                requestedSchema = requestedSchema,
                effectiveSchema = effectiveSchema,
                benchmarkLaunch = DebugTunables.benchmarkLaunch,
            )
        val line = TemporalLayeringReport.line(requestedSchema, effectiveSchema, encoder, reason)
        // Best-effort single-layer fallbacks are logged as warnings.
        if (action == TemporalLayeringReport.Action.SINGLE_LAYER_BEST_EFFORT) {
            Log.w(TAG, line)
        } else {
            Log.i(TAG, line)
        }
        if (action == TemporalLayeringReport.Action.REFUSE) {
            val refusal =
                BenchmarkSetupRefusal.temporalLayeringRefusalLine(
                    "android.generic.2",
                    encoder,
                    reason,
                )
            Log.w(TAG, refusal)
            throw TemporalLayeringRefused(refusal)
        }
    }

    // Releases a failed codec under a time bound and drops its input Surface, leaving both fields
    // null for the retry.
    private fun releaseFailedCodec() {
        val failed = codec
        codec = null
        failed?.let {
            BoundedCall.runQuietly(
                "encoder-release",
                ENCODER_RELEASE_TIMEOUT_MS,
                it::release,
            ) { line -> Log.w(TAG, line) }
        }
        val surface = encoderSurface
        if (surface != null) {
            runCatching { surface.release() }
        }
        encoderSurface = null
    }

    // Creates the codec by name, configures it (with layering first if requested), creates the
    // input Surface on the Surface path, applies vendor QP and starts it. A rejected layering
    // configure costs one extra codec instance.
    @Throws(IOException::class)
    private fun createConfigureStartSingle(format: MediaFormat) {
        codec = MediaCodec.createByCodecName(activeEncoderName)
        // Each new codec gets a fresh packetiser.
        hcPacketiser = hcCodec?.let(::AnnexBPacketiser)
        var layeredConfigured = false
        // Remembers the request before a rejection clears temporalLayeringRequested.
        val wantedTemporalLayering = temporalLayeringRequested
        if (temporalLayeringRequested) {
            // A configure rejected with temporal layering is retried once on a
            // fresh codec without the key.
            try {
                checkNotNull(codec).setCallback(codecCallback, worker)
                timedConfigure(checkNotNull(codec), format)
                layeredConfigured = true
            } catch (canary: Exception) {
                Log.w(
                    TAG,
                    "$activeEncoderName rejected temporal layering: ${canary.message}; " +
                        "encoding a single layer",
                )
                codec?.release()
                codec = null
                // Clearing the flag keeps later format logging and summaries from claiming
                // layering.
                temporalLayeringRequested = false
                format.removeKey(MediaFormat.KEY_TEMPORAL_LAYERING)
                // May throw TemporalLayeringRefused, which ends setup instead of continuing with
                // one layer.
                reportTemporalLayering(
                    requested = true,
                    effective = false,
                    encoder = activeEncoderName,
                    reason = "configure_rejected: ${canary.javaClass.simpleName}: ${canary.message.orEmpty()}",
                )
                codec = MediaCodec.createByCodecName(activeEncoderName)
            }
        }
        // A request that was rejected already reported in the catch block, so only the other two
        // outcomes report here.
        if (layeredConfigured) {
            reportTemporalLayering(true, true, activeEncoderName, "configure_accepted")
        } else if (!wantedTemporalLayering) {
            reportTemporalLayering(false, false, activeEncoderName, "not_requested")
        }
        val encoder = checkNotNull(codec)
        // A codec already configured with temporal layering is not configured again.
        if (!layeredConfigured) {
            encoder.setCallback(codecCallback, worker)
            timedConfigure(encoder, format)
        }
        // Debug raw input uses the encoder's CPU input buffers instead of a Surface.
        if (videoCodec.usesSurfaceInput && debugRawInputFile == null) {
            // The input Surface must be created after configure and before start.
            encoderSurface = encoder.createInputSurface()
        }
        applyVendorQpRange(encoder, activeEncoderName)
        logEncoderCapabilities(encoder)
        encoder.start()
    }

    // Runs the init chain over the primary and alternate encoders with the optional keys the full
    // format would set; each attempt may use another encoder, drop keys or lower priority.
    private fun startWithInitFallback() {
        // The format is built here only to learn which optional keys apply.
        val (_, restrictedKeys) = buildEncoderFormat(
            disabled = emptySet(),
            lowPriority = false,
        )
        val primary = videoCodec.encoderName
        val plan = EncoderInitChain(listOf(primary) + alternateEncoderNames(), restrictedKeys)
        val outcome = try {
            // Codec error codes guide the chain; other errors give null.
            plan.run(::performEncoderInit) { error ->
                (error as? MediaCodec.CodecException)?.errorCode
            }
        } catch (chainFailure: EncoderInitExhausted) {
            Log.w(
                TAG,
                EncoderInitChain.benchmarkLine(
                    primary,
                    restrictedKeys,
                    outcome = null,
                    exhausted = chainFailure,
                ),
            )
            if (EncoderOptionalKey.TEMPORAL_LAYERING in restrictedKeys) {
                Log.w(
                    TAG,
                    TemporalLayeringReport.line(
                        requestedSchema = "android.generic.2",
                        effectiveSchema = null,
                        encoder = primary,
                        reason = "encoder_init_failed",
                    ),
                )
            }
            // Rethrow the underlying cause when there is one.
            throw chainFailure.cause ?: chainFailure
        }
        Log.i(
            TAG,
            EncoderInitChain.benchmarkLine(primary, restrictedKeys, outcome, exhausted = null),
        )
        val effective = outcome.effective
        val temporalRequested = EncoderOptionalKey.TEMPORAL_LAYERING in restrictedKeys
        val temporalDropped = temporalRequested && EncoderOptionalKey.TEMPORAL_LAYERING in effective.dropped
        val temporalActive = temporalRequested && !temporalDropped
        val reportedEncoder = effective.encoder
        reportTemporalLayering(
            requested = temporalRequested,
            effective = temporalActive,
            encoder = reportedEncoder,
            reason =
                TemporalLayeringReport.initFallbackReason(
                    requested = temporalRequested,
                    dropped = temporalDropped,
                    firstFailure = outcome.records.firstOrNull { it.error != null }?.error,
                ),
        )
        // Any change from the primary request is shown to the user.
        if (effective.encoder != primary || effective.dropped.isNotEmpty() || effective.lowPriority) {
            onStatus(
                "Encoder fallback: requested $primary, using ${effective.encoder}" +
                    effective.dropped.takeIf { it.isNotEmpty() }
                        ?.let { keys -> ", without ${keys.joinToString("+") { it.label }}" }
                        .orEmpty() +
                    if (effective.lowPriority) ", low priority" else "",
            )
        }
    }

    // One chain attempt: builds this attempt's format, then creates, configures and starts the
    // codec under time bounds; any failure undoes the partial codec and Surface before rethrowing,
    // so the next attempt starts clean.
    private fun performEncoderInit(attempt: EncoderInitAttempt) {
        // Set first so logs and capability lines name this attempt's encoder.
        activeEncoderName = attempt.encoder
        val (format, _) = buildEncoderFormat(
            disabled = attempt.dropped,
            lowPriority = attempt.lowPriority,
        )
        var partiallyCreated: MediaCodec? = null
        var partiallyCreatedSurface: Surface? = null
        try {
            val createdCodec = MediaCodec.createByCodecName(attempt.encoder)
            partiallyCreated = createdCodec
            codec = createdCodec
            hcPacketiser = hcCodec?.let(::AnnexBPacketiser)
            // Register the callback before configure so early errors are delivered.
            createdCodec.setCallback(codecCallback, worker)
            // Configure and start run under a time bound.
            BoundedCall.run("encoder-configure", ENCODER_INIT_STAGE_TIMEOUT_MS) {
                timedConfigure(createdCodec, format)
            }
            if (videoCodec.usesSurfaceInput && debugRawInputFile == null) {
                partiallyCreatedSurface = createdCodec.createInputSurface()
                encoderSurface = partiallyCreatedSurface
            }
            if (EncoderOptionalKey.VENDOR_QP !in attempt.dropped) {
                applyVendorQpRange(createdCodec, attempt.encoder)
            }
            logEncoderCapabilities(createdCodec)
            BoundedCall.run("encoder-start", ENCODER_INIT_STAGE_TIMEOUT_MS) {
                createdCodec.start()
            }
        } catch (startFailure: Throwable) {
            codec = null
            encoderSurface = null
            // Do not preserve a Surface reference bound to a closed/failed
            // codec; it may otherwise be treated as an available input.
            partiallyCreatedSurface?.let { surface -> runCatching { surface.release() } }
            partiallyCreated?.let { failedCodec ->
                BoundedCall.runQuietly(
                    "encoder-release",
                    ENCODER_RELEASE_TIMEOUT_MS,
                    failedCodec::release,
                ) { line -> Log.w(TAG, line) }
            }
            throw startFailure
        }
    }

    // Logs configures slower than 800 ms; configure exceptions pass straight through.
    private fun timedConfigure(encoder: MediaCodec, format: MediaFormat) {
        val started = System.nanoTime()
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        val elapsedMs = (System.nanoTime() - started) / 1_000_000L
        if (elapsedMs > CONFIGURE_SLOW_MS) {
            Log.w(
                TAG,
                "BENCHMARK encoder_configure_slow: encoder=$activeEncoderName | " +
                    "ms=$elapsedMs | thresholdMs=800",
            )
        }
    }

    /** Applies the configured Exynos QP range through whichever vendor keys the codec lists. */
    private fun applyVendorQpRange(encoder: MediaCodec, name: String) {
        // Needs a configured range and an Exynos-scoped component; key names come from vendor
        // parameters (API 31 and later) and the input and output formats.
        val range = CameraSwitches.exynosQpRange ?: return
        if (!ExynosQpRange.scopedComponent(name)) return
        val listed = LinkedHashSet<String>()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            runCatching { listed.addAll(encoder.supportedVendorParameters) }
        }
        runCatching { listed.addAll(encoder.inputFormat.keys) }
        runCatching { listed.addAll(encoder.outputFormat.keys) }
        val parameters = ExynosQpRange.parameters(listed, range)
        if (parameters.isEmpty()) {
            Log.i(
                "BluetoothVideo",
                "BENCHMARK vendor_qp_range: encoder=$name | requested=${range.first}-${range.last} | applied=none | reason=component lists no sec-ext-enc-qp-range keys",
            )
            return
        }
        val result = runCatching {
            val bundle = Bundle()
            for ((key, value) in parameters) bundle.putInt(key, value)
            encoder.setParameters(bundle)
        }
        Log.i(
            "BluetoothVideo",
            "BENCHMARK vendor_qp_range: encoder=$name | requested=${range.first}-${range.last} | applied=" +
                parameters.entries.joinToString(",") { "${it.key}=${it.value}" } +
                " | ok=${result.isSuccess}",
        )
    }

    /**
     * Opens a raw I420 fixture after checking its size against the encode resolution,
     * then starts feeding it.
     */
    private fun startRawInput(file: File) {
        val encodeWidth = settings.resolution.width
        val encodeHeight = settings.resolution.height
        // Declared fixture geometry, defaulting to the encode size.
        val declared = rawGeometry ?: (encodeWidth to encodeHeight)
        val check = RawFixtureGeometry.check(file.length(), declared.first, declared.second,
            encodeWidth, encodeHeight)
        Log.i("BluetoothVideo", RawFixtureGeometry.line(file.name, file.length(), rawGeometry,
            encodeWidth, encodeHeight, check))
        if (!check.ok) {
            Log.w("BluetoothVideo", BenchmarkSetupRefusal.rawFixtureGeometryLine(declared.first, declared.second,
                encodeWidth, encodeHeight, check.reason))
        }
        // A refused geometry throws after the refusal line is logged.
        require(check.ok) { "Raw fixture refused: ${check.reason}" }
        val frameBytes = checkNotNull(RawFixtureGeometry.frameBytes(encodeWidth, encodeHeight))
        // One frame must fit a single ByteArray.
        require(frameBytes in 1L..Int.MAX_VALUE) { "Raw frame is too large" }
        rawFrame = ByteArray(frameBytes.toInt())
        rawInput = RandomAccessFile(file, "r")
        worker.post(rawFeed)
    }

    /** Copies one tightly packed I420 frame into the image planes. */
    private fun copyRawI420(frame: ByteArray, image: Image) {
        var offset = 0
        image.planes.forEachIndexed { index, plane ->
            val samplesPerRow = settings.resolution.width / if (index == 0) 1 else 2
            val rows = settings.resolution.height / if (index == 0) 1 else 2
            // A duplicate leaves the image buffer's own position untouched.
            val destination = plane.buffer.duplicate()
            val start = destination.position()
            for (row in 0 until rows) {
                val rowStart = start + row * plane.rowStride
                // Packed rows copy with one put; interleaved planes are written sample by sample
                // at pixelStride spacing.
                if (plane.pixelStride == 1) {
                    destination.position(rowStart)
                    destination.put(frame, offset + row * samplesPerRow, samplesPerRow)
                } else {
                    for (sample in 0 until samplesPerRow) {
                        destination.put(
                            rowStart + sample * plane.pixelStride,
                            frame[offset + row * samplesPerRow + sample],
                        )
                    }
                }
            }
            offset += samplesPerRow * rows
        }
    }

    /**
     * Recreates the camera viewfinder surface; once the new surface is ready the capture
     * session is rebuilt to include it.
     */
    fun refreshViewfinderSurface() {
        // After close nothing happens; GPU capture refreshes its own surface; without a camera or
        // a running rebuild there is no session to attach a new surface to.
        if (closed.get()) return
        val gpuCapture = gpuCapture
        if (gpuCapture != null) { gpuCapture.refreshViewfinderSurface(); return }
        if (camera == null && !rebuilder.busy) return
        val cameraId = cameraManager.cameraIdFor(cameraLens) ?: return
        val characteristics = cameraManager.getCameraCharacteristics(cameraId)
        // The old surface is closed and the preview cleared before the new one is requested.
        viewfinderSurface?.close()
        viewfinderSurface = null
        previewSurface = null
        val surface = CameraViewfinderSurface(
            context = context,
            viewfinder = viewfinder,
            characteristics = characteristics,
            width = settings.resolution.width,
            height = settings.resolution.height,
            scaleMode = scaleMode,
            onSurface = { surface ->
                if (!closed.get()) {
                    previewSurface = surface
                    // The rebuild runs on the worker after the new surface is stored.
                    worker.post { if (!closed.get()) rebuildCaptureSession() }
                }
            },
            onError = { error ->
                if (!closed.get()) {
                    notifyFailure(
                        "Camera preview surface failed: ${error.message ?: error.javaClass.simpleName}",
                        error,
                    )
                }
            },
        )
        viewfinderSurface = surface
        surface.request()
    }

    /** Asks the rebuilder for a new capture session unless the encoder is closed. */
    private fun rebuildCaptureSession() {
        if (closed.get()) return
        rebuilder.rebuild(rebuildMode)
    }

    // Session outputs in a fixed order: preview if planned, the video input, then the reference
    // reader if planned.
    private fun surfacesFor(plan: CameraStreamPlan, videoInputSurface: Surface): List<Surface> =
        listOfNotNull(
            previewSurface.takeIf { plan.preview },
            videoInputSurface,
            referenceImageReader?.surface?.takeIf { plan.reference },
        )

    /** Whether the device accepts a regular session with these outputs; null when the query throws. */
    private fun sessionConfigurationSupported(
        device: CameraDevice,
        targets: List<Surface>,
    ): Boolean? = runCatching {
        @Suppress("DEPRECATION")
        device.isSessionConfigurationSupported(
            SessionConfiguration(
                SessionConfiguration.SESSION_REGULAR,
                targets.map(::OutputConfiguration),
                Executor { command -> worker.post(command) },
                CameraVideoEncoderSessionProbeCallback(),
            ),
        )
    }.getOrNull()

    // Starts a new session generation, checks whether the full stream set is supported, optionally
    // picks the first supported plan, and creates the session with its surfaces. Without an open
    // camera or a video input Surface it returns silently.
    internal fun configureCaptureSession() {
        val openedCamera = camera ?: return
        // The encoder's own input surface, else the ImageReader's; nothing to configure without either.
        val videoInputSurface = encoderSurface ?: imageReader?.surface ?: return
        // Bumping the generation makes callbacks of any earlier configure ignore themselves.
        val requestedGeneration = ++captureSessionGeneration
        val requestedPlan = CameraStreamPlan(
            label = "full",
            preview = previewSurface != null,
            reference = referenceImageReader != null,
        )

        // Timed so the session log can report the support query's synchronous cost.
        val probeStartNs = System.nanoTime()
        val requestedSupported = sessionConfigurationSupported(openedCamera, surfacesFor(requestedPlan, videoInputSurface))
        sessionQueryMs = (System.nanoTime() - probeStartNs) / 1_000_000L
        // Capabilities are dumped once, in debug builds with stage reporting on.
        if (BuildConfig.DEBUG && onJoinStage != null && CallJoinStages.current.claimOnce("camera_caps")) logCameraCaps(openedCamera)
        var plan = requestedPlan
        val viaSessionConfiguration = CameraSwitches.sessionConfiguration
        // With session configuration, plans are tried in planner order; an unknown answer counts
        // as supported, and the requested plan reuses the answer already probed.
        if (viaSessionConfiguration) {
            val chosen = CameraStreamPlanner.firstSupported(
                CameraStreamPlanner.plans(requestedPlan.preview, requestedPlan.reference),
            ) { candidate ->
                if (candidate == requestedPlan) {
                    requestedSupported != false
                } else {
                    sessionConfigurationSupported(openedCamera, surfacesFor(candidate, videoInputSurface)) != false
                }
            }
            // No plan fits: the call fails without opening a session.
            if (chosen == null) {
                Log.w("BluetoothVideo", "BENCHMARK camera_session: ${CameraStreamPlanner.effectiveNote(requestedPlan, null)}")
                notifyFailure("Camera stream combination ${requestedPlan.streams} is not supported.")
                return
            }
            plan = chosen
        }
        activePlan = plan
        val targets = surfacesFor(plan, videoInputSurface)
        captureTargets = targets
        logCameraSession(requestedPlan, plan, requestedSupported, viaSessionConfiguration)

        val callback = captureSessionCallback(requestedGeneration)
        sessionCreateNs = System.nanoTime()
        runCatching {
            if (viaSessionConfiguration) {
                // Session parameters are supplied up front with the session configuration.
                @Suppress("DEPRECATION")
                openedCamera.createCaptureSession(
                    SessionConfiguration(
                        SessionConfiguration.SESSION_REGULAR,
                        targets.map(::OutputConfiguration),
                        Executor { command -> worker.post(command) },
                        callback,
                    ).apply { setSessionParameters(buildCaptureRequest(openedCamera, targets)) },
                )
            } else {
                @Suppress("DEPRECATION")
                openedCamera.createCaptureSession(targets, callback, worker)
            }
        }.onFailure { error ->
            notifyFailure("Camera capture session could not start: ${error.message}", error)
        }
    }

    /** Session callback that only acts while [generation] is still the current configure cycle. */
    private fun captureSessionCallback(generation: Int) = object : CameraCaptureSession.StateCallback() {
            // A session configured after close, or for an older generation, is closed at once.
            override fun onConfigured(configuredSession: CameraCaptureSession) {
                if (closed.get() || generation != captureSessionGeneration) {
                    configuredSession.close()
                    return
                }
                session = configuredSession
                onJoinStage?.invoke(
                    CallJoinStage.CAMERA_SESSION_CONFIGURED,
                    "createToConfiguredMs=${(System.nanoTime() - sessionCreateNs) / 1_000_000L} | targets=${captureTargets.size} | sinceOpenRequestedMs=${sinceOpenRequestedMs()}",
                )
                // The repeating request starts frame delivery; the status line follows.
                applyRepeatingRequest()
                val cameraFps = targetFpsRange?.let { "camera ${it.lower}\u2013${it.upper} FPS" }
                    ?: "camera default FPS"
                onStatus(streamingStatus(cameraFps))

                // Arms the stall watchdog for this configure cycle's generation.
                armStallWatchdog(generation)
            }

            // Failures of an older generation are closed silently.
            override fun onConfigureFailed(failedSession: CameraCaptureSession) {
                failedSession.close()
                if (generation == captureSessionGeneration && !closed.get()) {
                    notifyFailure("Camera capture session could not be configured.")
                }
            }

            // Only the session the rebuilder is closing reports its close.
            override fun onClosed(closedSession: CameraCaptureSession) {
                if (closedSession !== closingSession) return
                closingSession = null
                rebuilder.onSessionClosed()
            }
        }

    // Sensor lag is computed only when timestamps are on elapsed realtime; a timestamp 40 ms
    // behind elapsedRealtimeNanos reports 40.
    private fun firstCaptureDetail(result: TotalCaptureResult): String {
        val sensorTimestampNs = result.get(CaptureResult.SENSOR_TIMESTAMP)
        val sensorLagMs =
            if (cameraTimestampSource == CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE_REALTIME && sensorTimestampNs != null) {
                (SystemClock.elapsedRealtimeNanos() - sensorTimestampNs) / 1_000_000
            } else {
                null
            }
        val aeState = result.get(CaptureResult.CONTROL_AE_STATE)
        val exposureNs = result.get(CaptureResult.SENSOR_EXPOSURE_TIME)
        val iso = result.get(CaptureResult.SENSOR_SENSITIVITY)
        return "sensorLagMs=${sensorLagMs ?: "unknown"} | " +
            "aeState=${aeStateName(aeState)} | " +
            "exposureUs=${exposureNs?.div(1_000) ?: "unknown"} | " +
            "iso=${iso ?: "unknown"}"
    }

    private fun aeStateName(state: Int?): String = when (state) {
        null -> "unknown"
        CaptureResult.CONTROL_AE_STATE_INACTIVE -> "inactive"
        CaptureResult.CONTROL_AE_STATE_SEARCHING -> "searching"
        CaptureResult.CONTROL_AE_STATE_CONVERGED -> "converged"
        CaptureResult.CONTROL_AE_STATE_LOCKED -> "locked"
        CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED -> "flash_required"
        CaptureResult.CONTROL_AE_STATE_PRECAPTURE -> "precapture"
        else -> "other($state)"
    }

    // Debug capabilities line: session keys, stabilization modes, pipeline depth, RECORD template
    // defaults and device-setup support; each read fails on its own and the whole line is skipped
    // on any other error.
    private fun logCameraCaps(openedCamera: CameraDevice) {
        val id = openedCameraId ?: return
        // Diagnostic only; any failure here is ignored.
        runCatching {
            val characteristics = cameraManager.getCameraCharacteristics(id)
            val sessionKeysOrNull =
                try {
                    characteristics.availableSessionKeys
                } catch (e: VirtualMachineError) {
                    throw e
                } catch (e: Throwable) {
                    runCatching {
                        Log.w(TAG, "Camera characteristic AVAILABLE_SESSION_KEYS unreadable: ${e.javaClass.simpleName}")
                    }
                    null
                }
            val sessionKeys = sessionKeysOrNull ?: emptyList()
            val sessionKeyNames = sessionKeys.map { it.name }

            // Session keys are matched by name.
            fun sessionKey(key: CaptureRequest.Key<*>): Boolean = sessionKeyNames.contains(key.name)

            val videoStabilizationModes =
                try {
                    characteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES)
                } catch (e: VirtualMachineError) {
                    throw e
                } catch (e: Throwable) {
                    runCatching {
                        Log.w(
                            TAG,
                            "Camera characteristic CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES unreadable: ${e.javaClass.simpleName}",
                        )
                    }
                    null
                }
            val opticalStabilizationModes =
                try {
                    characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION)
                } catch (e: VirtualMachineError) {
                    throw e
                } catch (e: Throwable) {
                    runCatching {
                        Log.w(
                            TAG,
                            "Camera characteristic LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION unreadable: ${e.javaClass.simpleName}",
                        )
                    }
                    null
                }
            val pipelineMaxDepth =
                try {
                    characteristics.get(CameraCharacteristics.REQUEST_PIPELINE_MAX_DEPTH)
                } catch (e: VirtualMachineError) {
                    throw e
                } catch (e: Throwable) {
                    runCatching {
                        Log.w(TAG, "Camera characteristic REQUEST_PIPELINE_MAX_DEPTH unreadable: ${e.javaClass.simpleName}")
                    }
                    null
                }
            // RECORD defaults come from a throwaway request built on the open camera.
            val captureRequest = runCatching { openedCamera.createCaptureRequest(CameraDevice.TEMPLATE_RECORD) }.getOrNull()
            // Device-setup support can only be queried on API 35 and later.
            val cameraDeviceSetupSupported =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                    runCatching { cameraManager.isCameraDeviceSetupSupported(id) }.getOrNull()
                } else {
                    null
                }
            val hardwareLevelName = CameraLevelCodes.name(hardwareLevel)
            val sessionKeysCount = sessionKeys.size
            val aeTargetFpsSessionKey = sessionKey(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE)
            val videoStabilizationSessionKey = sessionKey(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE)
            val opticalStabilizationSessionKey = sessionKey(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE)
            val videoStabilizationModesDetail = videoStabilizationModes?.joinToString("+") ?: "unknown"
            val opticalStabilizationModesDetail = opticalStabilizationModes?.joinToString("+") ?: "unknown"
            val recordVideoStabilizationDefault = captureRequest?.get(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE) ?: "unset"
            val recordOpticalStabilizationDefault = captureRequest?.get(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE) ?: "unset"
            val recordAeTargetFpsRangeDefault = captureRequest?.get(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE) ?: "unset"
            Log.i(
                TAG,
                "BENCHMARK camera_caps: id=$id" +
                    " | hardwareLevel=$hardwareLevelName" +
                    " | sessionKeys=$sessionKeysCount" +
                    " | sessionKeyAeTargetFpsRange=$aeTargetFpsSessionKey" +
                    " | sessionKeyVideoStabilization=$videoStabilizationSessionKey" +
                    " | sessionKeyOpticalStabilization=$opticalStabilizationSessionKey" +
                    " | videoStabilizationModes=$videoStabilizationModesDetail" +
                    " | opticalStabilizationModes=$opticalStabilizationModesDetail" +
                    " | recordDefaultVideoStabilization=$recordVideoStabilizationDefault" +
                    " | recordDefaultOpticalStabilization=$recordOpticalStabilizationDefault" +
                    " | recordDefaultAeRange=${recordAeTargetFpsRangeDefault}" +
                    " | pipelineMaxDepth=${pipelineMaxDepth ?: "unknown"}" +
                    " | cameraDeviceSetupSupported=${cameraDeviceSetupSupported ?: "n/a"}" +
                    " | postOpenQueryMs=$sessionQueryMs" +
                    " | sinceOpenRequestedMs=${sinceOpenRequestedMs()}",
            )
        }
    }

    private fun templateName(): String = if (captureTemplate == CameraDevice.TEMPLATE_PREVIEW) "PREVIEW" else "RECORD"

    /** Logs the requested and effective stream plans together with the session setup. */
    private fun logCameraSession(
        requested: CameraStreamPlan,
        effective: CameraStreamPlan,
        supported: Boolean?,
        sessionConfiguration: Boolean,
    ) {
        // Combines the AE range with each planned stream's minimum frame duration to report an
        // effective max FPS.
        val fpsRange = targetFpsRange?.let { FpsRange(it.lower, it.upper) }
        val effectiveFps = CameraFpsRanges.effectiveMaxFps(fpsRange, streamMinFrameDurationsNs(effective))
        val hardwareLevelName = CameraLevelCodes.name(hardwareLevel)
        val planNote = CameraStreamPlanner.effectiveNote(requested, effective)
        Log.i(
            TAG,
            "BENCHMARK camera_session: id=$openedCameraId" +
                " | hardwareLevel=$hardwareLevelName" +
                " | $planNote" +
                " | isSessionConfigurationSupported=${supported ?: "unknown"}" +
                " | path=${if (sessionConfiguration) "session_configuration" else "legacy_list"}" +
                " | template=${templateName()}" +
                " | rebuildMode=$rebuildMode" +
                " | aeRange=${fpsRange ?: "default"}" +
                " | requestedFps=${settings.fps}" +
                " | effectiveMaxFps=${effectiveFps ?: "unknown"}",
        )
    }

    /** Minimum frame durations of the streams used by [plan]. */
    private fun streamMinFrameDurationsNs(plan: CameraStreamPlan): List<Long> {
        // Any lookup that fails, from the camera id to each stream size, simply leaves its
        // duration out.
        val id = openedCameraId ?: return emptyList()
        val characteristics =
            runCatching {
                cameraManager.getCameraCharacteristics(id)
            }.getOrNull() ?: return emptyList()
        val map: StreamConfigurationMap? =
            try {
                characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
            } catch (e: VirtualMachineError) {
                throw e
            } catch (e: Throwable) {
                runCatching {
                    Log.w(TAG, "Camera characteristic SCALER_STREAM_CONFIGURATION_MAP unreadable: ${e.javaClass.simpleName}")
                }
                null
            }
        if (map == null) return emptyList()
        val durations = mutableListOf<Long>()
        // Source-stream duration: MediaCodec for surface input, YUV_420_888 otherwise.
        // Unsupported format/size pairs can throw IllegalArgumentException, so each lookup is guarded.
        runCatching {
            val d =
                if (videoCodec.usesSurfaceInput) {
                    map.getOutputMinFrameDuration(
                        MediaCodec::class.java,
                        Size(settings.resolution.width, settings.resolution.height),
                    )
                } else {
                    map.getOutputMinFrameDuration(
                        ImageFormat.YUV_420_888,
                        Size(cameraInputWidth, cameraInputHeight),
                    )
                }
            durations.add(d)
        }
        // Reference and preview durations are looked up at the encode size; the preview one uses
        // the SurfaceHolder output class.
        if (plan.reference) {
            runCatching {
                durations.add(map.getOutputMinFrameDuration(ImageFormat.YUV_420_888, Size(settings.resolution.width, settings.resolution.height)))
            }
        }
        if (plan.preview) {
            runCatching {
                durations.add(map.getOutputMinFrameDuration(SurfaceHolder::class.java, Size(settings.resolution.width, settings.resolution.height)))
            }
        }
        return durations
    }

    /** Logs lens facing, sensor orientation and stream sizes of the camera. */
    private fun logCameraGeometry(
        cameraId: String,
        characteristics: CameraCharacteristics,
    ) {
        val sensorOrientation =
            try {
                characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION)
            } catch (e: VirtualMachineError) {
                throw e
            } catch (e: Throwable) {
                runCatching {
                    Log.w(TAG, "Camera characteristic SENSOR_ORIENTATION unreadable: ${e.javaClass.simpleName}")
                }
                null
            }
        val lensFacing =
            try {
                characteristics.get(CameraCharacteristics.LENS_FACING)
            } catch (e: VirtualMachineError) {
                throw e
            } catch (e: Throwable) {
                runCatching {
                    Log.w(TAG, "Camera characteristic LENS_FACING unreadable: ${e.javaClass.simpleName}")
                }
                null
            }
        // Largest output size of the format that feeds the encoder.
        val largestOutput =
            runCatching {
                val map =
                    try {
                        characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                    } catch (e: VirtualMachineError) {
                        throw e
                    } catch (e: Throwable) {
                        runCatching {
                            Log.w(TAG, "Camera characteristic SCALER_STREAM_CONFIGURATION_MAP unreadable: ${e.javaClass.simpleName}")
                        }
                        null
                    }
                val sizes =
                    if (videoCodec.usesSurfaceInput) {
                        map?.getOutputSizes(MediaCodec::class.java)
                    } else {
                        map?.getOutputSizes(ImageFormat.YUV_420_888)
                    }
                sizes
                    ?.maxByOrNull { it.width.toLong() * it.height }
                    ?.let { "${it.width}x${it.height}" }
            }.getOrNull()
        Log.i(
            TAG,
            "BENCHMARK camera_geometry: id=$cameraId" +
                " | lensFacing=${lensFacing ?: "unknown"}" +
                " | sensorOrientation=${sensorOrientation ?: "unknown"}" +
                " | largestOutput=${largestOutput ?: "unknown"}" +
                " | requested=${settings.resolution.width}x${settings.resolution.height}" +
                " | encoderInput=${cameraInputWidth}x$cameraInputHeight" +
                " | hardwareLevel=${CameraLevelCodes.name(hardwareLevel)}",
        )
    }

    private fun cancelStallChecks() {
        stallChecks.forEach(worker::removeCallbacks)
        stallChecks.clear()
    }

    // One-shot stall checks per capture session, at +1.5 s and +2 s.
    private fun armStallWatchdog(generation: Int) {
        // Each new session cancels the previous session's checks before arming its own.
        cancelStallChecks()
        // Skipped for raw-input fixtures, the GPU path, or when the policy flag is off.
        if (debugRawInputFile != null || gpuActive ||
            !CameraPolicy.isOn("camera-frame-stall-watchdog", deviceTraits)
        ) return
        // Frame count and time at arming; each check compares the frames encoded since then.
        val baseFrames = framesEncoded.get()
        val armedMs = SystemClock.elapsedRealtime()
        for (delayMs in longArrayOf(1500, 2000)) {
            // The generation lets a check from a replaced session ignore itself.
            val check = Runnable { checkFrameStall(generation, baseFrames, armedMs) }
            stallChecks += check
            worker.postDelayed(check, delayMs)
        }
    }

    // Judges whether frames arrived since arming; at most one stall is reported per generation and
    // each report takes the next ladder step. Only the TEMPLATE_PREVIEW step acts here: the
    // template switches and the session is rebuilt.
    private fun checkFrameStall(generation: Int, baseFrames: Long, armedMs: Long) {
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
        if (step == FrameStallLadder.Step.TEMPLATE_PREVIEW) {
            // No frames under RECORD: fall back to PREVIEW and rebuild the session.
            captureTemplate = CameraDevice.TEMPLATE_PREVIEW
            onStatus("Camera delivered no frames; retrying with the preview template.")
            rebuildCaptureSession()
        }
    }

    private fun streamingStatus(cameraFps: String): String = "Streaming ${videoCodec.displayName} at " +
        "${settings.resolution.width}×${settings.resolution.height}, ${settings.fps} FPS, " +
        "${settings.bitRate / 1000} kbps, ${settings.latencyMs} ms budget, ${rateControl.label} mode " +
        "$activeBitrateMode${activeComplexity?.let { ", complexity $it" }.orEmpty()}" +
        "${nativeSpeedGovernor?.let { ", $nativeLabel cpu-used ${it.cpuUsed}" }.orEmpty()} ($cameraFps)"

    // The next close keeps the GPU capture alive for 2.5 s so a restart can reuse it.
    fun retainCaptureForRestart() {
        retainGpuCaptureOnClose = true
    }

    // Hands the encoder's input Surface to a GPU scale capture, which owns the camera; the Surface
    // must already exist, so this runs after prepareEncoder. If obtaining the capture fails, a
    // reused viewfinder surface is closed before rethrowing.
    @Throws(CameraAccessException::class, InterruptedException::class)
    private fun startGpuCapture() {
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
            reusableViewfinderSurface?.second?.close()
            throw error
        }
        gpuCapture = capture
        capture.attach(this, surface, settings.resolution.width, settings.resolution.height, gpuListener)
        // Time from prepareEncoder's start to attach, logged as the encoder reset cost.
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

    // Failures after close are dropped; otherwise the user sees the message and the owner receives
    // the error.
    fun notifyFailure(message: String, error: Throwable = IllegalStateException(message)) {
        if (closed.get()) return
        onStatus(message)
        onFailure(error)
    }

    // Adds a fixed offset to codec PTS; the offset is measured on the first call and reused for
    // every later frame, so spacing between frames is kept.
    private fun normalizedCodecPresentationTimeUs(rawUs: Long, anchorElapsedUs: Long): Long {
        val anchorNanoUs = System.nanoTime() / 1_000L
        val offsetUs = codecPresentationTimeOffsetUs ?: codecPresentationTimeEpochOffsetUs(
            presentationTimeUs = rawUs,
            elapsedRealtimeUs = anchorElapsedUs,
            monotonicTimeUs = anchorNanoUs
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
        return rawUs + offsetUs
    }

    // Every 5 s of output: re-applies fps following, logs FPS, bitrate and latency percentiles,
    // runs rate trim and the software-shortfall check, then opens a new window. Both encoder paths
    // call it once per encoded frame.
    private fun reportEncoderCadenceIfDue() {
        val nowNs = System.nanoTime()
        val elapsedNs = nowNs - cadenceReportStartedNs
        if (elapsedNs < CADENCE_REPORT_INTERVAL_NS) return
        fpsFollow?.let { follow ->
            if (follow.onWindow(
                    sensorFrameMs = sensorFrameDurationNs?.div(1e6),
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
                // The follower changed its rate, so the last limit is applied again through it.
                updateFrameRate(lastMaximumFps)
            }
        }
        val elapsedSeconds = elapsedNs / 1_000_000_000.0
        // 150 frames and 1,250,000 bytes over 5 s give 30 FPS and 2000 kbps.
        val fps = cadenceReportFrames / elapsedSeconds
        val kbps = cadenceReportBytes * 8.0 / elapsedSeconds / 1_000.0
        val cadence = encodedFrameInterval.snapshot()
        // Only with REALTIME camera timestamps and no PTS offset is the measured age a true
        // capture-to-output latency.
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
        // Rate trim corrects only automatic mode without a bitrate adjuster; it compares window
        // output with the request and may set a new encoder target.
        if (rateControl == EncoderRateControl.AUTOMATIC &&
            DebugTunables.encoderRateTrim && bitrateAdjuster == null
        ) {
            val requested = activeBitrate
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
        // Shortfall windows compare output FPS with the lowest of configured, limited and followed
        // rates, together with this window's drops and encode p95.
        softwareShortfall?.let { shortfall ->
            val drops = nativeInputDrops + rawInputDrops
            val deltaDrops = drops - softwareShortfallDropsAtWindowStart
            softwareShortfallDropsAtWindowStart = drops
            val snap = nativeEncodeLatency.snapshot()
            fun <T> orDefault(value: T?, default: T): T = value ?: default
            shortfall.onWindow(
                outputFps = cadenceReportFrames / elapsedSeconds,
                targetFps = minOf(
                    settings.fps,
                    orDefault(lastMaximumFps, Int.MAX_VALUE),
                    orDefault(fpsFollow?.effectiveFps, Int.MAX_VALUE)
                ).coerceAtLeast(1),
                sourceFrameMs = orDefault(
                    if (debugRawInputFile == null) sensorFrameDurationNs?.div(1e6) else null,
                    null
                ),
                encodeP95Ms = if (snap.samples > 0) snap.p95Ms else null,
                inputDrops = deltaDrops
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
        // Resetting opens the next window now, since cadenceReportStartedNs is no longer zero.
        cadenceReportStartedNs = nowNs
        cadenceReportFrames = 0
        cadenceReportBytes = 0L
    }

    /**
     * Test hook: reads back values from the encoder's last output format and
     * the live native encoder settings.
     */
    internal fun benchReadback(): EncoderBenchReadback {
        // Values come from the last output format and may be null; native fields are filled only
        // on the native path.
        val format = lastOutputFormat
        val intraPeriod = benchReadbackIntOf(format, MediaFormat.KEY_INTRA_REFRESH_PERIOD)
        val bitrateMode = benchReadbackIntOf(format, MediaFormat.KEY_BITRATE_MODE)
        val bitrateBps = benchReadbackIntOf(format, MediaFormat.KEY_BIT_RATE)
        val frameRate = benchReadbackIntOf(format, MediaFormat.KEY_FRAME_RATE)
        val iFrameInterval = benchReadbackIntOf(format, MediaFormat.KEY_I_FRAME_INTERVAL)
        val cpuUsed = nativeSpeedGovernor.takeIf { usesNativeEncoder }?.cpuUsed
        val nativeThreads =
            if (usesNativeEncoder) nativeThreadCount(settings.resolution) else null
        return EncoderBenchReadback(
            outputIntraRefreshPeriod = intraPeriod,
            outputBitrateMode = bitrateMode,
            outputBitrateBps = bitrateBps,
            outputFrameRate = frameRate,
            outputIFrameInterval = iFrameInterval,
            libaomCpuUsed = cpuUsed,
            libaomThreads = nativeThreads,
            rawInputDrops = rawInputDrops
        )
    }

    /** Reads an integer format value, falling back to a float value; null if absent or unreadable. */
    private fun benchReadbackIntOf(format: MediaFormat?, key: String): Int? {
        if (format == null || !format.containsKey(key)) return null
        val intValue = runCatching { format.getInteger(key) }.getOrNull()
        if (intValue != null) return intValue
        return runCatching { format.getFloat(key).toInt() }.getOrNull()
    }

    /**
     * Logs a BENCHMARK encoder_capabilities v1 line: the encoder path and
     * features, the negotiated stride/slice-height and other relevant format
     * keys, and the vendor parameters. Best-effort reads; a failed read drops
     * or marks the field, and any other failure yields a short error line.
     */
    private fun logEncoderCapabilities(encoder: MediaCodec) {
        // The JSON is built inside runCatching so any failure logs just the encoder name and error
        // class.
        val line = runCatching {
            val caps = encoder.codecInfo.getCapabilitiesForType(videoCodec.mimeType)
            // Component family by name prefix: OMX, Codec2 or other.
            val family = when {
                activeEncoderName.startsWith("OMX.", ignoreCase = true) -> "omx"
                activeEncoderName.startsWith("c2.", ignoreCase = true) -> "codec2"
                else -> "other"
            }
            val vendor: Any = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                runCatching {
                    JSONArray().apply {
                        encoder.supportedVendorParameters.sorted().forEach { key ->
                            val typeForm = runCatching {
                                encoder.getParameterDescriptor(key)?.type
                            }.getOrNull()
                            put(if (typeForm != null) "$key:$typeForm" else key)
                        }
                    }
                }.getOrElse { JSONArray().put("error: ${it.message}") }
            } else "unavailable before API 31"
            val inFormat = runCatching { encoder.inputFormat }.getOrNull()
            val outFormat = runCatching { encoder.outputFormat }.getOrNull()
            // Keys worth logging: vendor keys, any key containing qp, and intra refresh, bitrate
            // mode, bitrate, stride and slice height.
            val relevant = { key: String ->
                key.startsWith("vendor.") || key.contains("qp") ||
                    key == MediaFormat.KEY_INTRA_REFRESH_PERIOD ||
                    key == MediaFormat.KEY_BITRATE_MODE ||
                    key == MediaFormat.KEY_BIT_RATE ||
                    key == MediaFormat.KEY_STRIDE ||
                    key == MediaFormat.KEY_SLICE_HEIGHT
            }
            // Each value is read as int, then string, then float, else "?".
            fun keysMatching(format: MediaFormat?): JSONObject = JSONObject().also { obj ->
                if (format != null) {
                    format.keys.filter(relevant).sorted().forEach { key ->
                        val intValue = runCatching { format.getInteger(key) }.getOrNull()
                        obj.put(
                            key,
                            intValue?.toString()
                                ?: runCatching { format.getString(key) }.getOrNull()
                                ?: runCatching { format.getFloat(key).toString() }.getOrNull()
                                ?: "?"
                        )
                    }
                }
            }
            JSONObject()
                .put("encoder", activeEncoderName)
                .put("path", family)
                .put("api", Build.VERSION.SDK_INT)
                .put("hardware", videoCodec.hardwareAccelerated)
                .put("surface_input", videoCodec.usesSurfaceInput && debugRawInputFile == null)
                .put("feature_intra_refresh", runCatching {
                    caps.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_IntraRefresh)
                }.getOrDefault(false))
                .put("feature_qp_bounds", Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                    runCatching {
                        caps.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_QpBounds)
                    }.getOrDefault(false))
                .put("feature_encoding_statistics", Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    runCatching {
                        caps.isFeatureSupported(
                            MediaCodecInfo.CodecCapabilities.FEATURE_EncodingStatistics
                        )
                    }.getOrDefault(false))
                .put("bitrate_modes", JSONArray(videoCodec.supportedBitrateModes.sorted()))
                .put("requested_bitrate_mode", activeBitrateMode ?: JSONObject.NULL)
                .put("requested_intra_refresh_frames", DebugTunables.intraRefreshFrames ?: JSONObject.NULL)
                .put("vendor_parameters", vendor)
                .put("input_format", keysMatching(inFormat))
                .put("output_format", keysMatching(outFormat))
                .toString()
        }.getOrElse { """{"encoder":"$activeEncoderName","error":"${it.javaClass.simpleName}"}""" }
        Log.i("BluetoothVideo", "BENCHMARK encoder_capabilities v1 $line")
        // Alignment line, logged next to the BENCHMARK lines (no BENCHMARK
        // prefix; it is not a metric record, it explains the sent size).
        runCatching {
            val info = encoder.codecInfo
            val videoCaps = info.getCapabilitiesForType(videoCodec.mimeType).videoCapabilities
            Log.i(
                "BluetoothVideo",
                EncoderAlignment.line(
                    encoder = activeEncoderName,
                    report = EncoderAlignment.Report(
                        widthAlignment = videoCaps.widthAlignment,
                        heightAlignment = videoCaps.heightAlignment,
                        width = settings.resolution.width,
                        height = settings.resolution.height
                    )
                )
            )
        }
    }
    /** The active encoder's FEATURE_EncodingStatistics capability (API 33+). */
    private fun supportsEncodingStatistics(): Boolean {
        // Native encoders, API levels before 33 and lookup failures all report false.
        if (usesNativeEncoder) return false
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return false
        return runCatching {
            // first() throws if the name is not listed, which counts as unsupported.
            val info = MediaCodecList(MediaCodecList.ALL_CODECS)
                .codecInfos.first { it.name == activeEncoderName }
            info.getCapabilitiesForType(videoCodec.mimeType)
                .isFeatureSupported(
                    MediaCodecInfo.CodecCapabilities.FEATURE_EncodingStatistics
                )
        }.getOrDefault(false)
    }

    /**
     * Copies a camera frame into a free native input buffer, runs the privacy
     * sampling and scene-cut detection on it, and hands it to the native worker.
     * The frame is dropped when no input buffer is free.
     */
    private fun queueNativeFrame(source: Image) {
        // Without a pool this is not the native path.
        val buffers = nativeInputBuffers ?: return
        val input = buffers.poll()
        // Empty pool: the frame is dropped, counted, and logged on the first and every thirtieth
        // drop.
        if (input == null) {
            nativeInputDrops++
            if (nativeInputDrops == 1 || nativeInputDrops % 30 == 0) {
                Log.w("BluetoothVideo", "Native encoder dropped $nativeInputDrops camera frame(s)")
            }
            return
        }
        try {
            val startedCopyNs = System.nanoTime()
            val planes = source.planes
            // The visible (cropped) region decides where copying starts in each plane.
            val visible = visibleRegion(source)

            // Byte offset of the visible region's first sample in the given plane.
            fun start(index: Int): Int {
                val area = YuvPlaneCopy.planeRegion(visible, index)
                return planes[index].buffer.position() + area.top * planes[index].rowStride +
                    area.left * planes[index].pixelStride
            }

            // The native copier needs three planes and a loaded bridge; otherwise, or when it
            // declines, the Kotlin copy runs.
            val nativeCopied = planes.size >= 3 && NativeAomBridge.available &&
                NativeAomBridge.nativeCopyYuv420ToI420(
                    planes[0].buffer, start(0), planes[0].buffer.limit(),
                    planes[0].rowStride, planes[0].pixelStride,
                    planes[1].buffer, start(1), planes[1].buffer.limit(),
                    planes[1].rowStride, planes[1].pixelStride,
                    planes[2].buffer, start(2), planes[2].buffer.limit(),
                    planes[2].rowStride, planes[2].pixelStride,
                    visible.width, visible.height,
                    input, settings.resolution.width, settings.resolution.height,
                )
            if (!nativeCopied) {
                copyYuv420ToI420(source, input)
            }
            nativeCopyLatency.recordNanos(System.nanoTime() - startedCopyNs)
            if (firstFramesChecked < firstFramesToCheck) {
                checkFirstFramesI420(input)
            }
            referenceRecorder?.record(source, visible)
            // Camera timestamp in ns becomes the PTS in µs.
            val presentationTimeUs = source.timestamp / 1000L
            val width = settings.resolution.width
            val height = settings.resolution.height
            val nowNs = System.nanoTime()
            // Privacy black-feed sampling, at most every 500 ms, reads the I420 luma.
            if (debugRawInputFile == null && privacyNoticeOn && !privacyNoticeShown &&
                nowNs - lastHealthSampleNs >= HEALTH_SAMPLE_INTERVAL_NS
            ) {
                lastHealthSampleNs = nowNs
                sampleFeedForPrivacyToggle(
                    nowNs / 1_000_000L, width, height,
                    lumaPlaneOf(input, 0, settings.resolution.width, 1),
                )
            }
            if (sceneCutShaper.timedOut(nowNs)) {
                Log.i(
                    "BluetoothVideo",
                    "Scene-cut shaping: the shaped frame was not returned within 1 s; target restored",
                )
                applyCodecTarget("scene-cut restore after timeout")
            }
            if (sceneCutDetection) {
                val detector = sceneCutDetector?.takeIf { it.width == width && it.height == height }
                    ?: runCatching { SceneCutDetector(width, height) }.getOrNull()
                        ?.also { sceneCutDetector = it }
                val result = detector?.let { current ->
                    runCatching {
                        current.analyze(lumaPlaneOf(input, 0, settings.resolution.width, 1))
                    }.getOrNull()
                }
                if (result != null && result.cut) {
                    sceneCutsDetected++
                    val target = if (usesNativeEncoder) activeBitrate else codecTargetBps()
                    val plan = sceneCutShaper.plan(
                        presentationTimeUs, nowNs, result, lastVp9QIdx,
                        frameBudgetLinkKbps, target, settings.fps,
                    )
                    var applied = false
                    if (plan != null) {
                        applied = runCatching {
                            val activeCodec = checkNotNull(codec)
                            activeCodec.setParameters(
                                Bundle().apply {
                                    putInt("video-bitrate", plan.shapedBps)
                                    if (plan.requestSync) {
                                        putInt("request-sync", 0)
                                    }
                                },
                            )
                        }.isSuccess
                        if (!applied) {
                            sceneCutShaper.cancel()
                        }
                    }
                    val action = when {
                        plan == null -> "none"
                        !applied -> "rejected"
                        plan.requestSync -> "sync"
                        else -> "target"
                    }
                    val benchmark = JSONObject()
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
                        .put("action", action)
                        .put("skip_reason", sceneCutShaper.skipReason ?: JSONObject.NULL)
                        .put("target_kbps", target / 1000)
                        .put("shaped_kbps", if (plan != null) plan.shapedBps / 1000 else JSONObject.NULL)
                        .put("link_kbps", frameBudgetLinkKbps)
                        .put(
                            "budget_bytes",
                            plan?.budgetBytes ?: SceneCutShaper.cutBudgetBytes(frameBudgetLinkKbps, target),
                        )
                        .put("expected_bytes", plan?.expectedBytes ?: JSONObject.NULL)
                        .put("learned_cut_frames", roundedForLog(sceneCutShaper.cutFrames, 1))
                    Log.i("BluetoothVideo", "BENCHMARK scene_cut v1 $benchmark")
                }
            }
            // The buffer stays out of the pool until the native worker finishes; the finally
            // returns it even when the encode throws.
            val worker = nativeWorker
            if (worker != null) {
                worker.post {
                    try {
                        encodeNativeFrame(input, presentationTimeUs)
                    } finally {
                        (input as Buffer).clear()
                        buffers.offer(input)
                    }
                }
            } else {
                buffers.offer(input)
            }
        } catch (error: Exception) {
            // Copy or sampling errors put the buffer back and report status; the frame is lost.
            buffers.offer(input)
            onStatus("Native $nativeLabel input error: ${error.message ?: error.javaClass.simpleName}")
        }
    }

    // Native cpu-used runs from 5 up to 9 for libvpx or 10 for libaom.
    private val nativeMinCpuUsed: Int
        get() = 5

    private val nativeMaxCpuUsed: Int
        get() = if (usesNativeVpx) 9 else 10

    private fun createNativeEncoder(cpuUsed: Int, bitrate: Int): NativeVideoEncoder {
        markNativeInit()
        return buildNativeEncoder(cpuUsed, bitrate)
    }

    /**
     * In SIMD safe mode, marks the native encoder init in the files dir and
     * marks it stable 10 s later.
     */
    private fun markNativeInit() {
        if (!ThermalSwitches.simdSafeMode) {
            return
        }
        val store = NativeSimdSafeMode.FileStore(context.filesDir)
        NativeSimdSafeMode.markInit(store, true, System.currentTimeMillis(), android.os.Process.myPid())
        // The stable mark is posted on the main looper after 10 s, independent of this encoder's
        // threads.
        Handler(Looper.getMainLooper()).postDelayed({ NativeSimdSafeMode.markStable(store) }, 10_000L)
    }

    // Both encoders share size, FPS, threads and rate settings; VBR and frame dropping follow the
    // bitrate mode and CBR_FD; only libaom takes the tool profile.
    private fun buildNativeEncoder(cpuUsed: Int, bitrate: Int): NativeVideoEncoder {
        return if (usesNativeVpx) {
            NativeVpxEncoder(
                width = settings.resolution.width,
                height = settings.resolution.height,
                fps = settings.fps,
                bitrate = bitrate,
                cpuUsed = cpuUsed,
                threads = nativeThreadCount(settings.resolution),
                variableBitrate = activeBitrateMode == MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR,
                dropFrames = rateControl == EncoderRateControl.CBR_FD,
            )
        } else {
            NativeAomEncoder(
                width = settings.resolution.width,
                height = settings.resolution.height,
                fps = settings.fps,
                bitrate = bitrate,
                cpuUsed = cpuUsed,
                threads = nativeThreadCount(settings.resolution),
                variableBitrate = activeBitrateMode == MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR,
                dropFrames = rateControl == EncoderRateControl.CBR_FD,
                tuning = NativeAomTuning(realtimeToolProfile = nativeFastTools),
            )
        }
    }

    /**
     * Re-create the native encoder at the current speed and target with the
     * fast tool profile on, and request a keyframe. Returns the encoder now in
     * place: the new one on success, the unchanged one on failure.
     */
    private fun recreateNativeEncoderWithFastTools(): NativeVideoEncoder? {
        val current = nativeEncoder ?: return null
        val cpuUsed = nativeSpeedGovernor?.cpuUsed ?: checkNotNull(videoCodec.nativeCpuUsed(settings))
        // Automatic mode uses the rate-trimmed target, otherwise the requested bitrate.
        val target = if (rateControl == EncoderRateControl.AUTOMATIC) {
            rateTrim.encoderTargetBps(activeBitrate)
        } else {
            activeBitrate
        }
        // Set before creation so the new encoder builds with fast tools; reset if creation fails.
        nativeFastTools = true
        return runCatching { createNativeEncoder(cpuUsed, target) }
            .onFailure {
                nativeFastTools = false
                Log.w("BluetoothVideo", "Native encoder could not be re-created with the fast tool profile", it)
            }
            .map { replacement ->
                runCatching { current.close() }
                // On success the old encoder is closed and the inter-frame quantizer and size cap
                // carry over; the keyframe request makes the next frame a keyframe.
                if (nativeLastInterQuantizer >= 0) {
                    replacement.setKeyFrameQuantizerReference(nativeLastInterQuantizer)
                }
                if (nativeInterBitratePct > 0) {
                    replacement.updateMaxInterBitratePct(nativeInterBitratePct)
                }
                nativeEncoder = replacement
                nativeExplicitReferences = false
                nativeKeyFrameRequested.set(true)
                replacement
            }
            .getOrElse { current }
    }

    /**
     * Re-creates the native encoder so it goes back to libaom's own reference
     * management instead of explicit references. Returns the encoder now in
     * place: the new one on success, the unchanged one if the re-creation
     * fails (explicit references are kept then).
     */
    private fun recreateNativeEncoderForFullReferences(): NativeVideoEncoder? {
        val current = nativeEncoder ?: return null
        val cpuUsed = nativeSpeedGovernor?.cpuUsed ?: checkNotNull(videoCodec.nativeCpuUsed(settings))
        val target = if (rateControl == EncoderRateControl.AUTOMATIC) {
            rateTrim.encoderTargetBps(activeBitrate)
        } else {
            activeBitrate
        }
        return runCatching { createNativeEncoder(cpuUsed, target) }
            .onFailure {
                Log.w("BluetoothVideo", "Native encoder could not be re-created; keeping explicit references", it)
            }
            .map { replacement ->
                runCatching { current.close() }
                // The quantizer reference and inter cap carry over to the new encoder.
                if (nativeLastInterQuantizer >= 0) {
                    replacement.setKeyFrameQuantizerReference(nativeLastInterQuantizer)
                }
                if (nativeInterBitratePct > 0) {
                    replacement.updateMaxInterBitratePct(nativeInterBitratePct)
                }
                nativeEncoder = replacement
                nativeExplicitReferences = false
                Log.i(
                    "BluetoothVideo",
                    "Native encoder back to libaom's own references (links calm); " +
                        "one keyframe floored near QP $nativeLastInterQuantizer",
                )
                replacement
            }
            .getOrElse { current }
    }

    // Runs one native encode on the native worker: picks the encoder for the layering mode,
    // decides whether to force a keyframe, encodes, tunes speed from the encode time, and sends
    // each packet with a normalized PTS. Exceptions are reported as status and the frame is lost.
    private fun encodeNativeFrame(input: ByteBuffer, presentationTimeUs: Long) {
        // Pre-encode: the raw input as handed to the encoder.
        debugStageTrace?.record("encode_input", presentationTimeUs, input.remaining())
        val currentEncoder = nativeEncoder ?: return
        try {
            // libaom is given no keyframe interval; a keyframe is forced here once it has passed.
            val keyIntervalUs = keyFrameIntervalSeconds.toLong() * 1_000_000L
            val wantLayers = nativeTemporalLayers && droppableFramesWanted
            var recreated = false
            // With layering wanted the encoder uses explicit references; when leaving explicit
            // mode it is re-created first.
            val encoderForFrame = if (wantLayers) {
                nativeExplicitReferences = true
                currentEncoder
            } else if (nativeExplicitReferences) {
                // Leaving explicit-reference mode re-creates the encoder; its first frame is a keyframe.
                val fullReferences = recreateNativeEncoderForFullReferences() ?: return
                // Recreated is true only if the re-creation succeeded and cleared explicit
                // references.
                recreated = !nativeExplicitReferences
                fullReferences
            } else {
                currentEncoder
            }
            // A keyframe is forced on re-creation, request, first frame or elapsed interval; last
            // key at 10,000,000 µs and a 2 s interval force a key at 12,000,000 µs.
            val forceKeyFrame = recreated ||
                nativeKeyFrameRequested.getAndSet(false) ||
                lastNativeKeyFramePtsUs == Long.MIN_VALUE ||
                presentationTimeUs - lastNativeKeyFramePtsUs >= keyIntervalUs
            // A keyframe restarts the layer pattern at layer 0.
            if (forceKeyFrame) nativeLayerFrameIndex = 0L
            val temporalLayer = nativeTemporalLayer(wantLayers, nativeLayerFrameIndex)
            nativeLayerFrameIndex++
            val startedNs = System.nanoTime()
            val packets = encoderForFrame.encode(
                input,
                presentationTimeUs,
                forceKeyFrame = forceKeyFrame,
                layer = if (nativeExplicitReferences) temporalLayer else -1,
            )
            val encodeLatencyMs = (System.nanoTime() - startedNs) / 1e6
            nativeEncodeLatency.recordNanos(System.nanoTime() - startedNs)
            var requestFastToolProfile = false
            val governor = nativeSpeedGovernor
            // Speed tuning is off when the bench pins cpu-used.
            if (bench?.libaomCpuUsed == null && governor != null) {
                val before = governor.cpuUsed
                // A thermal floor applies first, then the latency-based governor; each change goes
                // to the encoder and the log.
                governor.applyThermalFloor(thermalSpeedFloor)
                    ?.let { cpuUsed ->
                        encoderForFrame.updateCpuUsed(cpuUsed)
                        Log.i("BluetoothVideo", "Native $nativeLabel speed: cpu-used $before -> $cpuUsed (thermal floor $thermalSpeedFloor)")
                    }
                governor.record(encodeLatencyMs, System.nanoTime())
                    ?.let { cpuUsed ->
                        encoderForFrame.updateCpuUsed(cpuUsed)
                        Log.i("BluetoothVideo", "Native $nativeLabel speed: cpu-used $before -> $cpuUsed " + "(frame budget %.1f ms)".format(1000.0 / settings.fps))
                    }
                // Overload at the fastest speed with fast tools for three windows is reported
                // once.
                onNativeOverloadAtFastest?.let { report ->
                    if (!nativeOverloadReported && nativeFastTools &&
                        governor.overloadedAtFastestWindows >= 3
                    ) {
                        nativeOverloadReported = true
                        report(nativeSpeedKey)
                    }
                }
                // The learner may request the fast tool profile, applied after this frame's
                // packets are sent.
                nativeSpeedLearner?.let { tracker ->
                    if (tracker.shouldEscalateToFastTools(governor)) requestFastToolProfile = true
                    val settled = tracker.settledRecord(governor)
                    // A settled speed is only remembered while no thermal floor is in force.
                    if (settled != null && thermalSpeedFloor == 0) {
                        runCatching { nativeSpeedStore?.save(nativeSpeedKey, settled) }
                        Log.i(
                            "BluetoothVideo",
                            "Native $nativeLabel settled: cpu-used ${settled.cpuUsed}, fastTools=${settled.fastTools} remembered for $nativeSpeedKey",
                        )
                    }
                }
            }
            packets.forEach { packet ->
                val keyFrame = packet.keyFrame
                val packetFlags: Int
                if (nativeTemporalLayers) {
                    // Remember the last real inter-frame quantizer.
                    if (!keyFrame && packet.quantizer >= 0) {
                        nativeLastInterQuantizer = packet.quantizer
                    }
                    // Only a packet whose header shows it is droppable gets the layer-1 flag; a
                    // layer-1 frame that refreshes references is sent as a normal frame.
                    val droppable = nativeDroppability.isDroppable(packet.bytes, keyFrame)
                    if (temporalLayer == 1 && !keyFrame && !droppable) {
                        // The header still refreshes references, so the packet is sent as a
                        // reference frame rather than dropped.
                        nativeUnverifiedDroppable++
                        if (nativeUnverifiedDroppable == 1L || nativeUnverifiedDroppable % 100L == 0L) {
                            Log.w("BluetoothVideo", "Native frame requested droppable but its AV1 header refreshes references; sent as a reference frame ($nativeUnverifiedDroppable so far)")
                        }
                    }
                    packetFlags = nativePacketFlags(keyFrame, if (droppable) 1 else 0)
                } else {
                    packetFlags = if (keyFrame) 2 else 0
                }
                val outputPresentationTimeUs = normalizedCodecPresentationTimeUs(
                    packet.presentationTimeUs,
                    SystemClock.elapsedRealtimeNanos() / 1_000L,
                )
                // The raw PTS tracks the keyframe interval.
                if (keyFrame) lastNativeKeyFramePtsUs = packet.presentationTimeUs
                // Every encoded packet's size feeds the burst accumulator, keyframes included.
                burstAccumulator.record(packet.bytes.size, activeBitrate)
                framesEncoded.incrementAndGet()
                if (!firstVideoFrameSeen) {
                    firstVideoFrameSeen = true
                    onFirstVideoFrame()
                }
                debugMediaTrace?.record(
                    outputPresentationTimeUs,
                    packetFlags,
                    packet.bytes,
                    packet.quantizer,
                    if (keyFrame) 1 else 2,
                    encodeLatencyMs,
                    activeBitrate,
                    "pre_transport",
                )
                if (lastEncodedPresentationTimeUs != Long.MIN_VALUE && packet.presentationTimeUs > lastEncodedPresentationTimeUs) {
                    encodedFrameInterval.recordNanos((packet.presentationTimeUs - lastEncodedPresentationTimeUs) * 1_000L)
                }
                lastEncodedPresentationTimeUs = packet.presentationTimeUs
                if (cadenceReportStartedNs == 0L) cadenceReportStartedNs = System.nanoTime()
                cadenceReportFrames++
                cadenceReportBytes += packet.bytes.size
                reportEncoderCadenceIfDue()
                // Post-encode: the packet as handed on.
                debugStageTrace?.record("encode_output", outputPresentationTimeUs, packet.bytes.size)
                onPacket(packetFlags, outputPresentationTimeUs, packet.bytes)
            }
            // Re-creation happens after sending, so this frame's packets come from the old
            // encoder.
            if (requestFastToolProfile) {
                val overloadWindows = nativeSpeedGovernor?.overloadedAtFastestWindows ?: 0
                recreateNativeEncoderWithFastTools()
                val outcome = if (nativeFastTools) "enabled" else "unavailable"
                Log.i(
                    "BluetoothVideo",
                    "Native libaom fast tool profile $outcome: cpu-used ${nativeSpeedGovernor?.cpuUsed} still over the %.1f ms budget for $overloadWindows windows; encoder re-created (one keyframe)".format(
                        1000.0 / settings.fps,
                    ),
                )
            }
        } catch (error: Exception) {
            onStatus("Native $nativeLabel input error: ${error.message ?: error.javaClass.simpleName}")
        }
    }

    /**
     * Samples the input for the privacy toggle, then runs scene-cut detection and shaping.
     */
    @Throws(JSONException::class)
    private fun inspectEncoderInput(
        presentationTimeUs: Long,
        width: Int,
        height: Int,
        plane: () -> LumaPlane,
    ) {
        val sampledNowNs = System.nanoTime()
        // Sampled at most every 500 ms for the privacy toggle while no raw input is being recorded.
        if (debugRawInputFile == null && privacyNoticeOn && !privacyNoticeShown && sampledNowNs - lastHealthSampleNs >= HEALTH_SAMPLE_INTERVAL_NS) {
            lastHealthSampleNs = sampledNowNs
            sampleFeedForPrivacyToggle(sampledNowNs / 1_000_000L, width, height, plane())
        }
        // The timeout check runs on every frame: a shaping the encoder never answered is reverted.
        if (sceneCutShaper.timedOut(sampledNowNs)) {
            Log.i("BluetoothVideo", "Scene-cut shaping: the shaped frame was not returned within 1 s; target restored")
            applyCodecTarget("scene-cut restore after timeout")
        }
        if (!sceneCutDetection) return
        val detector = sceneCutDetector
            ?.takeIf { it.width == width && it.height == height }
            ?: runCatching {
                SceneCutDetector(width, height)
            }.getOrNull()
                ?.also { sceneCutDetector = it }
            ?: return
        // Analysis failing means no verdict, which is what a quiet frame already yields.
        val analysis = runCatching {
            detector.analyze(plane())
        }.getOrNull() ?: return
        if (!analysis.cut) return
        sceneCutsDetected++
        val baseTargetBps = if (usesNativeEncoder) {
            activeBitrate
        } else {
            codecTargetBps()
        }
        val shaping = sceneCutShaper.plan(
            presentationTimeUs,
            sampledNowNs,
            analysis,
            lastVp9QIdx,
            frameBudgetLinkKbps,
            baseTargetBps,
            settings.fps,
        )
        val applied = shaping?.let {
            runCatching {
                val encoder = checkNotNull(codec)
                encoder.setParameters(Bundle().apply {
                    putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, it.shapedBps)
                    if (it.requestSync) putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0)
                })
            }.onFailure {
                // The parameters were not applied; drop the plan.
                sceneCutShaper.cancel()
            }.isSuccess
        } ?: false
        // One benchmark record per detected scene cut.
        Log.i(
            "BluetoothVideo",
            "BENCHMARK scene_cut v1 " +
                JSONObject()
                    .put("pts_us", presentationTimeUs)
                    .put("encoder", activeEncoderName)
                    .put("changed_fraction", roundedForLog(analysis.changedFraction, 3))
                    .put("mean_delta", roundedForLog(analysis.meanDelta, 1))
                    .put("recent_median_delta", roundedForLog(analysis.recentMedianDelta, 1))
                    .put("detail", roundedForLog(analysis.detail, 1))
                    .put("previous_detail", roundedForLog(analysis.previousDetail, 1))
                    .put("detail_rise", analysis.detailRise)
                    .put("last_q_idx", lastVp9QIdx ?: JSONObject.NULL)
                    .put("mode", sceneCutShaper.mode.label)
                    .put(
                        "action",
                        when {
                            shaping == null -> "none"
                            !applied -> "rejected"
                            shaping.requestSync -> "sync"
                            else -> "target"
                        },
                    )
                    .put("skip_reason", sceneCutShaper.skipReason ?: JSONObject.NULL)
                    .put("target_kbps", baseTargetBps / 1_000)
                    .put("shaped_kbps", shaping?.shapedBps?.div(1_000) ?: JSONObject.NULL)
                    .put("link_kbps", frameBudgetLinkKbps)
                    .put(
                        "budget_bytes",
                        shaping?.budgetBytes ?: SceneCutShaper.cutBudgetBytes(frameBudgetLinkKbps, baseTargetBps),
                    )
                    .put("expected_bytes", shaping?.expectedBytes ?: JSONObject.NULL)
                    .put("learned_cut_frames", roundedForLog(sceneCutShaper.cutFrames, 1)),
        )
    }

    // Feeds one MediaCodec output frame to the framerate adjuster or the bitrate adjuster; a
    // changed scale re-applies the codec target, and a one-second log records the actual bitrate.
    private fun recordBitrateAdjusterFrame(presentationTimeUs: Long, bytes: Int, vp9: Vp9FrameInfo?) {
        if (framerateAdjusterArm) recordDeliveredFrameRate(presentationTimeUs)
        bitrateAdjuster ?: return
        // The adjuster works against the base codec target.
        bitrateAdjuster.setTarget(baseCodecTargetBps())
        // Only VP9 reports a q-index here; 250 and above counts as the quality ceiling.
        val atCeiling = vp9?.baseQIdx?.let { it >= 250 } == true
        if (bitrateAdjuster.onEncodedFrame(presentationTimeUs, bytes, settings.fps, atCeiling)) {
            applyCodecTarget("bitrate adjuster x${roundedForLog(bitrateAdjuster.scale, 2)}")
        }
        val nowNs = System.nanoTime()
        // The first frame only opens the log window.
        if (bitrateAdjusterLogStartedNs == 0L) {
            bitrateAdjusterLogStartedNs = nowNs
            bitrateAdjusterLogBytes = 0L
            return
        }
        bitrateAdjusterLogBytes += bytes
        val elapsedNs = nowNs - bitrateAdjusterLogStartedNs
        // One record per second.
        if (elapsedNs < BITRATE_ADJUSTER_LOG_INTERVAL_NS) return
        // bytes*8 bits over elapsed seconds, in kbps: 250,000 bytes in 1 s give 2000 kbps.
        val actualKbps = (bitrateAdjusterLogBytes * 8_000_000.0 / elapsedNs).toInt()
        Log.i(
            "BluetoothVideo",
            "BENCHMARK bitrate_adjuster: target=${bitrateAdjuster.targetBps / 1_000} | requested=${codecTargetBps() / 1_000} | actualKbps=$actualKbps | scale=${roundedForLog(bitrateAdjuster.scale, 3)} | exponent=${bitrateAdjuster.scaleExponent} | deviationKB=${roundedForLog(bitrateAdjuster.deviationBytes / 1_000.0, 1)} | adjustments=${bitrateAdjuster.adjustments} | ceilingHolds=${bitrateAdjuster.ceilingHolds} | encoder=$activeEncoderName",
        )
        bitrateAdjusterLogStartedNs = nowNs
        bitrateAdjusterLogBytes = 0L
    }

    // Ends a pending scene-cut shaping when the shaper accepts this frame as the shaped one, then
    // feeds the VP9 q-index to the headroom governor and re-applies the target when its factor
    // changes.
    private fun afterEncodedFrame(
        encodedPtsUs: Long,
        encodedBytes: Int,
        bufferFlags: Int,
        vp9FrameInfo: Vp9FrameInfo?,
    ) {
        if (sceneCutShaper.pending) {
            val requestedPtsUs = sceneCutShaper.pendingPtsUs
            if (sceneCutShaper.onEncoded(encodedPtsUs, encodedBytes, settings.fps)) {
                Log.i(
                    "BluetoothVideo",
                    "BENCHMARK scene_cut_result v1 " + JSONObject()
                        .put("pts_us", encodedPtsUs)
                        .put("shaped_pts_us", requestedPtsUs)
                        .put("same_frame", encodedPtsUs == requestedPtsUs)
                        .put("bytes", encodedBytes)
                        .put("key_frame", (bufferFlags and 2) != 0)
                        .put("q_idx", vp9FrameInfo?.baseQIdx ?: JSONObject.NULL)
                        .put("budget_bytes", SceneCutShaper.cutBudgetBytes(
                            frameBudgetLinkKbps, codecTargetBps()))
                        .put("learned_cut_frames", sceneCutShaper.cutFrames.roundedForLog(1)),
                )
                applyCodecTarget("scene cut encoded")
            }
        }

        // Without a governor or a VP9 header there is nothing more to do.
        val governor = quantizerHeadroom ?: return
        governor.onFrame(vp9FrameInfo?.baseQIdx ?: return, System.nanoTime())?.let { factor ->
            Log.i(
                "BluetoothVideo",
                "Experimental VP9 quantizer headroom: q_idx median " +
                    "${governor.lastWindowMedian} vs floor ${DebugTunables.vp9QuantizerFloor}; " +
                    "target factor ${factor.roundedForLog(2)}",
            )
            applyCodecTarget("quantizer headroom x${factor.roundedForLog(2)}")
        }
    }

    // Feeds the sampled mean luma to the black-frame detector; when it asks for a probe and the
    // device has a camera privacy toggle, the notice is shown once.
    private fun sampleFeedForPrivacyToggle(nowMs: Long, width: Int, height: Int, luma: LumaPlane) {

        val meanLuma = BlackFrameDetector.sampledMeanLuma(width, height, luma)

        val shouldProbe = blackFrameDetector.onSample(nowMs, meanLuma)

        if (!shouldProbe) return

        val toggleSupported = cameraPrivacyToggleSupported()

        Log.i(

            "BluetoothVideo",

            "BENCHMARK camera_black_feed: meanLuma=${"%.1f".format(Locale.US, meanLuma)} | toggleSupported=$toggleSupported",

        )

        if (toggleSupported) {

            privacyNoticeShown = true

            onStatus("Camera access is turned off in Quick Settings.")

        }

    }



    // False before API 31 or on any lookup failure.
    private fun cameraPrivacyToggleSupported(): Boolean {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return false

        return runCatching {

            context.getSystemService(SensorPrivacyManager::class.java)

                ?.supportsSensorToggle(SensorPrivacyManager.Sensors.CAMERA) == true

        }.getOrDefault(false)

    }


    // Debug hook that blanks the image's planes in place before encoding, as often as the
    // injection rule allows; the log says whether the write worked.
    private fun injectBlankIfRequested(image: Image) {
        if (!BuildConfig.DEBUG || !BlankFrameInjection.shouldInject(
                blankFramesInjected, DebugTunables.injectBlankFrames,
            )
        ) return
        blankFramesInjected++
        val ok = runCatching { BlankFrameInjection.blank(image.planes.map { it.buffer }) }
            .getOrDefault(false)
        Log.i(
            "BluetoothVideo",
            "BENCHMARK camera_blank_injected: frame=$blankFramesInjected | written=$ok",
        )
    }


    // Samples the frame's Y/U/V plane means and asks the leading-blank tracker whether to drop it.
    private fun dropLeadingBlank(image: Image): Boolean {
        // Once the tracker stops checking, no more sampling happens; sampling errors keep the
        // frame.
        if (!leadingBlankFrames.checking) return false
        val dropped = runCatching {
            val planes = image.planes
            val chromaWidth = YuvPlaneCopy.chromaSize(image.width)
            val chromaHeight = YuvPlaneCopy.chromaSize(image.height)
            val ySum = PlaneSampler.mean(planes[0].buffer, planes[0].buffer.position(), planes[0].rowStride, planes[0].pixelStride, image.width, image.height)
            val uSum = PlaneSampler.mean(planes[1].buffer, planes[1].buffer.position(), planes[1].rowStride, planes[1].pixelStride, chromaWidth, chromaHeight)
            val vSum = PlaneSampler.mean(planes[2].buffer, planes[2].buffer.position(), planes[2].rowStride, planes[2].pixelStride, chromaWidth, chromaHeight)
            leadingBlankFrames.drop(ySum, uSum, vSum, SystemClock.elapsedRealtime())
        }.getOrDefault(false)
        // The drop total is logged once, at the first kept frame after drops.
        if (!dropped && leadingBlankFrames.dropped > 0 && !leadingBlankLogged) {
            leadingBlankLogged = true
            if (BuildConfig.DEBUG) Log.i(
                "BluetoothVideo",
                "BENCHMARK camera_leading_blank: dropped=${leadingBlankFrames.dropped} | encoder=$activeEncoderName",
            )
        }
        return dropped
    }

    // First-frame sanity sample from an Image; sampling failures are ignored.

    private fun checkFirstFramesImage(source: Image) {
        // Counted before sampling, so a failing sample still uses one of the checks.
        firstFramesChecked++
        runCatching {
            val planes = source.planes
            val chromaWidth = YuvPlaneCopy.chromaSize(source.width)
            val chromaHeight = YuvPlaneCopy.chromaSize(source.height)
            val ySum = PlaneSampler.mean(
                planes[0].buffer,
                planes[0].buffer.position(),
                planes[0].rowStride,
                planes[0].pixelStride,
                source.width,
                source.height,
            )
            val uSum = PlaneSampler.mean(
                planes[1].buffer,
                planes[1].buffer.position(),
                planes[1].rowStride,
                planes[1].pixelStride,
                chromaWidth,
                chromaHeight,
            )
            val vSum = PlaneSampler.mean(
                planes[2].buffer,
                planes[2].buffer.position(),
                planes[2].rowStride,
                planes[2].pixelStride,
                chromaWidth,
                chromaHeight,
            )
            reportFirstFrame(ySum, uSum, vSum)
        }
    }

    // I420 variant: the Y, U and V planes lie back to back in the buffer.
    private fun checkFirstFramesI420(input: ByteBuffer) {
        // Offsets assume Y, U and V packed back to back with no padding.
        firstFramesChecked++
        runCatching {
            val width = settings.resolution.width
            val height = settings.resolution.height
            val chromaWidth = YuvPlaneCopy.chromaSize(width)
            val chromaHeight = YuvPlaneCopy.chromaSize(height)
            val ySum = PlaneSampler.mean(input, 0, width, 1, width, height)
            val uSum = PlaneSampler.mean(input, width * height, chromaWidth, 1, chromaWidth, chromaHeight)
            val vSum = PlaneSampler.mean(
                input,
                width * height + chromaWidth * chromaHeight,
                chromaWidth,
                1,
                chromaWidth,
                chromaHeight,
            )
            reportFirstFrame(ySum, uSum, vSum)
        }
    }

    // Only non-OK verdicts are logged.
    private fun reportFirstFrame(yMean: Double, uMean: Double, vMean: Double) {
        val verdict = FirstFrameSanity.assess(yMean, uMean, vMean)
        if (verdict != FirstFrameSanity.Verdict.OK) {
            Log.w(
                "BluetoothVideo",
                FirstFrameSanity.benchmarkLine(
                    firstFramesChecked, yMean, uMean, vMean, verdict, activeEncoderName,
                ),
            )
        }
    }

    // Pairs the latest camera image with the oldest free codec input buffer; called when either
    // arrives, it does nothing until both exist. It copies, samples, may shape a scene cut, and
    // queues the frame with its camera timestamp as PTS; the image is always closed.
    private fun queuePendingFrame() {
        // After close the waiting image is released.
        if (closed.get()) { pendingImage?.close(); pendingImage = null; return }
        val source = pendingImage ?: return
        val inputIndex = pendingInputBuffers.pollFirst() ?: return
        // The image is claimed before copying, so a failure cannot queue it twice.
        pendingImage = null
        val inputTimeUs = source.timestamp / 1000
        try {
            val target = codec?.getInputImage(inputIndex)
                ?: error("Encoder did not expose a flexible YUV input image")
            val pipelineStartNs = if (BuildConfig.DEBUG) System.nanoTime() else 0L
            copyYuv420(source, target)
            if (firstFramesChecked < firstFramesToCheck && debugRawInputFile == null) checkFirstFramesImage(source)
            if (BuildConfig.DEBUG) {
                yuvCopyLatency.recordNanos(System.nanoTime() - pipelineStartNs)
                // Capture-to-input age only makes sense with REALTIME timestamps.
                if (cameraTimestampSource == CameraMetadata.SENSOR_INFO_TIMESTAMP_SOURCE_REALTIME) {
                    captureToCodecInput.recordNanos(
                        SystemClock.elapsedRealtimeNanos() - source.timestamp
                    )
                }
            }
            referenceRecorder?.record(source, visibleRegion(source))
            val sourceWidth = source.width
            val sourceHeight = source.height
            val feedNowNs = System.nanoTime()
            // Sample the luma plane for the privacy toggle at most every 500 ms, before the
            // image is handed to the codec below.
            if (debugRawInputFile == null && privacyNoticeOn && !privacyNoticeShown &&
                feedNowNs - lastHealthSampleNs >= HEALTH_SAMPLE_INTERVAL_NS
            ) {
                lastHealthSampleNs = feedNowNs
                val plane = source.planes[0]
                sampleFeedForPrivacyToggle(
                    feedNowNs / 1_000_000, sourceWidth, sourceHeight,
                    lumaPlaneOf(plane.buffer, plane.buffer.position(), plane.rowStride, plane.pixelStride),
                )
            }
            // The shaped frame did not come back in time: restore the computed target.
            if (sceneCutShaper.timedOut(feedNowNs)) {
                Log.i("BluetoothVideo", "Scene-cut shaping: the shaped frame was not returned within 1 s; target restored")
                applyCodecTarget("scene-cut restore after timeout")
            }
            if (sceneCutDetection) {
                val detector = sceneCutDetector?.takeIf {
                    it.width == sourceWidth && it.height == sourceHeight
                } ?: runCatching { SceneCutDetector(sourceWidth, sourceHeight) }.getOrNull()
                    ?.also { sceneCutDetector = it }
                val analysis = detector?.let {
                    runCatching { val plane = source.planes[0]; it.analyze(lumaPlaneOf(plane.buffer, plane.buffer.position(), plane.rowStride, plane.pixelStride)) }.getOrNull()
                }
                if (analysis != null && analysis.cut) {
                    sceneCutsDetected++
                    val modeBasis = if (usesNativeEncoder) activeBitrate else codecTargetBps()
                    val plan = sceneCutShaper.plan(
                        inputTimeUs, feedNowNs, analysis, lastVp9QIdx, frameBudgetLinkKbps,
                        modeBasis, settings.fps,
                    )
                    // When the encoder declines the shaped rate, the shaper is disarmed.
                    val applied = plan?.let {
                        runCatching {
                            codec!!.setParameters(Bundle().apply {
                                putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, it.shapedBps)
                                if (it.requestSync) putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0)
                            })
                        }.isSuccess.also { accepted ->
                            if (!accepted) sceneCutShaper.cancel()
                        }
                    } ?: false
                    val action = when {
                        plan == null -> "none"
                        !applied -> "rejected"
                        plan.requestSync -> "sync"
                        else -> "target"
                    }
                    val qForJson: Any = lastVp9QIdx ?: JSONObject.NULL
                    Log.i("BluetoothVideo", "BENCHMARK scene_cut v1 " + JSONObject()
                        .put("pts_us", inputTimeUs)
                        .put("encoder", activeEncoderName)
                        .put("changed_fraction", roundedForLog(analysis.changedFraction, 3))
                        .put("mean_delta", roundedForLog(analysis.meanDelta, 1))
                        .put("recent_median_delta", roundedForLog(analysis.recentMedianDelta, 1))
                        .put("detail", roundedForLog(analysis.detail, 1))
                        .put("previous_detail", roundedForLog(analysis.previousDetail, 1))
                        .put("detail_rise", analysis.detailRise)
                        .put("last_q_idx", qForJson)
                        .put("mode", sceneCutShaper.mode.label)
                        .put("action", action)
                        .put("skip_reason", sceneCutShaper.skipReason ?: JSONObject.NULL)
                        .put("target_kbps", modeBasis / 1000)
                        .put("shaped_kbps", plan?.shapedBps?.div(1000) ?: JSONObject.NULL)
                        .put("link_kbps", frameBudgetLinkKbps)
                        .put("budget_bytes", plan?.budgetBytes
                            ?: SceneCutShaper.cutBudgetBytes(frameBudgetLinkKbps, modeBasis))
                        .put("expected_bytes", plan?.expectedBytes ?: JSONObject.NULL)
                        .put("learned_cut_frames", roundedForLog(sceneCutShaper.cutFrames, 1)),
                    )
                }
            }
            // Same 32-entry eviction as the raw feed.
            if (queuedInputTimesNs.size >= MAX_PENDING_INPUT_TIMES)
                queuedInputTimesNs.remove(queuedInputTimesNs.keys.first())
            queuedInputTimesNs[inputTimeUs] = System.nanoTime()
            // The queued size is a full I420 frame at the encode size.
            codec?.queueInputBuffer(
                inputIndex, 0, settings.resolution.width * settings.resolution.height * 3 / 2,
                source.timestamp / 1000, 0,
            )
            // Report the handoff only once the frame has been queued.
            copyCaptureLoss?.onHanded(source.timestamp)
        } catch (error: Exception) {
            // On failure the index goes back to the codec as an empty buffer so it is not lost,
            // unless already closed.
            queuedInputTimesNs.remove(inputTimeUs)
            if (closed.get()) return
            runCatching { codec?.queueInputBuffer(inputIndex, 0, 0, source.timestamp / 1000, 0) }
            onStatus("${videoCodec.displayName} input error: ${error.message ?: error::class.java.simpleName}")
        } finally {
            source.close()
        }
    }

    // Writes a tight I420 frame at the encode size: each plane is center-cropped from the visible
    // region and appended; limit is set to the bytes written.
    private fun copyYuv420ToI420(source: Image, target: ByteBuffer) {
        target.clear()
        val region = visibleRegion(source)
        var chromaOffset = 0
        source.planes.forEachIndexed { index, plane ->
            val pw = planeSize(settings.resolution.width, index)
            val ph = planeSize(settings.resolution.height, index)
            val planeRegion = YuvPlaneCopy
                .centerCropWithin(YuvPlaneCopy.planeRegion(region, index), pw, ph)
            if (!copyPlaneOrClampTail(
                    plane.buffer, plane.buffer.position(),
                    plane.rowStride, plane.pixelStride,
                    planeRegion,
                    target, chromaOffset, pw, 1, pw, ph,
                )) {
                error("YUV plane $index layout is outside its buffer " +
                    "(row ${plane.rowStride}, pixel ${plane.pixelStride})")
            }
            // Planes lie back to back, Y first.
            chromaOffset += pw * ph
        }
        target.position(0)
        target.limit(chromaOffset)
    }

    // Plain copy first; when the switch allows, a clamped retry keeps reads inside the buffer and
    // logs the first clamp.
    private fun copyPlaneOrClampTail(
        source: ByteBuffer, sourceBase: Int, rowStride: Int, pixelStride: Int,
        region: PlaneRegion,
        target: ByteBuffer, targetOffset: Int, targetStride: Int, targetPerPixel: Int,
        width: Int, height: Int,
    ): Boolean {
        if (YuvPlaneCopy.copyPlane(
                source, sourceBase, rowStride, pixelStride, region,
                target, targetOffset, targetStride, targetPerPixel, width, height,
            )) return true
        // When the plain copy fails, optionally retry with reads past the buffer end clamped.
        if (!CameraSwitches.yuvTailClamp) return false
        val clamped = YuvTailClamp.copyPlaneClamped(
            source, sourceBase, rowStride, pixelStride, region,
            target, targetOffset, targetStride, targetPerPixel, width, height,
        )
        if (clamped && !tailClampLogged) {
            tailClampLogged = true
            Log.w("BluetoothVideo",
                "BENCHMARK yuv_tail_clamped: encoder=$activeEncoderName" +
                    " | pixelStride=$pixelStride | rowStride=$rowStride | limit=${source.limit()}")
        }
        return clamped
    }

    private fun planeSize(resolution: Int, index: Int): Int =
        if (index == 0) resolution else YuvPlaneCopy.chromaSize(resolution)

    // The crop rectangle counts only where it is honoured on this device.
    private fun visibleRegion(source: Image): PlaneRegion = YuvPlaneCopy.visibleRegion(
        source.width, source.height,
        if (honourCropRect) source.cropRect?.let {
            intArrayOf(it.left, it.top, it.right, it.bottom)
        } else null,
    )

    // A 0 (no link yet) leaves the current frame budget in place.
    fun updateLinkFrameBudget(linkKbps: Int) {
        if (linkKbps > 0) frameBudgetLinkKbps = linkKbps
        // Under automatic rate control the native encoder also caps inter-frame size to the link.
        if (usesNativeEncoder && rateControl == EncoderRateControl.AUTOMATIC && linkKbps > 0) {
            // Cap computed from the current request: a 2000 kbps link, 2 Mbps and 30 FPS give
            // 750%, applied on the native worker where the encoder lives.
            val pct = maxInterFramePercent(linkKbps, activeBitrate, settings.fps)
            nativeWorker?.post {
                nativeInterBitratePct = pct
                runCatching { nativeEncoder?.updateMaxInterBitratePct(pct) }
                    .onSuccess { Log.i("BluetoothVideo",
                        "Native frame budget: inter frames <= $pct% of average (250 ms of $linkKbps kbps)") }
            }
        }
    }

    // Ignores non-positive and unchanged rates; automatic mode passes the request through rate
    // trim first.
    fun updateBitrate(bitRate: Int) {
        if (bitRate <= 0 || bitRate == activeBitrate) return
        // Report the request while the old rate is still active.
        bitrateProbe.onRequest(System.nanoTime(), activeBitrate, bitRate)
        activeBitrate = bitRate
        // A new request restarts the rate trim.
        rateTrim.onRequestChanged()
        // Automatic rate control trims the request to the encoder target.
        applyEncoderTarget(
            if (rateControl == EncoderRateControl.AUTOMATIC) rateTrim.encoderTargetBps(bitRate)
            else bitRate,
        )
    }

    // Applied on the thread that owns the active encoder.
    private fun applyEncoderTarget(bitRate: Int) {
        if (usesNativeEncoder) {
            nativeWorker?.post { applyNativeEncoderTarget(bitRate) }
        } else {
            worker.post { applyMediaCodecEncoderTarget(bitRate) }
        }
    }

    // Runs on the native worker.
    private fun applyNativeEncoderTarget(bitRate: Int) {
        runCatching { nativeEncoder?.updateBitrate(bitRate) }
            .onSuccess { onStatus("Encoder target: ${bitRate / 1_000} kbps") }
            .onFailure { error ->
                onStatus("Native $nativeLabel rejected bitrate update: ${error.message ?: error.javaClass.simpleName}")
            }
    }

    // Stores the target even when it cannot be applied now, so a later restore uses it.
    private fun applyMediaCodecEncoderTarget(bitRate: Int) {
        encoderTargetBps = bitRate
        // A shaped keyframe or scene cut restores the target itself when it ends.
        if (shapedKeyFramePending || sceneCutShaper.pending) return
        val activeCodec = codec ?: return
        val codecTarget = codecTargetBps()
        runCatching {
            val parameters = Bundle()
            parameters.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, codecTarget)
            activeCodec.setParameters(parameters)
        }.onSuccess {
            // The status explains corrections when the codec target differs from the request.
            val correction = if (codecTarget != bitRate) {
                " (${codecTargetCorrections()} of ${bitRate / 1_000})"
            } else {
                ""
            }
            onStatus("Encoder target: ${codecTarget / 1_000} kbps$correction")
        }.onFailure { error ->
            onStatus("Encoder rejected bitrate update: ${error.message ?: error.javaClass.simpleName}")
        }
    }

    fun updateThermalSpeedFloor(floor: Int) {
        thermalSpeedFloor = floor
    }

    // Framerate adjuster: delivered FPS clamped to 1..configured, applied at most once a second.
    private fun recordDeliveredFrameRate(ptsUs: Long) {
        val delivered = deliveredFrameRate.record(ptsUs) ?: return
        val fps = delivered.coerceIn(1, settings.fps)
        val nowNs = System.nanoTime()
        // At most one framerate change per second.
        if (fps != frameRateLimitFps && nowNs - framerateAppliedNs >= 1_000_000_000L) {
            frameRateLimitFps = fps
            framerateAppliedNs = nowNs
            applyCodecTarget("experimental framerate adjuster at $fps delivered FPS")
        }
    }

    // Native encode load: p95 encode time times FPS over one second, needing 30 samples; 20 ms at
    // 30 FPS gives 0.6.
    fun liveEncodeLoad(effectiveFps: Int): Double? {
        if (!usesNativeEncoder || effectiveFps <= 0) return null
        val encode = nativeEncodeLatency.snapshot()
        return if (encode.samples >= LIVE_LOAD_MIN_SAMPLES) encode.p95Ms * effectiveFps / 1000.0 else null
    }

    // Lowest of configured, limit and followed FPS, at least 1; applied on the worker to the raw
    // feed, GPU capture or camera AE range. An unchanged camera range does nothing.
    fun updateFrameRate(maximumFps: Int) {
        lastMaximumFps = maximumFps
        val requestedFps = minOf(
            settings.fps,
            maximumFps,
            fpsFollow?.effectiveFps ?: Int.MAX_VALUE,
        ).coerceAtLeast(1)
        worker.post {
            if (debugRawInputFile != null) {
                rawInputFps = requestedFps
                onStatus("Raw fixture frame rate: $requestedFps FPS")
                return@post
            }
            val capture = gpuCapture
            if (capture != null) {
                capture.setMaxFps(requestedFps)
                onStatus("Frame rate limit: $requestedFps FPS (GPU scale capture)")
                return@post
            }
            val nextRange = selectFpsRange(requestedFps)
            if (nextRange == targetFpsRange) return@post
            targetFpsRange = nextRange
            applyRepeatingRequest()
            onStatus("Frame rate limit: ${nextRange?.upper ?: settings.fps} FPS")
        }
    }

    // Shaping fraction from the debug switch, only for MediaCodec in automatic mode.
    private fun keyFrameShapingFraction(): Double? =
        DebugTunables.keyFrameShaping?.takeIf {
            !usesNativeEncoder && rateControl == EncoderRateControl.AUTOMATIC
        }

    fun setDroppableFrames(wanted: Boolean) {
        droppableFramesWanted = wanted
    }

    private fun quantizerSummary(): String {
        val quantizer = quantizerWindow.summaryAndReset()?.let { ", $it" }.orEmpty()
        val headroom = quantizerHeadroom?.let { governor ->
            ", experimental q-floor ${DebugTunables.vp9QuantizerFloor} factor ${roundedForLog(governor.factor, 2)}"
        }.orEmpty()
        val cuts = if (sceneCutsDetected > 0 || sceneCutShaper.shapedCuts > 0) {
            ", scene cuts $sceneCutsDetected detected/${sceneCutShaper.shapedCuts} shaped " +
                "(${sceneCutShaper.mode.label})"
        } else {
            ""
        }
        return quantizer + headroom + cuts
    }

    private fun layeringSummary(): String {
        if (!experimentalTemporalLayers) return ""
        if (usesNativeEncoder) {
            return ", experimental temporal layers ${if (nativeTemporalLayers) 2 else 1}, droppable " +
                "${nativeDroppability.droppableFrames}/${nativeDroppability.examinedFrames} verified"
        }
        return bitstreamDroppability?.let { droppability ->
            ", experimental droppable ${droppability.droppableFrames}/${droppability.examinedFrames} verified" +
                if (temporalLayeringRequested) " (layering requested)" else ""
        }.orEmpty()
    }

    // Asks the backoff whether to honour the request; debug builds log each decision.
    private fun honorKeyFrameRequest(force: Boolean, path: String): Boolean {
        val nowNs = System.nanoTime()
        val sinceLastMs = keyFrameRequestBackoff.sinceLastHonoredMs(nowNs)
        val honored = keyFrameRequestBackoff.shouldHonor(nowNs, force)
        if (BuildConfig.DEBUG) {
            Log.i(
                "BluetoothVideo",
                "BENCHMARK key_frame_request: honored=$honored | force=$force | path=$path" +
                    " | sinceLastMs=${sinceLastMs ?: "none"} | intervalMs=${keyFrameRequestBackoff.currentIntervalMs()}",
            )
        }
        return honored
    }

    // Feeds one Annex-B buffer to the packetiser: config buffers update parameter sets and return
    // null; access units are checked and either returned for sending or dropped with a keyframe
    // request or the end of video.
    private fun hcOutput(encoded: ByteArray, info: MediaCodec.BufferInfo): PacketiserResult.Packet? {
        if (hcFailed) return null
        val packetiser = hcPacketiser ?: return null
        val configBuffer = info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0
        hcVectors?.onEncoderBuffer(
            encoded,
            configBuffer,
            info.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME != 0,
            info.presentationTimeUs,
        )
        if (configBuffer) {
            runCatching { packetiser.onCodecConfig(encoded) }.onFailure { error ->
                Log.w(
                    "BluetoothVideo",
                    "BENCHMARK hc_packetiser: encoder=$activeEncoderName | error=config_${error.javaClass.simpleName}",
                )
            }
            return null
        }
        val result = runCatching { packetiser.onAccessUnit(encoded, info.presentationTimeUs) }
            .getOrElse { PacketiserResult.Error("malformed") }
        when (result) {
            is PacketiserResult.Packet -> {
                // Self check: Reject drops this unit and forces a keyframe; Close ends video.
                val verdict = hcSelfCheck?.check(result.payload, if (result.keyFrame) 2 else 0)
                if (verdict is AuVerdict.Reject) {
                    Log.w(
                        "BluetoothVideo",
                        "BENCHMARK au_reject: side=sender | codec=${hcCodec?.label} | rule=${verdict.rule}" +
                            " | type=${verdict.nalType} | bytes=${verdict.bytes} | keyframe=${verdict.keyFrame}" +
                            " | reason=${verdict.reason} | encoder=$activeEncoderName",
                    )
                    requestKeyFrame(true)
                    return null
                }
                if (verdict is AuVerdict.Close) {
                    hcEndVideo("unsupported_bitstream:${verdict.reason}")
                    return null
                }
                // The deadline sees each access unit so it can notice the requested keyframe.
                hcIdrDeadline?.onAccessUnit(result.keyFrame)
                val codedSize = result.codedSize
                if (result.keyFrame && codedSize != null && BuildConfig.DEBUG) {
                    Log.i(
                        "BluetoothVideo",
                        "BENCHMARK hc_keyframe: encoder=$activeEncoderName" +
                            " | coded=${codedSize.first}x${codedSize.second} | bytes=${result.payload.size}" +
                            " | encoderKeyFlag=${info.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME != 0}",
                    )
                }
                // Test vector capture may ask for a keyframe.
                if (hcVectors?.onAccessUnit(
                        result.payload,
                        result.keyFrame,
                        info.presentationTimeUs,
                        result.codedSize,
                    ) == true
                ) {
                    requestKeyFrame(true)
                }
                return result
            }
            is PacketiserResult.Error -> {
                Log.w(
                    "BluetoothVideo",
                    "BENCHMARK hc_packetiser: encoder=$activeEncoderName | error=${result.reason}" +
                        " | bytes=${encoded.size} | pts=${info.presentationTimeUs}",
                )
                // Reordered output ends video; other packetiser errors ask for a keyframe.
                if (result.reason == "reorder") {
                    hcEndVideo("reorder")
                } else {
                    requestKeyFrame(true)
                }
                return null
            }
        }
    }

    // Without the session-level switch the listed level is used; with it the level is chosen from
    // size, FPS and the larger of configured and active bitrate.
    private fun hcRequestedLevel(): Int? {
        val level = videoCodec.level ?: return null
        if (!VideoCodecSwitches.hcSessionLevel) return level
        return HcEncoderEligibility.levelFor(
            videoCodec.protocolId,
            level,
            settings.resolution.width,
            settings.resolution.height,
            settings.fps,
            maxOf(settings.bitRate, activeBitrate),
        )
    }

    // Ends video once: marks the encoder ineligible, finishes vectors and fails the call.
    private fun hcEndVideo(reason: String) {
        if (hcFailed) return
        hcFailed = true
        HcComponentHealth.markIneligible(activeEncoderName, reason)
        hcVectors?.finish("ended_$reason")
        Log.w("BluetoothVideo", "BENCHMARK hc_video_end: encoder=$activeEncoderName | reason=$reason")
        notifyFailure("Video ended: ${hcCodec?.label} encoder $reason")
    }

    // Native requests set a flag for the next encoded frame. MediaCodec requests run on the
    // worker, may lower the target for a shaped keyframe with a 1 s restore, and arm the IDR
    // deadline check.
    fun requestKeyFrame(force: Boolean = false) {
        if (usesNativeEncoder) {
            if (!honorKeyFrameRequest(force, "native")) return
            nativeKeyFrameRequested.set(true)
            onStatus("Requested a native $nativeLabel recovery keyframe")
            return
        }
        worker.post {
            val activeCodec = codec ?: return@post
            if (!honorKeyFrameRequest(force, "mediacodec")) return@post
            val shaping = keyFrameShapingFraction()
            runCatching {
                val parameters = Bundle()
                if (shaping != null) {
                    parameters.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, (codecTargetBps() * shaping).toInt())
                }
                parameters.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0)
                activeCodec.setParameters(parameters)
            }.onSuccess {
                if (shaping != null) {
                    // The shaped keyframe target is restored after one second.
                    shapedKeyFramePending = true
                    worker.removeCallbacks(restoreShapedTarget)
                    worker.postDelayed(restoreShapedTarget, SHAPED_KEY_FRAME_TIMEOUT_MS)
                }
                hcIdrDeadline?.let { deadline ->
                    deadline.onRequest(System.nanoTime() / 1_000_000L)
                    worker.removeCallbacks(hcIdrCheck)
                    worker.postDelayed(hcIdrCheck, 1_000L)
                }
                onStatus("Requested a recovery keyframe")
            }.onFailure { error ->
                onStatus("Encoder rejected keyframe request: ${error.message ?: error.javaClass.simpleName}")
            }
        }
    }

    // Chooses among the camera's ranges and maps the chosen bounds back to the camera's Range
    // object; null when nothing fits, leaving the camera default.
    private fun selectFpsRange(maximumFps: Int): Range<Int>? {
        val chosen = CameraFpsRanges.select(
            ranges = availableFpsRanges.map { FpsRange(it.lower, it.upper) },
            maximumFps = maximumFps,
            legacyLowestLower = CameraSwitches.legacyAeRange && CameraLevelCodes.isLegacy(hardwareLevel),
        ) ?: return null
        return availableFpsRanges.first { it.lower == chosen.lower && it.upper == chosen.upper }
    }

    // Needs a camera, a session and targets; errors fail the call.
    private fun applyRepeatingRequest() {
        val cam = camera ?: return
        val sess = session ?: return
        if (captureTargets.isEmpty()) return
        runCatching {
            val request = buildCaptureRequest(cam, captureTargets)
            sess.setRepeatingRequest(
                request,
                if (BuildConfig.DEBUG || CameraSwitches.releaseCaptureTiming || CameraSwitches.rotateAndCropNone) {
                    captureTimingCallback
                } else {
                    null
                },
                worker,
            )
        }.onFailure { error -> notifyFailure("Camera frame-rate update failed: ${error.message ?: error.javaClass.simpleName}", error) }
    }

    // Capture request from the current template and FPS range; AF and rotate-and-crop keys are set
    // only where supported.
    @Throws(CameraAccessException::class)
    private fun buildCaptureRequest(
        cam: CameraDevice,
        targets: List<Surface>,
    ): CaptureRequest = cam.createCaptureRequest(captureTemplate).apply {
        targets.forEach { addTarget(it) }
        if (continuousAutoFocusAvailable) {
            set(
                CaptureRequest.CONTROL_AF_MODE,
                CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO,
            )
        }
        targetFpsRange?.let { set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, it) }
        if (CameraSwitches.rotateAndCropNone &&
            rotateAndCropNoneSupported &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
        ) {
            set(CaptureRequest.SCALER_ROTATE_AND_CROP, CaptureRequest.SCALER_ROTATE_AND_CROP_NONE)
        }
    }.build()

    // Plane-by-plane copy into a codec input image: the native bridge when the crop matches
    // exactly and the target is writable, else the Kotlin copy with optional tail clamp; a plane
    // that fits neither throws.
    private fun copyYuv420(source: Image, target: Image) {
        val visibleSource = visibleRegion(source)
        source.planes.zip(target.planes).forEachIndexed { index, (plane, targetPlane) ->
            val planeWidth = planeSize(settings.resolution.width, index)
            val planeHeight = planeSize(settings.resolution.height, index)
            val crop = YuvPlaneCopy.centerCropWithin(YuvPlaneCopy.planeRegion(visibleSource, index), planeWidth, planeHeight)
            val sourceBuffer = plane.buffer
            val targetBuffer = targetPlane.buffer
            val sourcePosition = sourceBuffer.position()
            val targetPosition = targetBuffer.position()
            val copied = if (crop.width == planeWidth && crop.height == planeHeight && !targetBuffer.isReadOnly && NativeAomBridge.available) {
                NativeAomBridge.nativeCopyPlane(
                    sourceBuffer,
                    sourcePosition + crop.top * plane.rowStride + crop.left * plane.pixelStride,
                    sourceBuffer.limit(),
                    plane.rowStride,
                    plane.pixelStride,
                    targetBuffer,
                    targetPosition,
                    targetBuffer.limit(),
                    targetPlane.rowStride,
                    targetPlane.pixelStride,
                    planeWidth,
                    planeHeight,
                )
            } else {
                false
            }
            if (!copied && !copyPlaneOrClampTail(
                    sourceBuffer, sourcePosition, plane.rowStride, plane.pixelStride, crop,
                    targetBuffer, targetPosition, targetPlane.rowStride, targetPlane.pixelStride,
                    planeWidth, planeHeight,
                )
            ) {
                error("YUV plane $index layout is outside its buffer (row ${plane.rowStride}/${targetPlane.rowStride})")
            }
        }
    }

    // Thread count from frame size and core count, unless the bench overrides it.
    private fun nativeThreadCount(resolution: VideoResolution): Int {
        // Bench threads override the heuristic.
        val benchThreads = bench?.libaomThreads
        if (benchThreads != null) return benchThreads
        val cores = Runtime.getRuntime().availableProcessors()
        val pixels = resolution.width.toLong() * resolution.height
        // 1280x720 is 921,600 pixels: 8 cores give 4 threads, 4 cores fall through to 2; 640x360
        // (230,400) on 4 cores gives 2.
        val heuristic = when {
            pixels <= 230_400L && cores > 2 -> 2
            pixels <= 345_600L && cores >= 8 -> 4
            pixels <= 345_600L && cores > 3 -> 3
            pixels > 345_600L && cores > 4 -> 4
            pixels >= 57_600L && cores > 2 -> 2
            else -> 1
        }
        // The heuristic is capped according to the 32-bit userspace tier and process bitness.
        return Userspace32Tier.nativeThreadCap(
            heuristic,
            ThermalSwitches.userspace32Tier,
            android.os.Process.is64Bit(),
        )
    }

    // Idempotent shutdown from any thread: stops frame sources, tears down camera and codec on the
    // worker, closes the native encoder on its thread with bounded waits, logs final stats and the
    // burst profile, then quits the worker. Listeners are removed before the readers close.
    override fun close() {
        if (!closed.compareAndSet(false, true)) {
            return
        }
        openJoin?.onEncoderClosed()
        hcVectors?.finish("closed")
        // Raw timeline for the trace: fixture frame count and the start and end PTS.
        if (debugRawInputFile != null && rawStartedUs > 0L) {
            val frameBytes = settings.resolution.width.toLong() * settings.resolution.height * 3 / 2
            debugMediaTrace?.setRawTimeline(
                debugRawInputFile.name,
                debugRawInputFile.length() / frameBytes,
                rawStartedUs,
                rawStartedUs + (System.nanoTime() - rawStartedNs) / 1_000L,
            )
        }
        worker.removeCallbacks(rawFeed)
        imageReader?.setOnImageAvailableListener(null, null)
        referenceImageReader?.setOnImageAvailableListener(null, null)
        gpuCapture?.detach(this, if (retainGpuCaptureOnClose) 2_500L else 0L)
        gpuCapture = null
        closeCameraAndCodecOnWorker()
        rawInput?.close()
        rawInput = null
        rawFrame = null
        pendingImage?.close()
        pendingImage = null
        imageReader?.close()
        referenceImageReader?.close()
        // The native close runs on the native worker and waits up to 5 s.
        if (nativeEncoder != null) {
            val done = CountDownLatch(1)
            nativeWorker?.post {
                runCatching { nativeEncoder?.close() }
                nativeEncoder = null
                done.countDown()
            }
            // Bounded wait for the native encoder to close on its own thread.
            runCatching { done.await(CODEC_CLOSE_TIMEOUT_SECONDS, TimeUnit.SECONDS) }
        }
        // quitSafely lets queued encodes finish before the thread ends; join waits up to 5 s.
        nativeEncoderThread?.quitSafely()
        runCatching { nativeEncoderThread?.join(5_000) }
        nativeInputBuffers?.clear()
        nativeInputBuffers = null
        referenceRecorder?.close()
        // Debug-only final totals of input drops.
        if (BuildConfig.DEBUG &&
            ((debugRawInputFile != null && rawStartedUs > 0L) || (debugRawInputFile == null && usesNativeEncoder && firstVideoFrameSeen))
        ) {
            Log.i(
                TAG,
                "Encoder input FINAL: capture drops $nativeInputDrops" +
                    (if (debugRawInputFile != null) ", raw input drops $rawInputDrops" else ""),
            )
        }
        if (firstVideoFrameSeen) surfaceCaptureLoss?.let { Log.i(TAG, it.finalLine()) }
        if (firstVideoFrameSeen) copyCaptureLoss?.let { Log.i(TAG, it.finalLine()) }
        recordBurstProfile()
        debugMediaTrace?.close()
        debugStageTrace?.close()
        debugMediaTrace = null
        previewSurface = null
        captureTargets = emptyList()
        // The GPU capture owns its own viewfinder, so it is not closed here.
        if (!gpuActive) (viewfinderSurface ?: reusableViewfinderSurface?.second)?.close()
        viewfinderSurface = null
        encoderSurface?.release()
        // Quitting last lets posted teardown work still run.
        workerThread.quitSafely()
    }

    // Saves this session's burst profile per encoder; native sessions also add encode load and,
    // with 30 samples, ms per megapixel.
    private fun recordBurstProfile() {
        // Called with ten seconds' worth of frames (300 at 30 FPS); null skips the profile.
        val session = burstAccumulator.sessionBurstSeconds(settings.fps * 10) ?: return
        val encodeLoadRequired = usesNativeEncoder
        val encodeLoad = if (encodeLoadRequired) {
            nativeEncodeLatency.snapshot().takeIf { it.samples > 0 }?.let { it.p95Ms * settings.fps / 1_000.0 }
        } else {
            null
        }
        runCatching {
            val store = EncoderBurstProfileStore(context)
            val encodeP95 = nativeEncodeLatency.snapshot()
            val encodeP95Ms = if (!encodeLoadRequired || encodeP95.samples < 30) {
                null
            } else {
                encodeP95
            }
            encodeP95Ms?.let { timing ->
                val megapixels = settings.resolution.width.toLong() * settings.resolution.height / 1_000_000.0
                if (megapixels > 0.0 && timing.p95Ms > 0.0) {
                    store.saveMsPerMegapixel(
                        activeEncoderName,
                        EncoderBurstRanking.mergeMsPerMegapixel(
                            store.msPerMegapixel(activeEncoderName),
                            timing.p95Ms / megapixels,
                        ),
                    )
                }
            }
            val record = EncoderBurstRanking.merge(
                store.load(activeEncoderName),
                session,
                encodeLoad,
                System.currentTimeMillis(),
            )
            store.save(activeEncoderName, record)
            Log.i(
                TAG,
                "BENCHMARK encoder_burst_profile v1 " + JSONObject()
                    .put("encoder", activeEncoderName)
                    .put("session_burst_s", session.roundedForLog(3))
                    .put("largest_bytes", burstAccumulator.largestBytes)
                    .put("frames", burstAccumulator.frames)
                    .put("encode_load", encodeLoad?.roundedForLog(2) ?: JSONObject.NULL)
                    .put("record_burst_s", record.burstSeconds.roundedForLog(3))
                    .put("record_fits", record.fits)
                    .put("sessions", record.sessions),
            )
        }.onFailure { Log.w(TAG, "Encoder burst profile not saved", it) }
    }

    /**
     * Detaches the capture session, camera and codec and closes them on the worker thread. A caller on another thread
     * waits up to five seconds for the release to finish.
     */
    private fun closeCameraAndCodecOnWorker() {
        val complete = CountDownLatch(1)
        val releaseCodec = Runnable {
            try {
                // Invalidates callbacks that belong to the session being torn down.
                captureSessionGeneration++
                rebuilder.cancel()
                cancelStallChecks()
                // Fields are cleared before closing so nothing new uses them.
                val oldSession = session
                val oldCamera = camera
                val oldCodec = codec
                session = null
                camera = null
                codec = null
                // Steps in order: stop repeating, close session, close camera, stop and release
                // the codec.
                EncoderShutdown { Log.w(TAG, it) }.run(
                    EncoderShutdown.steps(
                        { oldSession?.stopRepeating() },
                        { oldSession?.close() },
                        { oldCamera?.close() },
                        { oldCodec?.stop() },
                        { oldCodec?.release() },
                    ),
                )
            } finally {
                complete.countDown()
            }
        }
        // On the worker, or when posting fails, the release runs inline; otherwise the caller
        // waits up to 5 s.
        if (Looper.myLooper() == workerThread.looper || !worker.post(releaseCodec)) {
            releaseCodec.run()
        } else {
            runCatching { complete.await(CODEC_CLOSE_TIMEOUT_SECONDS, TimeUnit.SECONDS) }
        }
    }

    // Timing limits and counts used above; the nanosecond values are 1 s, 5 s and 0.5 s.
    private companion object {
        const val BITRATE_ADJUSTER_LOG_INTERVAL_NS = 1_000_000_000L
        const val CADENCE_REPORT_INTERVAL_NS = 5_000_000_000L
        const val CODEC_CLOSE_TIMEOUT_SECONDS = 5L
        const val CONFIGURE_SLOW_MS = 800L
        const val ENCODER_INIT_STAGE_TIMEOUT_MS = 10_000L
        const val ENCODER_RELEASE_TIMEOUT_MS = 5_000L
        const val FIRST_FRAMES_CHECKED = 3
        const val FIRST_FRAMES_CHECKED_DEBUG = 8
        const val HEALTH_SAMPLE_INTERVAL_NS = 500_000_000L
        const val LIVE_LOAD_MIN_SAMPLES = 30
        const val MAX_ALTERNATE_ENCODERS = 2
        const val MAX_TRACE_ENCODE_LATENCY_US = 60_000_000L
        const val NATIVE_INPUT_BUFFERS = 4
        const val SHAPED_KEY_FRAME_TIMEOUT_MS = 1_000L
        const val TAG = "BluetoothVideo"
        const val MAX_PENDING_INPUT_TIMES = 32
    }
}

/**
 * File-level tag for the helpers outside the class.
 */
private const val Tag = "BluetoothVideo"

// Runs one camera characteristic read; a failing read is logged and treated as missing.
private inline fun <T> readCharacteristic(name: String, read: () -> T?): T? =
    try {
        read()
    } catch (thrown: VirtualMachineError) {
        // VM errors such as OutOfMemoryError are rethrown.
        throw thrown
    } catch (thrown: Throwable) {
        runCatching { Log.w(Tag, "Camera characteristic $name unreadable: ${thrown.javaClass.simpleName}") }
        null
    }

/**
 * Named get overload that routes a characteristic read through readCharacteristic.
 */
private inline fun <T> CameraCharacteristics.get(
    name: String,
    key: CameraCharacteristics.Key<T>,
): T? = readCharacteristic(name) { get(key) }
