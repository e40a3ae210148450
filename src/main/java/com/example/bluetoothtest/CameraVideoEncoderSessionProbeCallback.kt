/*
 * No-op session callback that fills the required slot of a SessionConfiguration built only for the
 * support query.
 */
package com.example.bluetoothtest

import android.hardware.camera2.CameraCaptureSession

class CameraVideoEncoderSessionProbeCallback internal constructor() :
    CameraCaptureSession.StateCallback() {
    override fun onConfigured(session: CameraCaptureSession) = Unit

    override fun onConfigureFailed(session: CameraCaptureSession) = Unit
}
