package com.example.bluetoothtest

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Build
import android.util.Log
import android.view.Surface
import android.view.WindowManager

/**
 * Computes the library's display-relative camera rotation.
 *
 * Camera2's `SENSOR_ORIENTATION` is the clockwise rotation to align the raw
 * sensor output with the device's natural portrait orientation. Upright-display
 * consumers need that value relative to the device's current rotation, so this
 * object exposes the combined clockwise rotation in `[0, 360)` and applies the
 * front/rear lookup direction lens-specifically.
 */
internal object CameraOrientation {
    /**
     * Returns the current display-relative camera rotation for [cameraLens].
     *
     * @param context context whose display rotation should be applied
     * @param cameraLens camera whose hardware orientation and lookup direction should be used
     * @return clockwise rotation in `[0, 360)`
     * @throws IllegalStateException if the requested camera is unavailable
     */
    fun currentCameraRotationDegrees(
        context: Context,
        cameraLens: CameraLens,
    ): Int {
        val cameraManager = context.getSystemService(CameraManager::class.java)!!
        val cameraId = cameraManager.cameraIdFor(cameraLens)
            ?: error("${cameraLens.displayName} camera is unavailable")
        // A single unreadable characteristic must not crash the host: log the
        // failure class and fall back to the natural-portrait baseline.
        // VirtualMachineError (OOM, SOE, …) is rethrown. The log call is
        // itself guarded so that it cannot throw out of the fallback.
        val sensorOrientation = runCatching {
            cameraManager.getCameraCharacteristics(cameraId).get(CameraCharacteristics.SENSOR_ORIENTATION)
        }
            .onFailure { throwable ->
                if (throwable is VirtualMachineError) throw throwable
                runCatching { Log.w("BluetoothVideo", "Camera characteristic SENSOR_ORIENTATION unreadable: ${throwable.javaClass.simpleName}") }
            }
            .getOrNull() ?: 0
        val displayRotation = currentDisplayRotation(context)
        return relativeRotationDegrees(
            sensorOrientation = sensorOrientation,
            displayRotationDegrees = displayRotation,
            cameraLens = cameraLens,
        )
    }

    /**
     * Combines the camera's static sensor orientation with the current display
     * rotation.
     *
     * Front cameras use the display rotation directly; other lenses subtract it.
     *
     * @param sensorOrientation camera sensor orientation from Camera2
     * @param displayRotationDegrees current display rotation in `[0, 360)`
     * @param cameraLens camera whose lookup direction should be applied
     * @return display-relative camera rotation
     */
    internal fun relativeRotationDegrees(
        sensorOrientation: Int,
        displayRotationDegrees: Int,
        cameraLens: CameraLens,
    ): Int {
        // The front lens faces the opposite way, so it adds the display rotation while other
        // lenses subtract it.
        val displayLookupRotation =
            if (cameraLens == CameraLens.FRONT) displayRotationDegrees else -displayRotationDegrees
        // Adding 360 keeps the sum non-negative, because Kotlin's % keeps the dividend's sign.
        // Rear, sensor 90, display 270: (90 - 270 + 360) % 360 = 180. Front, sensor 270, display
        // 90: (270 + 90 + 360) % 360 = 0.
        return (sensorOrientation + displayLookupRotation + 360) % 360
    }

    /** Reads the current display rotation as degrees clockwise from portrait. */
    private fun currentDisplayRotation(context: Context): Int {
        val rotation: Int =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // On R and later the context's own display is read first, so a context on a
                // secondary display gets that display's rotation. A context with no display (an
                // application or service context) throws here and falls back to the default.
                val contextDisplay = runCatching { context.display }.getOrNull()
                if (contextDisplay != null) contextDisplay.rotation
                else context.getSystemService(WindowManager::class.java).defaultDisplay.rotation
            } else {
                @Suppress("DEPRECATION")
                context.getSystemService(WindowManager::class.java).defaultDisplay.rotation
            }
        // Surface.ROTATION_* values are indexes, not degrees; any value not matched here is
        // treated as 0.
        return when (rotation) {
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> 0
        }
    }
}
