package com.example.bluetoothtest

/**
 * A camera rebuild waits for `CameraCaptureSession.onClosed` of the old
 * session before the new one.
 */
data object CameraWaitSessionClosed : DevicePolicyEffect {
    /**
     * Describes the ordering only; this object performs no waiting.
     */
    override fun describe() =
        "camera rebuild waits for CameraCaptureSession onClosed before the next session"
}
