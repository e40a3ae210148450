/*
 * Receives Camera2 device state for a CameraVideoEncoder on its worker and writes the encoder's
 * internal camera, session and retry fields. An opened device becomes the encoder's camera and is
 * configured unless a rebuild or the open join takes over; errors go through the retry policy,
 * which reopens after a delay or fails the call; disconnects always fail.
 */
package com.example.bluetoothtest

import android.hardware.camera2.CameraDevice
import android.util.Log

class CameraVideoEncoderCameraCallback internal constructor(
    private val encoder: CameraVideoEncoder,
) : CameraDevice.StateCallback() {
    override fun onOpened(openedCamera: CameraDevice) {
        // A device opened after close is closed at once.
        if (encoder.closed.get()) {
            openedCamera.close()
            return
        }
        encoder.camera = openedCamera
        encoder.openRetry.reset()
        // A pending rebuild consumes the open itself.
        if (encoder.rebuilder.onDeviceOpened()) return
        encoder.onJoinStage?.invoke(
            CallJoinStage.CAMERA_OPENED,
            "openMs=${encoder.sinceOpenRequestedMs()} | joined=${encoder.openJoin != null}",
        )
        // Without a join, configure straight away.
        if (encoder.openJoin?.onCameraOpened() ?: CameraOpenJoin.Action.CONFIGURE
            == CameraOpenJoin.Action.CONFIGURE
        ) encoder.configureCaptureSession()
    }

    override fun onDisconnected(disconnectedCamera: CameraDevice) {
        encoder.openJoin?.onCameraGone()
        disconnectedCamera.close()
        encoder.notifyFailure("Camera disconnected.")
    }

    override fun onError(failedCamera: CameraDevice, error: Int) {
        encoder.openJoin?.onCameraGone()
        failedCamera.close()
        if (encoder.closed.get()) return
        val policyDecision = encoder.openRetry.next(error)
        Log.i(
            "BluetoothVideo",
            CameraOpenPolicy.benchmarkLine(
                policyDecision,
                error,
                encoder.openRetry.attemptOf(error),
                encoder.openRetry.elapsedMs,
            ),
        )
        val delayMs = policyDecision.retryDelayMs
        val id = encoder.openedCameraId
        // Retry: invalidate the session, forget the failed camera and cancel rebuilds before
        // reopening.
        if (delayMs != null && id != null) {
            encoder.captureSessionGeneration += 1
            encoder.session = null
            if (encoder.camera === failedCamera) encoder.camera = null
            encoder.rebuilder.cancel()
            encoder.onStatus(policyDecision.message)
            encoder.worker.postDelayed({
                if (encoder.closed.get()) {
                    return@postDelayed
                }
                runCatching {
                    encoder.cameraManager.openCamera(id, encoder.cameraCallback, encoder.worker)
                }.onFailure { throwable ->
                    encoder.notifyFailure("Camera could not reopen: ${throwable.message}", throwable)
                }
            }, delayMs)
        } else {
            encoder.notifyFailure(policyDecision.message)
        }
    }

    override fun onClosed(closedCamera: CameraDevice) {
        encoder.openJoin?.onCameraGone()
        encoder.rebuilder.onDeviceClosed()
    }
}
