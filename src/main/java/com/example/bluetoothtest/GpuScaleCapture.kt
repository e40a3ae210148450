/*
 * Runs one camera-to-encoder pipeline: the camera streams into a GL input surface owned by the
 * renderer, and the renderer draws each frame on its own GL thread into whichever encoder surface
 * is attached. An optional viewfinder preview surface shares the same capture session. The
 * companion's obtain builds or reuses the single registered instance, then initialize sets up GL
 * and reads camera characteristics. After that, attach hands over the encoder surface and opens
 * the camera on first use, and detach clears the encoder and schedules a delayed close. A
 * generation counter makes callbacks from superseded sessions discard themselves, and failures go
 * to the attached listener or, with none attached, tear the capture down.
 */
package com.example.bluetoothtest

import android.content.Context
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Log
import android.util.Range
import android.view.Surface
import androidx.camera.viewfinder.view.ViewfinderView
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * GPU-scaled video capture: the camera feeds a GL renderer that draws into the
 * attached encoder surface. One instance is shared through [obtain], so a
 * restart reattaches instead of reopening the device.
 */
internal class GpuScaleCapture private constructor(
    private val context: Context,
    private val viewfinder: ViewfinderView,
    val lens: CameraLens,
    private val scaleMode: VideoScaleMode,
    private val cameraId: String,
    private val characteristics: CameraCharacteristics,
    val capture: GpuScaleMath.CaptureMode,
    val request: GpuScaleRequest,
    initialPreview: Surface?,
    initialViewfinder: CameraViewfinderSurface?
) {
    /**
     * Callbacks to the attached encoder side. onConfigured receives the camera FPS description
     * after each configured session and again on every later attach. onFailure receives failures
     * raised while a listener is attached.
     */
    interface Listener {
        fun onStatus(message: String)
        fun onConfigured(cameraFpsText: String)
        fun onFailure(error: Throwable)
    }

    private val cameraManager = context.getSystemService(CameraManager::class.java)
    /**
     * Priority -4 is the android.os.Process display priority, above the default of 0, used for the
     * thread that runs every draw.
     */
    private val glThread = HandlerThread("GpuScaleGl", -4).apply { start() }
    private val glHandler = Handler(glThread.looper)
    private val cameraThread = HandlerThread("GpuScaleCamera").apply { start() }
    private val cameraHandler = Handler(cameraThread.looper)
    /**
     * Sized to the chosen camera capture mode, not to the encoder; the encoder's width and height
     * arrive later through attach.
     */
    private val renderer = GpuFrameRenderer(capture.width, capture.height)
    private val lock = Any()

    private var previewSurface: Surface? = initialPreview
    private var viewfinderSurface: CameraViewfinderSurface? = initialViewfinder
    private var cameraOutputSurface: Surface? = null
    private var camera: CameraDevice? = null
    private var session: CameraCaptureSession? = null
    private var hardwareLevel: Int? = null
    private var targetFpsRange: Range<Int>? = null
    private var availableFpsRanges: List<Range<Int>> = emptyList()
    private var continuousAutoFocus = false
    /**
     * Raised whenever a session is created, closed by the rebuild host, dropped by a device error
     * or torn down by close. Each session callback compares the id it captured against this value
     * and ignores itself when they differ.
     */
    private var generation = 0

    /**
     * Set when a failure occurs with no listener, so isClosed reports true at once, before the
     * background close has finished, and obtain will not hand this instance out again.
     */
    @Volatile
    private var broken = false

    // Attachment bookkeeping — the renderer itself is only touched on the GL handler.
    private var listener: Listener? = null
    /**
     * Identity of the current attacher, compared with === in detach so a late detach from a
     * previous owner cannot clear a newer attachment.
     */
    private var attachedToken: Any? = null
    /**
     * Only the first attach starts the camera; later attaches replay cameraFpsText instead,
     * because the session is already running.
     */
    private var cameraStarted = false
    private var cameraFpsText: String? = null

    /**
     * Pending delayed close posted by detach; attach removes it under the same lock, so
     * reattaching inside the window cancels the teardown.
     */
    private var keepAliveClose: Runnable? = null
    private val closed = AtomicBoolean(false)

    // Camera open retry and session rebuild recovery.
    private val rebuildMode = CameraRebuildPolicy.modeFor(DeviceTraits.current())
    /**
     * Uses elapsedRealtime as its clock; it is reset on every successful open, so error counting
     * starts over after a good open.
     */
    private val openRetry = CameraOpenRetryState { SystemClock.elapsedRealtime() }
    /**
     * Set only by the rebuild host's closeSession. The session onClosed callback notifies the
     * rebuilder only for this session, so closes made by configureSession or close() do not
     * advance a rebuild.
     */
    private var closingSession: CameraCaptureSession? = null
    private val rebuildHost = object : CameraRebuildHost {
        override fun hasSession(): Boolean = session != null

        // Raising generation here makes any late onConfigured from the old session close it
        // instead of installing it.
        override fun closeSession() {
            val old = session
            session = null
            generation++
            closingSession = old
            runCatching { old?.close() }
        }

        override fun closeDevice() {
            val old = camera
            camera = null
            // With no device open, no onClosed callback will ever arrive, so the rebuilder is told
            // directly on the camera thread; otherwise cameraCallback.onClosed delivers the notice
            // after close completes.
            if (old == null) cameraHandler.post { rebuilder.onDeviceClosed() }
            else runCatching { old.close() }
        }

        override fun openDevice() {
            openCamera()
        }

        override fun createSession() {
            configureSession()
        }

        override fun log(message: String) {
            Log.i(TAG, "BENCHMARK camera_rebuild: path=gpu_scale | mode=$rebuildMode | $message")
        }

        override fun rebuildFailed(message: String) {
            fail(IllegalStateException(message))
        }
    }
    /**
     * The scheduler is backed by cameraHandler, so every delayed rebuild step runs on the camera
     * thread with the other camera callbacks.
     */
    private val rebuilder: CameraSessionRebuilder = CameraSessionRebuilder(rebuildHost, object : CameraRebuildScheduler {
        override fun postDelayed(delayMs: Long, action: Runnable) {
            cameraHandler.postDelayed(action, delayMs)
        }

        override fun remove(action: Runnable) {
            cameraHandler.removeCallbacks(action)
        }
    }, { SystemClock.elapsedRealtime() })

    /** Result of the latest draw. Written only on the GL handler. */
    @Volatile
    private var lastDraw: GpuFrameRenderer.Draw = GpuFrameRenderer.Draw.NO_OUTPUT

    /**
     * openCamera passes cameraHandler, so every callback here runs on the camera thread.
     */
    private val cameraCallback = object : CameraDevice.StateCallback() {
        override fun onOpened(device: CameraDevice) {
            // close() has already cleared camera by the time a late open lands, so the device must
            // be closed here or it would stay open.
            if (closed.get()) {
                device.close()
                return
            }
            camera = device
            openRetry.reset()
            // When a rebuild is waiting for this open, the rebuilder takes over and creates the
            // session through the host; otherwise the session is configured directly.
            if (rebuilder.onDeviceOpened()) return
            configureSession()
        }

        override fun onClosed(device: CameraDevice) {
            rebuilder.onDeviceClosed()
        }

        override fun onDisconnected(device: CameraDevice) {
            device.close()
            if (!closed.get()) fail(IllegalStateException("Camera disconnected."))
        }

        // The retry state decides per error code; a null retryDelayMs means give up and report,
        // otherwise state is cleared and the open is repeated after the backoff.
        override fun onError(device: CameraDevice, error: Int) {
            device.close()
            if (closed.get()) return
            val decision = openRetry.next(error)
            Log.i(TAG, CameraOpenPolicy.benchmarkLine(
                decision, error, openRetry.attemptOf(error), openRetry.elapsedMs
            ) + " | path=gpu_scale")
            val backoff = decision.retryDelayMs
            if (backoff == null) {
                fail(IllegalStateException(decision.message))
                return
            }
            // Invalidates callbacks from any session of the failed device so they close themselves
            // instead of being used.
            generation++
            session = null
            if (camera === device) camera = null
            // Any rebuild in progress is abandoned, because the device it was working on is gone;
            // the delayed openCamera starts fresh.
            rebuilder.cancel()
            cameraHandler.postDelayed({
                if (!closed.get()) openCamera()
            }, backoff)
        }
    }

    /**
     * A broken capture counts as closed, so obtain replaces it rather than reusing a camera that
     * is already shutting down.
     */
    fun isClosed(): Boolean = closed.get() || broken

    // ── failure surfacing ────────────────────────────────────────────────────

    /**
     * A live lane failure goes to the attached encoder; with no encoder the
     * stream is already dark and [Listener.onFailure] will never fire, so the
     * capture itself must tear down — a dead camera must not hold shared state
     * hostage until the next start attempt.
     */
    private fun fail(error: Throwable) {
        // With a listener attached, the failure is only reported; deciding whether to detach or
        // close is left to the listener's owner.
        val target = currentListener()
        if (target != null) {
            target.onFailure(error)
            return
        }
        // A failure arriving after close() has started, with no listener, needs no further action.
        if (closed.get()) return
        Log.w(TAG, "GPU scale capture failed with no encoder attached: ${error.message}")
        broken = true
        // close() waits on the camera thread, which may be inside this very
        // callback frame; tear down off-thread.
        Thread { close() }.start()
    }

    // ── telemetry + recording sink ───────────────────────────────────────────

    fun statsLine(): String {
        // Reads the renderer's counters from the caller's thread through snapshots. crop is "n/a"
        // before any crop exists, "none" when it covers the whole frame, and otherwise its four
        // fractions to three decimals.
        val draw = renderer.drawStats.snapshot()
        val finish = renderer.finishStats.snapshot()
        val crop = renderer.currentCrop()
        val cropText = when {
            crop == null -> "n/a"
            crop.isFull -> "none"
            else -> "%.3f,%.3f,%.3f,%.3f".format(
                crop.left, crop.top, crop.width, crop.height
            )
        }
        return "capture=${capture.width}x${capture.height} | crop=$cropText | " +
            "gpuMs/frame submit p50/p95/max %.2f/%.2f/%.2f (n=%d), finish p50/p95 %.2f/%.2f (n=%d) | drawn=%d | idle=%d".format(
                draw.p50Ms, draw.p95Ms, draw.maxMs, draw.samples,
                finish.p50Ms, finish.p95Ms, finish.samples,
                renderer.framesDrawn, renderer.framesWithoutEncoder
            )
    }

    // ── lifecycle ────────────────────────────────────────────────────────────

    private fun initialize() {
        // Blocks the caller until the GL thread has created the camera's input surface. A thrown
        // error is stored and rethrown here, and the latch countdown after the assignment makes
        // init visible to this thread.
        val ready = CountDownLatch(1)
        var init: Throwable? = null
        glHandler.post {
            try {
                // The callback runs drawOnGlThread on glHandler once per camera frame delivered to
                // this surface.
                cameraOutputSurface = renderer.create(glHandler) { drawOnGlThread() }
            } catch (t: Throwable) {
                init = t
            }
            ready.countDown()
        }
        // After 3 seconds without the GL thread answering, setup is treated as failed and obtain
        // closes the instance.
        if (!ready.await(GL_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
            throw IllegalStateException("GPU scale: GL setup timed out")
        }
        init?.let { throw IllegalStateException("GPU scale: GL setup failed: ${it.message}", it) }

        // Read before selectFpsRange, because its legacy check depends on the hardware level.
        hardwareLevel = characteristics.getTolerant(
            CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
            "INFO_SUPPORTED_HARDWARE_LEVEL"
        )
        availableFpsRanges = characteristics.getTolerant(
            CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES,
            "CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES"
        )?.toList().orEmpty()
        targetFpsRange = selectFpsRange(request.fps)
        // Continuous video autofocus is used only when listed; an unreadable key yields null,
        // which == true turns into false.
        continuousAutoFocus = characteristics.getTolerant(
            CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES,
            "CONTROL_AF_AVAILABLE_MODES"
        )?.contains(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO) == true
    }

    /** Runs on the GL thread: one camera frame in, one encoder frame out. */
    private fun drawOnGlThread() {
        // Frames that arrive after close are ignored, so the renderer is never used after release.
        if (closed.get()) return
        try {
            val result = renderer.drawFrame()
            lastDraw = result
            // After the encoder output is lost, the renderer is detached so later frames are
            // dropped rather than drawn, until attach supplies a new surface.
            if (result == GpuFrameRenderer.Draw.OUTPUT_LOST) {
                renderer.detach()
                currentListener()?.onStatus(
                    "GPU scale: encoder surface lost; frames dropped until a new encoder attaches"
                )
            }
        } catch (t: Throwable) {
            if (!closed.get()) fail(t)
        }
    }

    private fun currentListener(): Listener? = synchronized(lock) { listener }

    /**
     * Blocks until the GL thread has attached the surface. Called on the GL thread it would wait
     * out the whole timeout, because the posted work cannot run until this method returns.
     */
    fun attach(
        token: Any,
        surface: Surface,
        width: Int,
        height: Int,
        newListener: Listener
    ) {
        if (closed.get()) error("GPU scale capture is closed")
        // Token and listener are set before the GL attach and the camera start, so failures during
        // startup already reach the new listener.
        synchronized(lock) {
            keepAliveClose?.let { cameraHandler.removeCallbacks(it) }
            keepAliveClose = null
            attachedToken = token
            listener = newListener
        }
        val ready = CountDownLatch(1)
        var attached: Throwable? = null
        glHandler.post {
            try {
                renderer.attach(surface, width, height)
            } catch (t: Throwable) {
                attached = t
            }
            ready.countDown()
        }
        if (!ready.await(GL_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
            throw IllegalStateException("GPU scale: attach timed out")
        }
        attached?.let { throw IllegalStateException("GPU scale: attach failed: ${it.message}", it) }

        if (!cameraStarted) {
            cameraStarted = true
            startCamera()
        } else {
            // The running session will not call onConfigured again, so the cached text from its
            // last configuration is replayed to the new listener.
            cameraFpsText?.let { newListener.onConfigured(it) }
        }
    }

    /**
     * Detach the encoder. The GL draw is cleared on the GL thread and the
     * capture is closed only after the keep-alive window, so a fast restart
     * reuses it.
     */
    fun detach(token: Any, keepAliveMs: Long) {
        // Only the current owner may detach; a mismatched token returns without touching the
        // renderer or scheduling a close.
        val mine = synchronized(lock) {
            if (attachedToken !== token) {
                false
            } else {
                attachedToken = null
                listener = null
                true
            }
        }
        if (!mine) return
        val cleared = CountDownLatch(1)
        // post returns false once the GL looper is quitting; the latch is released at once so the
        // wait below does not stall.
        val posted = glHandler.post {
            runCatching { renderer.detach() }
            cleared.countDown()
        }
        if (!posted) cleared.countDown()
        // The wait is bounded at 3 seconds and its result is ignored; detach continues to the
        // close logic either way.
        runCatching { cleared.await(GL_TIMEOUT_SECONDS, TimeUnit.SECONDS) }

        // A zero or negative window closes immediately on the caller's thread, blocking until the
        // camera and GL threads release or 5 seconds pass.
        if (keepAliveMs <= 0L) {
            close()
            return
        }
        val delayedClose = Runnable {
            // If another attach took the capture during the window, the token is set again and the
            // capture stays open.
            val idle = synchronized(lock) { attachedToken == null }
            if (idle) {
                // close() joins the camera thread; never block it.
                Thread({ close() }, "GpuScaleClose").start()
            }
        }
        synchronized(lock) { keepAliveClose = delayedClose }
        cameraHandler.postDelayed(delayedClose, keepAliveMs)
    }

    /**
     * Runs on the camera thread. When the newly selected range equals the current one, no new
     * repeating request is sent; for example, lowering the cap from 30 to 29 may select the same
     * range on some devices.
     */
    fun setMaxFps(maximumFps: Int) {
        cameraHandler.post {
            val selected = selectFpsRange(maximumFps)
            if (selected == targetFpsRange) return@post
            targetFpsRange = selected
            applyRepeatingRequest()
        }
    }

    /** Replace the viewfinder surface and rebuild the camera session onto it. */
    fun refreshViewfinderSurface() {
        // Returns when closed, or when no device is open and no rebuild is in progress; by
        // precedence the && binds before ||.
        if (closed.get() || camera == null && !rebuilder.busy) return
        // The old surface is dropped first. previewSurface stays null until onSurface supplies
        // the new one, and configureSession leaves a null preview out of the outputs.
        viewfinderSurface?.close()
        viewfinderSurface = null
        previewSurface = null
        val surface = CameraViewfinderSurface(
            context = context,
            viewfinder = viewfinder,
            characteristics = characteristics,
            width = capture.width,
            height = capture.height,
            scaleMode = scaleMode,
            onSurface = { newSurface ->
                if (!closed.get()) {
                    // The preview is assigned on whatever thread onSurface runs on, and the
                    // session rebuild is then queued onto the camera thread.
                    previewSurface = newSurface
                    cameraHandler.post {
                        if (!closed.get()) rebuilder.rebuild(rebuildMode)
                    }
                }
            },
            onError = { error ->
                if (!closed.get()) fail(error)
            }
        )
        viewfinderSurface = surface
        surface.request()
    }

    /**
     * A reusable preview handed in through obtain lets the camera open immediately; otherwise the
     * open waits for the viewfinder to deliver its surface on the camera thread.
     */
    private fun startCamera() {
        if (previewSurface != null) {
            openCamera()
            return
        }
        val surface = CameraViewfinderSurface(
            context = context,
            viewfinder = viewfinder,
            characteristics = characteristics,
            width = capture.width,
            height = capture.height,
            scaleMode = scaleMode,
            onSurface = { newSurface ->
                cameraHandler.post {
                    if (closed.get()) return@post
                    previewSurface = newSurface
                    openCamera()
                }
            },
            onError = { error ->
                fail(IllegalStateException("Camera preview surface failed: ${error.message}", error))
            }
        )
        surface.request()
        viewfinderSurface = surface
    }

    /**
     * Only exceptions thrown synchronously by openCamera are caught here; errors that arrive later
     * come through cameraCallback.onError and its retry policy.
     */
    private fun openCamera() {
        runCatching {
            cameraManager.openCamera(cameraId, cameraCallback, cameraHandler)
        }.onFailure {
            fail(IllegalStateException("Camera could not open: ${it.message}", it))
        }
    }

    /**
     * Needs both an open device and the GL input surface and silently does nothing without either.
     * The pre-increment of generation invalidates callbacks from every earlier session.
     */
    private fun configureSession() {
        val device = camera ?: return
        val glSurface = cameraOutputSurface ?: return
        // A null preview is left out, so the session then carries only the GL stream.
        val outputs = listOfNotNull(previewSurface, glSurface)
        val id = ++generation
        session?.close()
        session = null
        runCatching {
            device.createCaptureSession(
                outputs,
                object : CameraCaptureSession.StateCallback() {
                    override fun onConfigured(configuredSession: CameraCaptureSession) {
                        // A session that finishes configuring after close, or after a newer
                        // session was requested, is closed and not installed.
                        if (closed.get() || id != generation) {
                            configuredSession.close()
                            return
                        }
                        session = configuredSession
                        applyRepeatingRequest()
                        val levelName = CameraLevelCodes.name(hardwareLevel)
                        val streamsUsed = listOfNotNull(
                            previewSurface?.let { "preview" },
                            "gl"
                        ).joinToString("+")
                        Log.i(
                            TAG,
                            "BENCHMARK camera_session: path=gpu_scale | hardwareLevel=$levelName | " +
                                "streams=$streamsUsed | rebuildMode=$rebuildMode | " +
                                "aeRange=${targetFpsRange ?: "default"} | requestedFps=${request.fps}"
                        )
                        // For example, a selected range of 15 to 30 yields "camera 15–30 FPS";
                        // with no range the camera's default is reported.
                        val fpsText = targetFpsRange
                            ?.let { "camera ${it.lower}–${it.upper} FPS" }
                            ?: "camera default FPS"
                        val text = "$fpsText, GPU scale ladder capture " +
                            "${capture.width}×${capture.height}"
                        // Cached so a later attach can replay it without reconfiguring.
                        cameraFpsText = text
                        currentListener()?.onConfigured(text)
                    }

                    override fun onConfigureFailed(configuredSession: CameraCaptureSession) {
                        configuredSession.close()
                        // Failures of superseded sessions are closed quietly; only the current
                        // session's failure is reported.
                        if (id == generation && !closed.get()) {
                            fail(IllegalStateException("Camera capture session could not be configured."))
                        }
                    }

                    override fun onClosed(closingSession: CameraCaptureSession) {
                        // Only the session closed by the rebuild host advances the rebuilder,
                        // which then continues with its next step.
                        if (closingSession === this@GpuScaleCapture.closingSession) {
                            this@GpuScaleCapture.closingSession = null
                            rebuilder.onSessionClosed()
                        }
                    }
                },
                cameraHandler
            )
        }.onFailure {
            fail(IllegalStateException("Camera capture session could not start: ${it.message}", it))
        }
    }

    /**
     * Silently skipped until the device, session and GL surface all exist. The targets used are
     * the same preview and GL surface that configureSession passed as outputs, because a request
     * may only target configured outputs.
     */
    private fun applyRepeatingRequest() {
        val device = camera ?: return
        val activeSession = session ?: return
        val glSurface = cameraOutputSurface ?: return
        runCatching {
            val builder = device.createCaptureRequest(CameraDevice.TEMPLATE_RECORD)
            previewSurface?.let { builder.addTarget(it) }
            builder.addTarget(glSurface)
            if (continuousAutoFocus) {
                builder.set(
                    CaptureRequest.CONTROL_AF_MODE,
                    CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO
                )
            }
            targetFpsRange?.let { builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, it) }
            // The same builder also serves the initial request, so a failure on first
            // configuration is reported with the frame-rate message too.
            activeSession.setRepeatingRequest(builder.build(), null, cameraHandler)
        }.onFailure {
            fail(IllegalStateException("Camera frame-rate update failed: ${it.message}", it))
        }
    }

    /**
     * Converts the advertised ranges to FpsRange, selects one within maximumFps, and then returns
     * the matching original Range object. This relies on select returning a pair taken from the
     * given list, because first throws when nothing matches.
     */
    private fun selectFpsRange(maximumFps: Int): Range<Int>? {
        // Legacy-level devices get the legacy range choice when the switch is on.
        val legacyCeiling = CameraSwitches.legacyAeRange &&
            CameraLevelCodes.isLegacy(hardwareLevel)
        val selected = CameraFpsRanges.select(
            ranges = availableFpsRanges.map {
                FpsRange(it.lower, it.upper)
            },
            maximumFps = maximumFps,
            legacyLowestLower = legacyCeiling
        ) ?: return null
        return availableFpsRanges.first {
            it.lower == selected.lower && it.upper == selected.upper
        }
    }

    /**
     * Release the camera and GL resources. Waits up to
     * [CLOSE_TIMEOUT_SECONDS] for the camera and GL threads to release them
     * before returning.
     */
    fun close() {
        // The compare-and-set makes a repeat call return immediately. Calling it on the camera or
        // GL thread would wait the full timeout, because the posted release work could not run.
        if (!closed.compareAndSet(false, true)) return
        synchronized(lock) {
            if (current === this) current = null
            keepAliveClose?.let { cameraHandler.removeCallbacks(it) }
            keepAliveClose = null
        }
        // One countdown from each thread; the camera side counts down in finally so a throwing
        // step still releases the waiter.
        val released = CountDownLatch(2)
        cameraHandler.post {
            try {
                // Raising generation makes any session still configuring close itself in
                // onConfigured rather than being installed.
                ++generation
                rebuilder.cancel()
                runCatching { session?.stopRepeating() }
                runCatching { session?.close() }
                session = null
                runCatching { camera?.close() }
                camera = null
            } finally {
                released.countDown()
            }
        }
        glHandler.post {
            runCatching { renderer.release() }
            released.countDown()
        }
        // After at most 5 seconds the threads are quit whether or not release finished.
        runCatching { released.await(CLOSE_TIMEOUT_SECONDS, TimeUnit.SECONDS) }
        viewfinderSurface?.close()
        viewfinderSurface = null
        previewSurface = null
        // quitSafely lets messages that are already due run, but drops delayed ones such as a
        // pending open retry or the keep-alive close.
        cameraThread.quitSafely()
        glThread.quitSafely()
        Log.i(
            TAG,
            "BENCHMARK gpu_scale: capture released | capture=${capture.width}x${capture.height} | lens=$lens"
        )
    }

    companion object {
        private const val TAG = "BluetoothVideo"
        /**
         * Bounds every blocking wait for the GL thread in initialize, attach and detach.
         */
        private const val GL_TIMEOUT_SECONDS = 3L
        private const val CLOSE_TIMEOUT_SECONDS = 5L
        /** Camera keep-alive window for [detach] across a restart. */
        const val RESTART_KEEP_ALIVE_MS = 2500L

        /**
         * Serializes obtain, so two callers cannot both decide to open a new capture.
         */
        private val registryLock = Any()

        /**
         * The single shared instance; close() clears it only if it still points at the instance
         * being closed.
         */
        @Volatile
        private var current: GpuScaleCapture? = null

        /** Reads a characteristic; an unreadable key is logged and reads as null. */
        private inline fun <T> CameraCharacteristics.getTolerant(
            key: CameraCharacteristics.Key<T>,
            name: String
        ): T? =
            try {
                get(key)
            } catch (e: VirtualMachineError) {
                // VM errors such as running out of memory are rethrown; every other throwable
                // reads as null.
                throw e
            } catch (e: Throwable) {
                runCatching {
                    Log.w(TAG, "Camera characteristic $name unreadable: ${e.javaClass.simpleName}")
                }
                null
            }

        /**
         * Builds one mode per SurfaceTexture output size. The maximum FPS comes from that size's
         * minimum frame duration; if the duration is missing, zero or unreadable, the highest AE
         * range upper bound is used, or 30 when no ranges exist. For example, a zero duration with
         * ranges 15–30 and 30–60 gives 60.
         */
        fun captureModes(characteristics: CameraCharacteristics): List<GpuScaleMath.CaptureMode> {
            // An unreadable stream map degrades to "no GPU modes".
            val map = characteristics.getTolerant(
                CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                "SCALER_STREAM_CONFIGURATION_MAP"
            ) ?: return emptyList()
            val ranges = characteristics.getTolerant(
                CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES,
                "CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES"
            )?.toList().orEmpty()
            val sizes = map.getOutputSizes(SurfaceTexture::class.java).orEmpty()
            return sizes.map { size ->
                val minFrameDurationNs = runCatching {
                    map.getOutputMinFrameDuration(SurfaceTexture::class.java, size)
                }.getOrDefault(0L)
                val maxFpsForSize = if (minFrameDurationNs > 0L) {
                    CameraFpsRanges.maxFpsForFrameDuration(minFrameDurationNs)
                } else {
                    ranges.maxOfOrNull { it.upper } ?: 30
                }
                GpuScaleMath.CaptureMode(size.width, size.height, maxFpsForSize)
            }
        }

        /**
         * Reuse the running capture when it matches (same lens, viewfinder and
         * request), otherwise close it and open a new one.
         */
        fun obtain(
            context: Context,
            viewfinder: ViewfinderView,
            lens: CameraLens,
            scaleMode: VideoScaleMode,
            request: GpuScaleRequest,
            reusableViewfinderSurface: Pair<Surface, CameraViewfinderSurface?>?
        ): GpuScaleCapture = synchronized(registryLock) {
            // Reuse requires the same lens, the very same viewfinder object (compared by identity)
            // and an equal request, and the existing capture must not be closed or broken.
            val existing = current
            if (
                existing != null &&
                !existing.isClosed() &&
                existing.lens == lens &&
                existing.viewfinder === viewfinder &&
                existing.request == request
            ) {
                // The running capture keeps its own viewfinder surface, so the wrapper offered for
                // reuse is closed here.
                reusableViewfinderSurface?.second?.close()
                return@synchronized existing
            }
            // The old capture is closed, waiting up to 5 seconds, before the camera is opened
            // again.
            existing?.close()

            val cameraManager = context.getSystemService(CameraManager::class.java)!!
            val id = cameraManager.cameraIdFor(lens)
                ?: error("${lens.displayName} camera is unavailable")
            val characteristics = cameraManager.getCameraCharacteristics(id)
            val modes = captureModes(characteristics)
            // Throws when no mode fits the requested session size and FPS, so no threads outlive a
            // failed obtain at this point.
            val mode = GpuScaleMath.chooseCapture(modes, request.session, request.fps)
                ?: error("${lens.displayName} camera offers no capture mode for GPU scaling")

            val opened = GpuScaleCapture(
                context = context,
                viewfinder = viewfinder,
                lens = lens,
                scaleMode = scaleMode,
                cameraId = id,
                characteristics = characteristics,
                capture = mode,
                request = request,
                initialPreview = reusableViewfinderSurface?.first,
                initialViewfinder = reusableViewfinderSurface?.second
            )
            // A failed initialize closes the partly built instance, quitting its two threads,
            // before the error propagates.
            try {
                opened.initialize()
            } catch (t: Throwable) {
                opened.close()
                throw t
            }
            Log.i(
                TAG,
                "BENCHMARK gpu_scale: capture opened | session=${request.session.width}x${request.session.height}" +
                    "@${request.fps} | capture=${mode.width}x${mode.height} (max ${mode.maxFps} FPS) | lens=$lens"
            )
            // Registered only after initialization succeeds, so a failed attempt never becomes the
            // shared instance.
            current = opened
            opened
        }
    }
}
