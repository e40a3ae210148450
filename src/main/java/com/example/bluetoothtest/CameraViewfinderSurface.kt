/*
 * Obtains a preview Surface from a ViewfinderView for a camera stream of a given size, and
 * releases it. request() always runs on the main thread: it sets scale type and camera transform,
 * logs the camera geometry, and asks the view for a surface session whose Surface goes to
 * onSurface, errors to onError. close() may be called from any thread and cancels or closes
 * whatever request() produced; both check the closed flag so nothing is delivered after close.
 */
package com.example.bluetoothtest

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.os.Looper
import android.util.Log
import android.view.Surface
import androidx.camera.viewfinder.core.ScaleType
import androidx.camera.viewfinder.core.ViewfinderSurfaceRequest
import androidx.camera.viewfinder.core.ViewfinderSurfaceSession
import androidx.camera.viewfinder.core.camera2.Camera2TransformationInfo
import androidx.camera.viewfinder.view.ViewfinderView
import androidx.core.content.ContextCompat
import com.google.common.util.concurrent.ListenableFuture
import java.io.Closeable
import java.util.concurrent.CancellationException
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Owns the Viewfinder surface lifecycle.
 */
class CameraViewfinderSurface(
    context: Context,
    private val viewfinder: ViewfinderView,
    private val characteristics: CameraCharacteristics,
    private val width: Int,
    private val height: Int,
    private val scaleMode: VideoScaleMode,
    private val onSurface: (Surface) -> Unit,
    private val onError: (Throwable) -> Unit,
) : Closeable {
    /**
     * Set once by close; late sessions are closed instead of delivered.
     */
    private val closed = AtomicBoolean(false)
    private val mainExecutor: Executor = ContextCompat.getMainExecutor(context)
    private var future: ListenableFuture<ViewfinderSurfaceSession>? = null
    private var session: ViewfinderSurfaceSession? = null

    @Suppress("TooGenericExceptionCaught")
    fun request() {
        // Off the main thread, re-post to it; exceptions go to onError unless closed.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainExecutor.execute {
                runCatching { request() }
                    .onFailure { throwable ->
                        if (!closed.get()) onError(throwable)
                    }
            }
            return
        }
        if (closed.get()) return
        // FILL scales to fill the view and crops, FIT fits inside it.
        viewfinder.scaleType = when (scaleMode) {
            VideoScaleMode.FILL -> ScaleType.FILL_CENTER
            VideoScaleMode.FIT -> ScaleType.FIT_CENTER
        }
        // Transform from the camera characteristics, so the preview follows sensor orientation and
        // lens facing.
        viewfinder.transformationInfo =
            Camera2TransformationInfo.createFromCharacteristics(characteristics)
        // Logging only; failures here do not stop the request.
        runCatching {
            val sensorOrientation = try {
                characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION)
            } catch (fatal: VirtualMachineError) {
                throw fatal
            } catch (failure: Throwable) {
                runCatching {
                    Log.w(
                        "BluetoothVideo",
                        "Camera characteristic SENSOR_ORIENTATION unreadable: ${failure.javaClass.simpleName}",
                    )
                }
                null
            }
            val lensFacing = try {
                characteristics.get(CameraCharacteristics.LENS_FACING)
            } catch (fatal: VirtualMachineError) {
                throw fatal
            } catch (failure: Throwable) {
                runCatching {
                    Log.w(
                        "BluetoothVideo",
                        "Camera characteristic LENS_FACING unreadable: ${failure.javaClass.simpleName}",
                    )
                }
                null
            }
            Log.i(
                "BluetoothVideo",
                "BENCHMARK camera_transform: " +
                    "scaleMode=$scaleMode | " +
                    "sensorOrientation=${sensorOrientation ?: "unknown"} | " +
                    "lensFacing=${lensFacing ?: "unknown"} | " +
                    "surface=${width}x$height",
            )
        }
        val pendingSession = viewfinder.requestSurfaceSessionAsync(
            ViewfinderSurfaceRequest(width, height)
        )
        future = pendingSession
        pendingSession.addListener(
            {
                // A session that completes after close is closed; cancellation is silent; other
                // failures report their cause.
                try {
                    val activeSession = pendingSession.get()
                    if (closed.get()) {
                        activeSession.close()
                    } else {
                        session = activeSession
                        onSurface(activeSession.surface)
                    }
                } catch (_: CancellationException) {
                } catch (throwable: Exception) {
                    if (!closed.get()) onError(throwable.cause ?: throwable)
                }
            },
            mainExecutor,
        )
    }

    /**
     * The release runs on the main thread, where request() stores its future and session.
     */
    override fun close() {
        if (!closed.compareAndSet(false, true)) return
        val release = Runnable {
            future?.cancel(true)
            future = null
            session?.close()
            session = null
        }
        if (Looper.myLooper() == Looper.getMainLooper()) release.run() else mainExecutor.execute(release)
    }
}
