package com.example.bluetoothtest

/**
 * Which way to rebuild the camera.
 */
enum class CameraRebuildMode {
    SESSION_ONLY,
    WAIT_SESSION_CLOSED,
    /**
     * Close and reopen the CameraDevice; picked only when the experiment switch is on.
     */
    REOPEN_DEVICE
}
