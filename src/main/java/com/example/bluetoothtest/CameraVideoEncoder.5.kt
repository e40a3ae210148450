package com.example.bluetoothtest

import android.content.Context
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Build
import android.util.Log
import android.util.Range
import android.view.Surface
import java.io.Closeable
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.ArrayBlockingQueue

class CameraVideoEncoder(
    private val context: Context,
    private val cameraLens: CameraLens,
    private val videoCodec: VideoCodec,
    private val settings: VideoSettings,
    private val debugTraceSessionName: String,
    private val reusableViewfinderSurface: Pair<Surface, CameraViewfinderSurface>? = null,
    private val debugRawInputFile: File? = null,
    private val bench: EncoderBenchOverrides? = null,
    private val onJoinStage: ((CallJoinStage, String) -> Unit)? = null,
) : Closeable {
    /**
     * This may be replaced with a camera YUV size in prepareEncoder.
     */
    private var cameraInputWidth = settings.resolution.width
    private var cameraInputHeight = settings.resolution.height
    private val cameraManager = context.getSystemService(CameraManager::class.java)
    private var viewfinderSurface: CameraViewfinderSurface? = null
    private var previewSurface: Surface? = null
    @Volatile
    private var encoderPrepared = false

    @Volatile
    private var activeEncoderName: String = videoCodec.configuredEncoderName(settings)

    @Volatile
    private var activeBitrate: Int = settings.bitrateBps
    private var openedCameraId: String? = null
    private var preparedCameraId: String? = null
    private var preparedCameraCharacteristics: CameraCharacteristics? = null
    private var encodingStatisticsEnabled = false
    private var hardwareLevel: Int? = null
    private var availableFpsRanges: List<Range<Int>> = emptyList()
    private var targetFpsRange: Range<Int>? = null
    private var continuousAutoFocusAvailable = false
    private var rotateAndCropNoneSupported = false
    private var debugMediaTrace: DebugMediaTrace? = null
    private var cameraTimestampSource: Int? = null

    private val usesNativeEncoder: Boolean = videoCodec.supportsNativeEncoder(settings)
    /**
     * Protocol id 3 selects libvpx, and every other native codec uses libaom. The speed key embeds
     * codec and preset, so remembered speeds are kept per pair.
     */
    private val usesNativeVpx: Boolean = usesNativeEncoder && videoCodec.protocolId == 3
    private val nativeSpeedKey: String = if (usesNativeVpx) {
        "vpx-${videoCodec.protocolId}-${settings.preset.id}"
    } else {
        "aom-${videoCodec.protocolId}-${settings.preset.id}"
    }
    private var nativeEncoder: NativeVideoEncoder? = null
    private var nativeInputBuffers: ArrayBlockingQueue<ByteBuffer>? = null
    private var nativeSpeedStore: NativeEncoderSpeedStore? = null
    private var nativeSpeedLearner: NativeEncoderSpeedLearner? = null
    private var nativeSpeedGovernor: NativeEncoderSpeedGovernor? = null
    private var nativeFastTools = false
    private val experimentalTemporalLayers = false
    private var nativeTemporalLayers = false
    private var nativeLayerFrameIndex = 0L
    private var gpuStartedNs = 0L

    private fun prepareEncoder() {
        // Rejected before any camera or encoder work starts.
        if (debugRawInputFile != null && !BuildConfig.DEBUG) error("Raw fixture input is debug-only")
        // The start time feeds initMs. For example, 250,000,000 ns elapsed is reported as 250.
        gpuStartedNs = System.nanoTime()
        // When the guard keeps the camera off, cameraId is null. Every characteristic-derived
        // field then stays null, empty or false.
        val cameraId = if (RawInputGuard.cameraMayStart(debugRawInputFile != null)) {
            cameraIdFor(cameraManager, cameraLens)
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
        // The camera size is only adjusted for buffer input. Surface input keeps the settings
        // resolution.
        if (!videoCodec.usesSurfaceInput && cameraCharacteristics != null) {
            val outputSpace = readCharacteristic("SCALER_STREAM_CONFIGURATION_MAP") {
                cameraCharacteristics
                    .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                    ?.getOutputSizes(ImageFormat.YUV_420_888)
            }.orEmpty()
            // An exact size match wins. Otherwise the smallest size covering the request in both
            // dimensions is used. For 1280x720 with 1920x1080 and 1600x1200 offered, 1600x1200
            // (1,920,000 pixels) beats 1920x1080 (2,073,600). The area is computed as Long so the
            // product cannot overflow Int.
            val selected = outputSpace.firstOrNull {
                it.width == settings.resolution.width && it.height == settings.resolution.height
            } ?: outputSpace
                .filter { it.width >= settings.resolution.width && it.height >= settings.resolution.height }
                .minByOrNull { it.width * it.height.toLong() }
            // With no covering size, or no YUV sizes at all, the input stays at the requested
            // resolution.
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
        this.availableFpsRanges = availableFpsRanges.toList()
        targetFpsRange = selectFpsRange(settings.fps)
        continuousAutoFocusAvailable = cameraCharacteristics
            ?.get(
                "CONTROL_AF_AVAILABLE_MODES",
                CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES,
            )
            ?.contains(CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_VIDEO) == true
        if (cameraCharacteristics != null) {
            // The rotate-and-crop key only exists from API 30. The version check short-circuits
            // before the read.
            rotateAndCropNoneSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                cameraCharacteristics
                    .get(
                        "SCALER_AVAILABLE_ROTATE_AND_CROP_MODES",
                        CameraCharacteristics.SCALER_AVAILABLE_ROTATE_AND_CROP_MODES,
                    )
                    ?.contains(CameraCharacteristics.SCALER_ROTATE_AND_CROP_NONE) == true
            logCameraGeometry(cameraId, cameraCharacteristics)
        }
        reusableViewfinderSurface?.let { (surface, view) ->
            previewSurface = surface
            viewfinderSurface = view
        }
        if (usesNativeEncoder) {
            // The native path requires a cpu-used value from the codec table. Null throws
            // IllegalStateException here.
            val baseSpeed = checkNotNull(videoCodec.nativeCpuUsed(settings))
            val runtimeDefaultFastTools = usesNativeVpx || nativeUsesFastToolProfile(settings)
            val speedStore = NativeEncoderSpeedPreferences(context).also {
                nativeSpeedStore = it
            }
            // A failed load is treated as having no saved record.
            val savedSpeed = runCatching { speedStore.load(nativeSpeedKey) }.getOrNull()
            val speedLearner = NativeEncoderSpeedLearner(
                defaultCpuUsed = baseSpeed,
                defaultFastTools = runtimeDefaultFastTools,
                savedRecord = savedSpeed,
                maximumCpuUsed = nativeMaxCpuUsed,
            ).also {
                nativeSpeedLearner = it
                nativeFastTools = it.fastTools
            }
            // A bench cpu-used override takes precedence over the learner's starting value.
            val initialSpeed = bench?.libaomCpuUsed ?: speedLearner.startCpuUsed
            // Buffers are sized from the requested resolution, not from the camera input size
            // chosen above.
            val inputBytes = YuvPlaneCopy.i420Bytes(settings.resolution.width, settings.resolution.height)
            // A fixed pool of four direct buffers. The log lines report inputBuffers=4 and must
            // match this count.
            nativeInputBuffers = ArrayBlockingQueue<ByteBuffer>(4).also { buffers ->
                repeat(4) { buffers.add(ByteBuffer.allocateDirect(inputBytes)) }
            }
            val nativeThreads = nativeThreadCount(settings.resolution)
            nativeSpeedGovernor = NativeEncoderSpeedGovernor(
                baseCpuUsed = initialSpeed,
                fps = settings.fps,
                minimumCpuUsed = nativeMinCpuUsed,
                maximumCpuUsed = nativeMaxCpuUsed,
            )
            nativeEncoder = createNativeEncoder(initialSpeed, activeBitrate)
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
            sessionName = debugTraceSessionName,
            role = "sender",
            codec = videoCodec.protocolId,
            width = settings.resolution.width,
            height = settings.resolution.height,
            fps = settings.fps,
            encoder = activeEncoderName,
        )
        Log.i(Tag, "Encoder statistics ${if (encodingStatisticsEnabled) "enabled" else "unavailable"} for $activeEncoderName")
        onJoinStage?.invoke(
            CallJoinStage.ENCODER_STARTED,
            "encoder=$activeEncoderName | path=${inputPathLabel()} | initMs=${(System.nanoTime() - gpuStartedNs) / 1_000_000}",
        )
        // These are assigned last. A throw anywhere above leaves encoderPrepared false and the
        // prepared camera fields unset.
        preparedCameraId = cameraId
        preparedCameraCharacteristics = cameraCharacteristics
        // A volatile write after the plain writes, so a thread that reads true also sees the
        // fields set above.
        encoderPrepared = true
    }

    private companion object
}

private const val Tag = "BluetoothVideo"

// Runs one camera characteristic read; a failing read is logged and treated as missing.
private inline fun <T> readCharacteristic(name: String, read: () -> T?): T? =
    try {
        read()
    } catch (thrown: VirtualMachineError) {
        throw thrown
    } catch (thrown: Throwable) {
        // The log call is wrapped too, so a logging failure cannot turn a missing characteristic
        // into an exception.
        runCatching { Log.w(Tag, "Camera characteristic $name unreadable: ${thrown.javaClass.simpleName}") }
        null
    }

/**
 * Two-argument overload that routes a key read through readCharacteristic, so a throwing read
 * yields null. Inside, get(key) resolves to the member one-argument get.
 */
private inline fun <T> CameraCharacteristics.get(
    name: String,
    key: CameraCharacteristics.Key<T>,
): T? = readCharacteristic(name) { get(key) }
