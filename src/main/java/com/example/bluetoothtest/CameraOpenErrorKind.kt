package com.example.bluetoothtest

/**
 * A class of camera-open failure.
 *
 * The classes differ in what recovery they call for.
 *
 * @property IN_USE another app (or a stale session) holds the camera.
 * @property MAX_IN_USE too many cameras are already open.
 * @property DISABLED blocked by device policy or the camera-privacy toggle.
 * @property DEVICE a fault in the camera device.
 * @property SERVICE a fault in the camera service.
 * @property UNKNOWN a code that did not map to any of the above.
 */
internal enum class CameraOpenErrorKind {
    IN_USE,
    MAX_IN_USE,
    DISABLED,
    DEVICE,
    SERVICE,
    /**
     * UNKNOWN always reports without retrying or closing the camera, so a new code is retried only
     * once classify maps it.
     */
    UNKNOWN,
}
