package com.example.bluetoothtest

import android.content.Context
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.view.Surface
import androidx.camera.viewfinder.view.ViewfinderView
import java.io.Closeable
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A live camera feed painted into an existing [ViewfinderView].
 *
 * This class owns ONLY the Camera2 pipeline (open the device, configure a
 * session, repeat a preview request). The viewfinder and its surface are
 * handed in by the host.
 */
class CameraPreview(
    private val context: Context,
    private val viewfinder: ViewfinderView,
    private val cameraLens: CameraLens,
    private val resolution: VideoResolution,
    private val scaleMode: VideoScaleMode,
    private val onError: (String) -> Unit
) : Closeable {
    private val cameraManager = context.getSystemService(CameraManager::class.java)

    /**
     * A dedicated thread so camera open, session and repeating-request callbacks never run on the
     * caller's thread; close() quits it.
     */
    private val workerThread = HandlerThread("CameraPreview").apply { start() }
    private val worker = Handler(workerThread.looper)

    /**
     * close() can run while callbacks are still queued on the worker, so every callback checks
     * this flag and closes anything that arrives too late.
     */
    private val closed = AtomicBoolean(false)

    @Volatile
    private var camera: CameraDevice? = null
    private var session: CameraCaptureSession? = null

    // Build the session only once both of these are known. The preview
    // surface is owned by the viewfinder (nobody calls [Surface.release] on it
    // from this side); only the [CameraViewfinderSurface] is ours to close.
    private var previewSurface: Surface? = null
    private var viewfinderSurface: CameraViewfinderSurface? = null

    // Continuous AF is only requested when the camera actually advertises it.
    private var continuousAutoFocusAvailable = false

    /**
     * Fails with IllegalStateException if no camera matches [cameraLens]; the device itself opens
     * only later, from the surface callback.
     */
    @Throws(CameraAccessException::class)
    fun start() {
        val cameraId = cameraManager.cameraIdFor(cameraLens)
            ?: error("${cameraLens.displayName} camera is unavailable")

        val characteristics = cameraManager.getCameraCharacteristics(cameraId)
        // An unreadable characteristic is logged and treated as absent.
        val afModes = try {
            characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES)
        } catch (e: VirtualMachineError) {
            throw e
        } catch (e: Throwable) {
            // Wrapped so that a failure while logging cannot turn an absent value into a crash.
            runCatching {
                Log.w(
                    "BluetoothVideo",
                    "Camera characteristic CONTROL_AF_AVAILABLE_MODES unreadable: ${e.javaClass.simpleName}"
                )
            }
            null
        }
        // A null or unreadable mode list counts as "no continuous AF", so the request keeps the
        // template's default AF mode.
        continuousAutoFocusAvailable =
            afModes?.contains(CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_VIDEO) == true

        // Request our surface from the viewfinder. Camera/session setup starts
        // in the success callback, so the camera is never opened against a
        // surface that does not exist yet.
        val surface = CameraViewfinderSurface(
            context = context,
            viewfinder = viewfinder,
            characteristics = characteristics,
            width = resolution.width,
            height = resolution.height,
            scaleMode = scaleMode,
            onSurface = { readySurface ->
                if (closed.get()) return@CameraViewfinderSurface
                previewSurface = readySurface
                @Suppress("MissingPermission") // Start may run only after CAMERA is granted.
                cameraManager.openCamera(cameraId, cameraCallback, worker)
            },
            onError = { error ->
                onError(
                    context.getString(
                        R.string.camera_preview_surface_failed,
                        error.message ?: error.javaClass.simpleName
                    )
                )
            }
        )

        surface.request()
        viewfinderSurface = surface
    }

    /**
     * Hands the preview surface and its [CameraViewfinderSurface] over to the
     * caller; after this call [close] no longer closes that
     * [CameraViewfinderSurface]. The caller owns the returned pair.
     *
     * Returns null when either of the two is not set.
     */
    fun detachViewfinderSurface(): Pair<Surface, CameraViewfinderSurface>? {
        // Both values are read before either is cleared, so a null return leaves the preview's
        // state unchanged.
        val surface = previewSurface ?: return null
        val owner = viewfinderSurface ?: return null
        previewSurface = null
        viewfinderSurface = null
        return surface to owner
    }

    override fun close() {
        // Only the first call does any work; later calls return at once.
        if (!closed.compareAndSet(false, true)) return

        // The session is closed before the device that created it.
        session?.close()
        session = null
        camera?.close()
        camera = null

        // The preview surface is owned by the viewfinder — do not release it.
        previewSurface = null

        // Ours to close unless [detachViewfinderSurface] already handed it over.
        viewfinderSurface?.close()
        viewfinderSurface = null

        // quitSafely still runs the messages already queued; each of them sees closed == true and
        // discards its object.
        workerThread.quitSafely()
    }

    private val cameraCallback = object : CameraDevice.StateCallback() {
        override fun onOpened(openedCamera: CameraDevice) {
            // The camera opened after close() had already run, so nothing else would close it.
            if (closed.get()) {
                openedCamera.close()
                return
            }
            camera = openedCamera
            // close() may have run between the check above and the assignment without seeing it.
            if (closed.get()) {
                openedCamera.close()
                return
            }
            // If the surface was detached before the camera opened, no session is built; the
            // device stays in [camera] so close() can close it.
            val target = previewSurface ?: return

            @Suppress("DEPRECATION") // SessionConfiguration needs API 28.
            openedCamera.createCaptureSession(
                listOf(target),
                object : CameraCaptureSession.StateCallback() {
                    override fun onConfigured(configuredSession: CameraCaptureSession) {
                        // Same late-close case for the session: close() has already run and will
                        // not see it.
                        if (closed.get()) {
                            configuredSession.close()
                            return
                        }
                        session = configuredSession

                        val request = openedCamera
                            .createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
                            .apply {
                                addTarget(target)
                                // Set only when the camera advertises this mode.
                                if (continuousAutoFocusAvailable) {
                                    set(
                                        CaptureRequest.CONTROL_AF_MODE,
                                        CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO
                                    )
                                }
                            }
                            .build()

                        // A null listener means no per-frame capture results are delivered.
                        configuredSession.setRepeatingRequest(request, null, worker)
                    }

                    override fun onConfigureFailed(failedSession: CameraCaptureSession) {
                        onError(context.getString(R.string.camera_preview_configure_failed))
                    }
                },
                worker
            )
        }

        override fun onDisconnected(disconnectedCamera: CameraDevice) {
            // The device is closed here before the host is told, so the error handler does not
            // have to close it.
            disconnectedCamera.close()
            onError(context.getString(R.string.camera_preview_disconnected))
        }

        override fun onError(failedCamera: CameraDevice, error: Int) {
            failedCamera.close()
            onError(context.getString(R.string.camera_preview_error_code, error))
        }
    }
}
