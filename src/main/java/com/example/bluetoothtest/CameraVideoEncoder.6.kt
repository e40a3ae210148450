package com.example.bluetoothtest

import android.content.Context
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.media.Image
import android.media.ImageReader
import android.media.MediaCodec
import android.os.Handler
import android.util.Log
import android.view.Surface
import androidx.camera.viewfinder.view.ViewfinderView
import java.io.Closeable
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONException

class CameraVideoEncoder(
    private val context: Context,
    private val viewfinder: ViewfinderView,
    private val videoCodec: VideoCodec,
    private val settings: VideoSettings,
    private val scaleMode: VideoScaleMode,
    private val debugRawInputFile: File?,
    private val bench: EncoderBenchOverrides?,
    internal val onJoinStage: ((CallJoinStage, String) -> Unit)?,
    internal val openJoin: CameraOpenJoin?,
) : Closeable {
    private var bitstreamDroppability: BitstreamDroppability? = null
    private var codec: MediaCodec? = null
    private var hcVectors: HcTestVectorCapture? = null
    private var imageReader: ImageReader? = null
    private var openRequestedNs = 0L
    internal var openedCameraId: String? = null
    private var pendingImage: Image? = null
    private var preparedCameraCharacteristics: CameraCharacteristics? = null
    private var preparedCameraId: String? = null
    private var previewSurface: Surface? = null
    private var referenceImageReader: ImageReader? = null
    private var viewfinderSurface: CameraViewfinderSurface? = null
    private var cameraInputWidth = 0
    private var cameraInputHeight = 0
    internal val cameraManager: CameraManager
    internal val worker: Handler
    internal val closed: AtomicBoolean
    private val usesNativeEncoder: Boolean
    private val experimentalTemporalLayers: Boolean
    private val hcCodec: AnnexBCodec?
    private val gpuActive: Boolean
    private val copyCaptureLoss: CopyPathCaptureLoss?
    private val referenceRecorder: ReferenceRecorder?

    @Volatile
    private var activeEncoderName: String
    private val deviceTraits: DeviceTraits
    private val activeBitrateMode: Int?
    internal val cameraCallback: CameraDevice.StateCallback

    @Throws(FileNotFoundException::class)
    private fun startCapture() {
        val selectedCameraId = preparedCameraId
        val cameraCharacteristics = preparedCameraCharacteristics
        // The GPU path wins over raw file input, and both return before any camera is opened here.
        if (gpuActive) {
            startGpuCapture()
            return
        }
        if (debugRawInputFile != null) {
            startRawInput(debugRawInputFile)
            return
        }
        // The copy and native paths read frames at the camera input size, not at
        // settings.resolution.
        if (!videoCodec.usesSurfaceInput) {
            // Two images lets acquireLatestImage skip stale frames while pendingImage holds one,
            // leaving one slot free for the camera.
            imageReader = ImageReader.newInstance(cameraInputWidth, cameraInputHeight, ImageFormat.YUV_420_888, 2).apply {
                setOnImageAvailableListener({ availableReader ->
                    // After close, still drain the reader so the camera is not blocked.
                    if (closed.get()) {
                        availableReader.acquireLatestImage()?.close()
                        return@setOnImageAvailableListener
                    }
                    if (usesNativeEncoder) {
                        // use closes the image as soon as this block ends, so queueNativeFrame
                        // must finish with the frame before it returns.
                        availableReader.acquireLatestImage()?.use { image ->
                            injectBlankIfRequested(image)
                            if (!dropLeadingBlank(image)) {
                                queueNativeFrame(image)
                            }
                        }
                    } else {
                        val image = availableReader.acquireLatestImage() ?: return@setOnImageAvailableListener
                        injectBlankIfRequested(image)
                        if (dropLeadingBlank(image)) {
                            // The timestamp is read before close, because an Image cannot be read
                            // once closed.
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
            // This reader uses the encoder resolution and three images; each frame is recorded and
            // then closed.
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
        // A local copy gives the callbacks a stable non-null value.
        val join = openJoin
        // The preview surface already exists, so the camera opens at once.
        if (previewSurface != null) {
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
                        // The task may run after close, so a late surface is ignored rather than
                        // stored or configured.
                        if (!closed.get()) {
                            previewSurface = surface
                            onJoinStage?.invoke(
                                CallJoinStage.PREVIEW_SURFACE_READY,
                                "sinceOpenRequestedMs=${sinceOpenRequestedMs()} | order=parallel",
                            )
                            // configureCaptureSession runs here only when the join answers
                            // CONFIGURE for this event.
                            if (join.onSurfaceReady() == CameraOpenJoin.Action.CONFIGURE) {
                                configureCaptureSession()
                            }
                        }
                    }
                    // The callback must return Unit, while worker.post returns a Boolean as the
                    // last expression.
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
            // The open request is logged after the surface request so both run together.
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
                            // openCamera can throw, and this runs inside a posted task, so the
                            // failure is caught and reported through notifyFailure instead of
                            // escaping on the worker thread.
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

    private fun markCameraOpenRequested(detail: String) {
        // Only the first request sets the start time, so later calls still measure from the
        // earliest open request.
        if (openRequestedNs == 0L) {
            openRequestedNs = System.nanoTime()
        }
        onJoinStage?.invoke(CallJoinStage.CAMERA_OPEN_REQUESTED, "$detail | camera=$openedCameraId")
    }

    /**
     * -1 means no open was requested yet; otherwise whole milliseconds truncated, e.g. 2,500,000
     * ns gives 2.
     */
    internal fun sinceOpenRequestedMs(): Long =
        if (openRequestedNs == 0L) -1L else (System.nanoTime() - openRequestedNs) / 1_000_000L

    /**
     * The first matching case wins, so a raw input file is labelled raw even when gpuActive is
     * set.
     */
    private fun inputPathLabel(): String = when {
        debugRawInputFile != null -> "raw"
        gpuActive -> "gpu"
        usesNativeEncoder -> "native"
        videoCodec.usesSurfaceInput -> "surface"
        else -> "copy"
    }

    /** Up to two other MediaCodec encoders that could stand in for the current one. */
    private fun alternateEncoderNames(): List<String> {
        // Only the MediaCodec backend has alternates; any other backend gets an empty list.
        if (videoCodec.backend != VideoEncoderBackend.MEDIA_CODEC) {
            return emptyList()
        }
        // Any failure while listing encoders gives an empty list rather than an exception.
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
                .take(2)
        }.getOrDefault(emptyList())
    }

    @Throws(IOException::class, JSONException::class)
    private fun startMediaCodecEncoder() {
        // Droppability is tracked only without an HC codec, for temporal layers or for AV1 with
        // bounded media age.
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
            // With an HC codec temporal layers are not applied, and this line logs that the
            // request was dropped.
            if (experimentalTemporalLayers && DebugTunables.hardwareTemporalLayers) {
                Log.i(
                    "BluetoothVideo",
                    "BENCHMARK temporal_layering: encoder=$activeEncoderName | mime=${videoCodec.mimeType}" +
                        " | requested=android.generic.2 | effective=none | reason=hc_codec_excluded",
                )
            }
            // The BENCHMARK tag is added only in debug builds.
            val prefix = if (BuildConfig.DEBUG) "BENCHMARK " else ""
            val levelIdc = hcRequestedLevel()?.let {
                HcEncoderEligibility.levelIdc(videoCodec.protocolId, it)
            } ?: "none"
            // Declared modes are joined with "+", or shown as "none" when the list is empty.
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
        // The policy chooses between an init fallback and a single start attempt; running with
        // bench overrides changes what it is asked.
        if (CameraPolicy.encoderInitFallbackEnabled(deviceTraits, benchmark = bench != null)) {
            startWithInitFallback()
        } else {
            startSingleAttempt()
        }
    }

    private companion object
}
