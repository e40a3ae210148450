package com.example.bluetoothtest

import android.content.Context
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.media.Image
import android.media.ImageReader
import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Handler
import android.os.HandlerThread
import android.util.Range
import android.view.Surface

import androidx.camera.viewfinder.view.ViewfinderView

import java.io.Closeable
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.util.ArrayDeque
import java.util.LinkedHashMap
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Captures the phone camera, renders it onto a local preview Surface and the
 * encoder input, and forwards encoded video packets to the callback.
 */
class CameraVideoEncoder(
    private val context: Context,
    private val viewfinder: ViewfinderView,
    private val cameraLens: CameraLens,
    private val videoCodec: VideoCodec,
    private val settings: VideoSettings,
    private val debugTraceSessionName: String = "CAMERA",
    /** Called with (kind, presentationTimeUs, data) for each encoded packet. */
    private val onPacket: (kind: Int, presentationTimeUs: Long, data: ByteArray) -> Unit,
    val onStatus: (String) -> Unit,
    private val reusableViewfinderSurface: Pair<Surface, CameraViewfinderSurface>? = null,
    private val rateControl: EncoderRateControl,
    private val scaleMode: VideoScaleMode,
    private val onFirstVideoFrame: () -> Unit,
    private val onFailure: (Throwable) -> Unit,
    private val debugRawInputFile: File? = null,
    private val rawGeometry: Pair<Int, Int>? = null,
    /** Fired from the worker thread when the native encoder is overloaded at its fastest setting. */
    private val onNativeOverloadAtFastest: (detail: String) -> Unit = {},
    private val gpuScale: GpuScaleRequest? = null,
    private val bench: EncoderBenchOverrides = EncoderBenchOverrides.NONE,
    private val onSoftwareShortfall: (SoftwareShortfallMark, SoftwareShortfallVerdict) -> Unit = { _, _ -> },
    val onJoinStage: (stage: CallJoinStage, detail: String?) -> Unit = { _, _ -> },
    private val openJoin: CameraOpenJoin = CameraOpenJoin.SERIAL,
) : Closeable {
    private var bitrateAdjusterLogBytes = 0L
    private var bitrateAdjusterLogStartedNs = 0L
    private var bitstreamDroppability: BitstreamDroppability? = null
    private var blankFramesInjected = 0
    private var cadenceReportBytes = 0L
    private var cadenceReportFrames = 0
    private var cadenceReportStartedNs = 0L
    private var camera: CameraDevice? = null
    // Volatile because the flag is read on threads other than the one that sets it.
    @Volatile
    private var cameraFirstFrameTold = false
    private var cameraPipelineDepth: Byte? = null
    private var cameraTimestampSource: Int? = null

    /** Bumped on every capture-session open, including rebuilds. */
    var captureSessionGeneration = 0

    private var closingSession: CameraCaptureSession? = null
    private var codec: MediaCodec? = null
    private var codecPresentationTimeOffsetUs: Long? = null
    private var continuousAutoFocusAvailable = false
    private var debugMediaTrace: DebugMediaTrace? = null
    @Volatile
    private var encoderPrepared = false
    private var encoderSurface: Surface? = null
    private var encodingStatisticsEnabled = false
    private var exposureTimeNs: Long? = null
    private var firstFramesChecked = 0
    private var firstVideoFrameSeen = false
    @Volatile
    private var fpsFollow: CallFpsFollow? = null
    @Volatile
    private var frameBudgetLinkKbps = 0
    private var framerateAppliedNs = 0L
    private var gpuCapture: GpuScaleCapture? = null
    private var gpuStartedNs = 0L
    private var hardwareLevel: Int? = null
    private var hcFailed = false
    private var hcVectors: HcTestVectorCapture? = null
    private var imageReader: ImageReader? = null
    private var lastHealthSampleNs = 0L
    // Only this class writes it. Volatile lets any thread read the latest format without locking.
    @Volatile
    var lastOutputFormat: MediaFormat? = null
        private set
    private var lastVp9QIdx: Int? = null
    private var layeringFormatLogged = false
    private var leadingBlankLogged = false
    private var nativeEncoder: NativeVideoEncoder? = null
    private var nativeExplicitReferences = false
    // Bounded queue: when full, offer returns false and put blocks, rather than growing.
    private var nativeInputBuffers: ArrayBlockingQueue<ByteBuffer>? = null
    private var nativeInputDrops = 0
    private var nativeInterBitratePct = 0
    private var nativeLayerFrameIndex = 0L
    private var nativeOverloadReported = false
    private var nativeSpeedGovernor: NativeEncoderSpeedGovernor? = null
    // Reading either learner or store before it is assigned throws
    // UninitializedPropertyAccessException, so every use must come after setup.
    private lateinit var nativeSpeedLearner: NativeEncoderSpeedLearner
    private lateinit var nativeSpeedStore: NativeEncoderSpeedStore
    private var nativeTemporalLayers = false
    private var nativeUnverifiedDroppable = 0L

    /** When openCamera was requested. */
    private var openRequestedNs = 0L

    // Readable from outside, but only this class assigns it.
    var openedCameraId: String? = null
        private set

    private var pendingImage: Image? = null
    private var preparedCameraCharacteristics: CameraCharacteristics? = null
    private var preparedCameraId: String? = null
    private var previewSurface: Surface? = null
    private var privacyNoticeShown = false
    private var qpScaleLogged = false
    private var rawFrame: ByteArray? = null
    // Reading this before it is opened throws UninitializedPropertyAccessException. The
    // constructor's debugRawInputFile is nullable, so this may never be assigned.
    private lateinit var rawInput: RandomAccessFile
    private var rawInputDrops = 0L
    private var rawNextFrameNs = 0L
    private var rawStartedNs = 0L
    @Volatile
    private var rawStartedUs = 0L
    private var referenceImageReader: ImageReader? = null
    @Volatile
    private var retainGpuCaptureOnClose = false
    private var rotateAndCropLogged = false
    private var rotateAndCropNoneSupported = false
    private var sceneCutDetector: SceneCutDetector? = null
    private var sceneCutsDetected = 0

    /** Sensor frame duration at open time; null when none was reported. */
    private var sensorFrameDurationNs: Long? = null

    var session: CameraCaptureSession? = null

    /** Duration of the createCaptureSession call. */
    private var sessionCreateNs = 0L

    // Volatile so a pending request set on one thread is seen by the thread that acts on it.
    @Volatile
    private var shapedKeyFramePending = false
    private var softwareShortfallDropsAtWindowStart = 0L
    private var tailClampLogged = false

    /** The frame-rate range that actually reached a session; null until one opens. */
    private var targetFpsRange: Range<Int>? = null

    private var temporalLayeringRequested = false
    @Volatile
    private var thermalSpeedFloor = 0
    private var viewfinderSurface: CameraViewfinderSurface? = null

    private var sessionQueryMs = 0L

    /** The camera input geometry. */
    private var cameraInputWidth = 0
    private var cameraInputHeight = 0

    // A non-null cast, so construction throws if the camera service lookup returns null.
    private val cameraManager =
        context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    // The thread is started before the Handler is built because HandlerThread.getLooper returns
    // null for a thread that has not been started. Until the thread is quit, the worker looper
    // stays alive.
    private val workerThread = HandlerThread("CameraVideoEncoder").also { it.start() }
    val worker = Handler(workerThread.looper)
    // Public and atomic, so any thread can test or flip it without a lock.
    val closed = AtomicBoolean(false)
    private val usesNativeEncoder: Boolean
    private val usesNativeVpx: Boolean
    private val nativeLabel: String
    private val nativeEncoderThread: HandlerThread?
    private val nativeWorker: Handler?
    private val nativeCopyLatency: RollingLatencyStats
    private val nativeEncodeLatency: RollingLatencyStats
    private val softwareShortfall: SoftwareShortfallWindows
    private val nativeSpeedKey: String
    private var nativeFastTools = false
    private val experimentalTemporalLayers: Boolean
    private val hcCodec: AnnexBCodec?
    private var hcPacketiser: AnnexBPacketiser?
    private val hcSelfCheck: AccessUnitGate
    private val hcIdrDeadline: IdrRequestDeadline
    @Volatile
    private var droppableFramesWanted: Boolean
    private var nativeLastInterQuantizer = 0
    // Created on first access, and then kept for the life of this encoder. Kotlin's default lazy
    // is synchronized, so every thread sees the same random choice.
    private val nativeDroppability by lazy { BitstreamDroppability.random() }
    // Starts set, so a key-frame request is already pending before anyone asks for one.
    private val nativeKeyFrameRequested = AtomicBoolean(true)
    private var lastNativeKeyFramePtsUs = -1L
    private val gpuActive: Boolean
    private val surfaceCaptureLoss: SurfaceCaptureLoss
    // gpuScale may be null, so this loss tracker is built even without a GPU scale request.
    private val copyCaptureLoss = CopyPathCaptureLoss(gpuScale)
    private var gpuResetMs = 0.0
    private val referenceRecorder: ReferenceRecorder
    // ArrayDeque is unsynchronized and rejects nulls, so callers must share it from one thread or
    // lock around it.
    private val pendingInputBuffers = ArrayDeque<Int>()
    private var availableFpsRanges: List<Range<Int>> = emptyList()
    private var captureTargets: List<Surface> = emptyList()
    // Volatile so other threads can read the name the worker last wrote.
    @Volatile
    var activeEncoderName: String? = null   // worker owned
    private val deviceTraits: DeviceTraits
    private var captureTemplate: Int
    private val rebuildMode: CameraRebuildMode
    private var activePlan: CameraStreamPlan?
    private val openRetry = CameraOpenRetryState()
    private val rebuildHost: CameraRebuildHost
    private val rebuilder: CameraSessionRebuilder
    private val framesEncoded = AtomicLong()
    private val stallLadder: FrameStallLadder
    private val stallChecks: List<Runnable>
    private var stallReportedGeneration: Int
    private val captureIntervals: CaptureIntervalMonitor
    private val bitrateProbe = DynamicBitrateProbe()
    private val blackFrameDetector: BlackFrameDetector
    private val leadingBlankFrames = LeadingBlankFrames()
    private val firstFramesToCheck: Int
    private val privacyNoticeOn: Boolean
    @Volatile
    private var activeBitrate = 0
    private var encoderTargetBps = 0
    private val restoreShapedTarget: Runnable
    private val rateTrim: EncoderRateTrim
    // Fixed at construction; changing videoCodec later is impossible because it is a val.
    private val isVp9 = videoCodec == VideoCodec.VP9
    private val quantizerWindow: QuantizerWindow
    private val sceneCutShaper: SceneCutShaper
    private val sceneCutDetection: Boolean
    private val quantizerHeadroom: QuantizerHeadroomGovernor
    private val framerateAdjusterArm: Boolean
    @Volatile
    private var frameRateLimitFps = 0
    private val deliveredFrameRate = DeliveredFrameRate()
    private val honourCropRect: Boolean
    private val bitrateAdjuster: EncoderBitrateAdjuster
    private val burstAccumulator: EncoderBurstAccumulator
    private val activeBitrateMode: Int?
    private val activeComplexity: Int?
    private val keyFrameRequestBackoff: KeyFrameRequestBackoff
    private val encodedFrameInterval: RollingLatencyStats
    private val captureToEncodedOutput: RollingLatencyStats
    private val inputToEncodedOutput: RollingLatencyStats
    private val captureToCodecInput: RollingLatencyStats
    private val yuvCopyLatency: RollingLatencyStats
    // Iterates in insertion order, so the earliest inserted entry comes first.
    private val queuedInputTimesNs = LinkedHashMap<Long, Long>()
    private var lastEncodedPresentationTimeUs: Long
    private val debugStageTrace: DebugStageTrace
    private var rawInputFps = 0
    private val keyFrameIntervalSeconds: Int
    private val rawFeed: Runnable
    private val cameraCallback: CameraDevice.StateCallback
    private val gpuListener: GpuListener
    private val codecCallback: MediaCodec.Callback
    @Volatile
    private var lastMaximumFps: Int
    private val hcIdrCheck: Runnable
    private val captureTimingCallback: CameraCaptureSession.CaptureCallback

    // Intervals are in nanoseconds, timeouts in milliseconds or seconds, and the latency cap in
    // microseconds, as each suffix says.
    private companion object {
        /**
         * One second between bitrate-adjuster log lines.
         */
        const val BITRATE_ADJUSTER_LOG_INTERVAL_NS = 1_000_000_000L
        /**
         * Five seconds per cadence report window.
         */
        const val CADENCE_REPORT_INTERVAL_NS = 5_000_000_000L
        const val CODEC_CLOSE_TIMEOUT_SECONDS = 5L
        const val CONFIGURE_SLOW_MS = 800L
        /**
         * Ten seconds per encoder-init stage.
         */
        const val ENCODER_INIT_STAGE_TIMEOUT_MS = 10_000L
        const val ENCODER_RELEASE_TIMEOUT_MS = 5_000L
        /**
         * Three frames normally, or eight with the debug count.
         */
        const val FIRST_FRAMES_CHECKED = 3
        const val FIRST_FRAMES_CHECKED_DEBUG = 8
        /**
         * 500 ms, which allows two health samples per second.
         */
        const val HEALTH_SAMPLE_INTERVAL_NS = 500_000_000L
        const val LIVE_LOAD_MIN_SAMPLES = 30
        const val MAX_ALTERNATE_ENCODERS = 2
        /**
         * Sixty seconds, expressed in microseconds.
         */
        const val MAX_TRACE_ENCODE_LATENCY_US = 60_000_000L
        const val NATIVE_INPUT_BUFFERS = 4
        const val SHAPED_KEY_FRAME_TIMEOUT_MS = 1_000L
    }
}
