package com.example.bluetoothtest

import android.content.Context
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.params.OutputConfiguration
import android.hardware.camera2.params.SessionConfiguration
import android.media.Image
import android.media.ImageReader
import android.media.MediaCodec
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.util.Range
import android.view.Surface
import androidx.camera.viewfinder.view.ViewfinderView
import java.io.Closeable
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

internal class CameraVideoEncoder(
    private val context: Context,
    private val viewfinder: ViewfinderView,
    private val cameraLens: CameraLens,
    private val settings: VideoSettings,
    private val onStatus: (String) -> Unit,
    private val scaleMode: VideoScaleMode,

    /** With a raw input, the fixture's own geometry (null defers to the encoder's). */
    private val rawGeometry: Pair<Int, Int>? = null,

    /** Receives call-join stage timings. */
    private val onJoinStage: ((CallJoinStage, String) -> Unit)? = null,
) : Closeable {
    private val cameraManager = context.getSystemService(CameraManager::class.java)
    /**
     * All camera callbacks, session executors and raw frame feeding run on this single thread.
     */
    private val worker = Handler(HandlerThread("CameraPipeline").apply { start() }.looper)
    private val closed = AtomicBoolean(false)

    private var camera: CameraDevice? = null
    private var session: CameraCaptureSession? = null
    private var captureSessionGeneration = 0
    private var sessionCreateNs = 0L
    private var sessionQueryMs = 0L

    /** The session most recently asked to close; its onClosed tells [rebuilder] the rebuild may proceed. */
    private var closingSession: CameraCaptureSession? = null
    private var imageReader: ImageReader? = null
    private var encoderSurface: Surface? = null
    private var viewfinderSurface: CameraViewfinderSurface? = null
    private var referenceImageReader: ImageReader? = null
    private var previewSurface: Surface? = null

    /** Non-null when capture goes through the GPU scaler, which then owns the viewfinder. */
    private var gpuCapture: GpuScaleCapture? = null

    /** Raw I420 fixture whose frames are fed in place of camera frames. */
    private var rawInput: RandomAccessFile? = null
    private var rawFrame: ByteArray? = null

    private val rawFeed = object : Runnable {
        override fun run() {
            // The feed stops once the encoder is closed or no raw input is open.
            if (closed.get() || rawInput == null) return
            feedRawFrame()
        }
    }

    private var captureTargets: List<Surface> = emptyList()
    private var activePlan: CameraStreamPlan? = null

    private val rebuildMode = CameraRebuildMode(settings.sessionConfiguration)

    /** Rebuilds the capture session; completion is signalled from [closingSession]'s onClosed. */
    private val rebuilder: CameraSessionRebuilder = CameraSessionRebuilder(
        worker,
        configure = ::configureCaptureSession,
    )

    /** Target camera frame-rate range; null means the camera default. */
    private var targetFpsRange: Range<Int>? = null

    /** Applies the configured Exynos QP range through whichever vendor keys the codec lists. */
    private fun applyVendorQpRange(encoder: MediaCodec, name: String) {
        val range = CameraSwitches.exynosQpRange ?: return
        if (!ExynosQpRange.scopedComponent(name)) return
        // The set removes keys listed by more than one source and keeps their first-seen order.
        val listed = LinkedHashSet<String>()
        // supportedVendorParameters exists only from Android 12 (API 31).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            runCatching { listed.addAll(encoder.supportedVendorParameters) }
        }
        // Each key source is queried separately, so one throwing does not hide the others.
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
        // A setParameters failure is recorded in the log line and is not rethrown.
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
        val declared = rawGeometry ?: (encodeWidth to encodeHeight)
        val check = RawFixtureGeometry.check(file.length(), declared.first, declared.second,
            encodeWidth, encodeHeight)
        Log.i("BluetoothVideo", RawFixtureGeometry.line(file.name, file.length(), rawGeometry,
            encodeWidth, encodeHeight, check))
        // The refusal is logged before require throws, so it reaches the log even though startup
        // then fails.
        if (!check.ok) {
            Log.w("BluetoothVideo", BenchmarkSetupRefusal.rawFixtureGeometryLine(declared.first, declared.second,
                encodeWidth, encodeHeight, check.reason))
        }
        require(check.ok) { "Raw fixture refused: ${check.reason}" }
        val frameBytes = checkNotNull(RawFixtureGeometry.frameBytes(encodeWidth, encodeHeight))
        // The byte array is indexed by Int, so the frame size must be positive and fit in one.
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
            // The duplicate lets the copy move its own position and leaves the image buffer's
            // position alone.
            val destination = plane.buffer.duplicate()
            val start = destination.position()
            for (row in 0 until rows) {
                val rowStart = start + row * plane.rowStride
                if (plane.pixelStride == 1) {
                    destination.position(rowStart)
                    destination.put(frame, offset + row * samplesPerRow, samplesPerRow)
                } else {
                    // Interleaved chroma uses absolute puts, one per sample, spaced by
                    // pixelStride. These never move the buffer position.
                    for (sample in 0 until samplesPerRow) {
                        destination.put(
                            rowStart + sample * plane.pixelStride,
                            frame[offset + row * samplesPerRow + sample],
                        )
                    }
                }
            }
            // The offset advances by the plane's packed size and ignores rowStride padding, which
            // only exists in the destination.
            offset += samplesPerRow * rows
        }
    }

    /**
     * Recreates the camera viewfinder surface; once the new surface is ready the capture
     * session is rebuilt to include it.
     */
    fun refreshViewfinderSurface() {
        if (closed.get()) return
        val gpuCapture = gpuCapture
        // The GPU scaler owns the viewfinder, so the refresh is delegated to it entirely.
        if (gpuCapture != null) { gpuCapture.refreshViewfinderSurface(); return }
        // With no open camera and no rebuild under way, there is no session to attach the new
        // surface to.
        if (camera == null && !rebuilder.busy) return
        val cameraId = cameraIdFor(cameraManager, cameraLens) ?: return
        val characteristics = cameraManager.getCameraCharacteristics(cameraId)
        viewfinderSurface?.close()
        viewfinderSurface = null
        // The old preview surface is dropped first. A rebuild that runs before the new one is
        // ready then configures without it and does not use a closed surface.
        previewSurface = null
        val surface = CameraViewfinderSurface(
            context = context,
            viewfinder = viewfinder,
            characteristics = characteristics,
            width = settings.resolution.width,
            height = settings.resolution.height,
            scaleMode = scaleMode,
            onSurfaceReady = { surface ->
                if (!closed.get()) {
                    previewSurface = surface
                    // The rebuild is posted to the worker so that session work stays on the camera
                    // thread. It is checked again for close when it runs.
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

    /**
     * Outputs are listed in the order preview, video input, reference. Outputs disabled by the
     * plan or not yet created are dropped.
     */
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
        // A query that throws yields null, which is distinct from an unsupported configuration
        // (false).
        @Suppress("DEPRECATION")
        device.isSessionConfigurationSupported(
            SessionConfiguration(
                SessionConfiguration.SESSION_REGULAR,
                targets.map(::OutputConfiguration),
                Executor { command -> worker.post(command) },
                object : CameraCaptureSession.StateCallback() {
                    override fun onConfigured(session: CameraCaptureSession) = Unit

                    override fun onConfigureFailed(session: CameraCaptureSession) = Unit
                },
            ),
        )
    }.getOrNull()

    private fun configureCaptureSession() {
        val openedCamera = camera ?: return
        // The encoder's own input surface, else the ImageReader's; nothing to configure without either.
        val videoInputSurface = encoderSurface ?: imageReader?.surface ?: return
        // The generation is bumped before any work. Callbacks from earlier configure cycles then
        // see a stale value, so their sessions are closed and not adopted.
        val requestedGeneration = ++captureSessionGeneration
        val requestedPlan = CameraStreamPlan(
            name = "full",
            preview = previewSurface != null,
            reference = referenceImageReader != null,
        )

        // Timed so the session log can report the support query's synchronous cost.
        val probeStartNs = System.nanoTime()
        val requestedSupported = sessionConfigurationSupported(openedCamera, surfacesFor(requestedPlan, videoInputSurface))
        // The elapsed nanoseconds are converted to whole milliseconds, truncating. For example,
        // 2_500_000 ns becomes 2 ms.
        sessionQueryMs = (System.nanoTime() - probeStartNs) / 1_000_000L
        // Capabilities are dumped once, in debug builds with stage reporting on.
        if (BuildConfig.DEBUG && onJoinStage != null && CallJoinStages.current.claimOnce("camera_caps")) logCameraCaps(openedCamera)
        var plan = requestedPlan
        val viaSessionConfiguration = CameraSwitches.sessionConfiguration
        if (viaSessionConfiguration) {
            val chosen = CameraStreamPlanner.firstSupported(
                CameraStreamPlanner.plans(requestedPlan.preview, requestedPlan.reference),
            ) { candidate ->
                if (candidate == requestedPlan) {
                    // The requested plan's answer was already queried above, so it is reused and
                    // not queried a second time.
                    requestedSupported
                } else {
                    sessionConfigurationSupported(openedCamera, surfacesFor(candidate, videoInputSurface))
                }
            }
            // No candidate plan was reported supported. The cycle ends with a failure and no
            // session is created.
            if (chosen == null) {
                Log.w("BluetoothVideo", "BENCHMARK camera_session: ${CameraStreamPlanner.effectiveNote(requestedPlan, null)}")
                notifyFailure("Camera stream combination ${requestedPlan.streams} is not supported.")
                return
            }
            plan = chosen
        }
        activePlan = plan
        val targets = surfacesFor(plan, videoInputSurface)
        // These targets are stored so that onConfigured can report how many outputs the session
        // has.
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
            override fun onConfigured(configuredSession: CameraCaptureSession) {
                // A session configured after close, or after a newer configure cycle began, is
                // closed here and never stored.
                if (closed.get() || generation != captureSessionGeneration) {
                    configuredSession.close()
                    return
                }
                session = configuredSession
                onJoinStage?.invoke(
                    CallJoinStage.CAMERA_SESSION_CONFIGURED,
                    "createToConfiguredMs=${(System.nanoTime() - sessionCreateNs) / 1_000_000L} | targets=${captureTargets.size} | sinceOpenRequestedMs=${sinceOpenRequestedMs()}",
                )
                applyRepeatingRequest()
                val cameraFps = targetFpsRange?.let { "camera ${it.lower}\u2013${it.upper} FPS" }
                    ?: "camera default FPS"
                onStatus(streamingStatus(cameraFps))

                // Arms the stall watchdog for this configure cycle's generation.
                armStallWatchdog(generation)
            }

            // A failed session is always closed. Only the current cycle reports the failure.
            override fun onConfigureFailed(failedSession: CameraCaptureSession) {
                failedSession.close()
                if (generation == captureSessionGeneration && !closed.get()) {
                    notifyFailure("Camera capture session could not be configured.")
                }
            }

            override fun onClosed(closedSession: CameraCaptureSession) {
                // Identity comparison means only the session handed to the rebuilder for closing
                // releases it. Other sessions closing, such as stale ones, are ignored.
                if (closedSession !== closingSession) return
                closingSession = null
                rebuilder.onSessionClosed()
            }
        }

    private companion object
}
