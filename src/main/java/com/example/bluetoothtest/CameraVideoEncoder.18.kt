package com.example.bluetoothtest

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.media.MediaCodec
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import java.io.Closeable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class CameraVideoEncoder : Closeable {
    private companion object {
        private const val TAG = "BluetoothVideo"
    }

    private val workerThread =
        HandlerThread("BluetoothCameraWorker").apply { start() }
    private val worker = Handler(workerThread.looper)

    private var codec: MediaCodec? = null


    private var camera: CameraDevice? = null
    private var session: CameraCaptureSession? = null
    private var captureSessionGeneration = 0
    private val rebuilder = CameraSessionRebuilder(this)

    /**
     * Detaches the capture session, camera and codec and closes them on the worker thread. A caller on another thread
     * waits up to five seconds for the release to finish.
     */
    private fun closeCameraAndCodecOnWorker() {
        val complete = CountDownLatch(1)
        val releaseCodec = Runnable {
            try {
                // Invalidates callbacks that belong to the session being torn down.
                captureSessionGeneration++
                rebuilder.cancel()
                cancelStallChecks()
                val oldSession = session
                val oldCamera = camera
                val oldCodec = codec
                // Fields are cleared before closing, so later worker tasks never reach a closed
                // object.
                session = null
                camera = null
                codec = null
                EncoderShutdown { Log.w(TAG, it) }.run(
                    EncoderShutdown.steps(
                        { oldSession?.stopRepeating() },
                        { oldSession?.close() },
                        { oldCamera?.close() },
                        { oldCodec?.stop() },
                        { oldCodec?.release() },
                    ),
                )
            } finally {
                // In finally so a waiting caller is released at once even if a step throws.
                complete.countDown()
            }
        }
        // On the worker thread, posting and waiting would block the looper that must run the
        // release, so it runs inline; if the post is refused, it also runs inline on the caller.
        if (Looper.myLooper() == workerThread.looper || !worker.post(releaseCodec)) {
            releaseCodec.run()
        } else {
            // A timeout or interruption is ignored, so this can return before release completes.
            runCatching { complete.await(5, TimeUnit.SECONDS) }
        }
    }

}
