// Stand-in for androidx.camera.viewfinder:viewfinder-core's Camera2TransformationInfo (the library
// is not served by the registry here): only what this app calls.
package androidx.camera.viewfinder.core.camera2

import android.hardware.camera2.CameraCharacteristics
import androidx.camera.viewfinder.core.TransformationInfo

/** Builds a [TransformationInfo] from a Camera2 device's characteristics. */
object Camera2TransformationInfo {
    /** Sensor orientation as the source rotation; a front lens gives a mirrored image. */
    @JvmStatic
    fun createFromCharacteristics(cameraCharacteristics: CameraCharacteristics): TransformationInfo =
        TransformationInfo(
            sourceRotation = cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0,
            isSourceMirroredHorizontally =
                cameraCharacteristics.get(CameraCharacteristics.LENS_FACING) ==
                    CameraCharacteristics.LENS_FACING_FRONT,
        )
}
