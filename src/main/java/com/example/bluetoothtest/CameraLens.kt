package com.example.bluetoothtest

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager

/** Which camera a tunnel serves. */
enum class CameraLens(val lensFacing: Int, val displayName: String) {
    /**
     * lensFacing holds the Camera2 LENS_FACING value, compared directly against each camera's
     * reported facing.
     */
    BACK(CameraCharacteristics.LENS_FACING_BACK, "Back"),
    FRONT(CameraCharacteristics.LENS_FACING_FRONT, "Front"),
}

/** The Camera2 id serving [lens], if the device has one. */
fun CameraManager.cameraIdFor(lens: CameraLens): String? = pickCameraId(
    cameraIdList,
    lens.lensFacing,
) { id -> getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING) }
