/*
 * Shows the back camera, or the first camera when none faces back, in a viewfinder and reads its
 * 1280x720 YUV frames for a QR code. start() builds the viewfinder, and once its surface is ready,
 * open() starts the camera with one capture session that feeds both the preview surface and the
 * ImageReader. Frames are decoded on the background handler thread. The volatile done flag is
 * shared by decode, fail and close: the first decoded text or close() sets it, and after that no
 * callback is posted and a camera that opens late is closed at once.
 */
package com.example.bluetoothtest

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.view.Surface
import android.widget.FrameLayout
import androidx.camera.viewfinder.view.ViewfinderView
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.io.Closeable

/**
 * The verify screen's code scanner: the back camera shown in a viewfinder inside [preview], its
 * frames read for a QR code. [onCode] gets the first decoded text on the main thread, once.
 */
class QrCameraScanner(
    private val context: Context,
    private val preview: FrameLayout,
    private val onCode: (String) -> Unit,
    private val onError: (Throwable) -> Unit,
) : Closeable {
    private val main = Handler(Looper.getMainLooper())
    private val thread = HandlerThread("qr-scan").apply { start() }
    private val background = Handler(thread.looper)
    /**
     * With room for two images and acquireLatestImage in decode, older frames are dropped, so a
     * slow decode always works on the newest frame.
     */
    private val reader = ImageReader.newInstance(WIDTH, HEIGHT, ImageFormat.YUV_420_888, 2)
    private var viewfinder: CameraViewfinderSurface? = null
    private var camera: CameraDevice? = null
    /**
     * Written on the background thread by decode and on the caller's thread by close(), so it is
     * volatile.
     */
    @Volatile private var done = false

    /** Opens the camera; the caller holds the camera permission. */
    @SuppressLint("MissingPermission")
    fun start() {
        val manager = context.getSystemService(CameraManager::class.java)
        // Falls back to the first listed camera; with no camera at all, onError is called directly
        // on the caller's thread and nothing is opened.
        val id = manager.cameraIdList.firstOrNull {
            manager.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) ==
                CameraCharacteristics.LENS_FACING_BACK
        } ?: manager.cameraIdList.firstOrNull() ?: return onError(IllegalStateException("no camera"))
        reader.setOnImageAvailableListener({ decode(it) }, background)
        val view = ViewfinderView(context)
        // Clears the container first, so a repeated start() leaves one viewfinder in it.
        preview.removeAllViews()
        preview.addView(view)
        preview.visibility = android.view.View.VISIBLE
        viewfinder = CameraViewfinderSurface(
            context, view, manager.getCameraCharacteristics(id), WIDTH, HEIGHT, VideoScaleMode.FILL,
            onSurface = { surface -> open(manager, id, surface) },
            onError = ::fail,
        ).also { it.request() }
    }

    @SuppressLint("MissingPermission")
    private fun open(manager: CameraManager, id: String, previewSurface: Surface) {
        manager.openCamera(id, object : CameraDevice.StateCallback() {
            override fun onOpened(device: CameraDevice) {
                // The camera can finish opening after close() or after a code was found; it is
                // closed here so it is not left held.
                if (done) return device.close()
                camera = device
                val targets = listOf(previewSurface, reader.surface)
                @Suppress("DEPRECATION")
                device.createCaptureSession(targets, object : CameraCaptureSession.StateCallback() {
                    override fun onConfigured(session: CameraCaptureSession) {
                        val request = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
                        targets.forEach(request::addTarget)
                        // setRepeatingRequest can throw if the session or device is already
                        // closed; the error is routed through fail.
                        runCatching { session.setRepeatingRequest(request.build(), null, background) }
                            .onFailure(::fail)
                    }

                    override fun onConfigureFailed(session: CameraCaptureSession) =
                        fail(IllegalStateException("camera session refused"))
                }, background)
            }

            // A disconnect closes the device without reporting an error.
            override fun onDisconnected(device: CameraDevice) = device.close()

            override fun onError(device: CameraDevice, error: Int) {
                device.close()
                fail(IllegalStateException("camera error $error"))
            }
        }, background)
    }

    private fun decode(reader: ImageReader) {
        // Returns when no new frame is ready; use() closes the image so one of the reader's two
        // slots is free again.
        val image = reader.acquireLatestImage() ?: return
        val text = image.use {
            // The Y plane alone is the luminance zxing reads; rows may be padded to rowStride.
            val plane = it.planes[0]
            val width = it.width
            val height = it.height
            val luma = ByteArray(width * height)
            val buffer = plane.buffer
            // Copies row by row to drop stride padding. With rowStride 1344 and width 1280, row 1
            // is read from buffer offset 1344 into luma offset 1280.
            for (row in 0 until height) {
                buffer.position(row * plane.rowStride)
                buffer.get(luma, row * width, width)
            }
            decodeLuminance(luma, width, height)
        } ?: return
        // A code found after close() or after an earlier code is dropped; only the first one posts
        // onCode.
        if (done) return
        done = true
        main.post { onCode(text) }
    }

    private fun fail(error: Throwable) {
        // Errors after a code was found or after close() are not reported.
        if (!done) main.post { onError(error) }
    }

    override fun close() {
        done = true
        runCatching { camera?.close() }
        camera = null
        viewfinder?.close()
        viewfinder = null
        // quitSafely lets messages already queued run before the thread ends; they see done set.
        thread.quitSafely()
        reader.close()
    }

    companion object {
        private const val WIDTH = 1280
        private const val HEIGHT = 720

        /** The text of a QR code in a greyscale frame, or null when none is found. */
        fun decodeLuminance(luma: ByteArray, width: Int, height: Int): String? = try {
            // The crop is the whole frame and it is not mirrored.
            val source = PlanarYUVLuminanceSource(luma, width, height, 0, 0, width, height, false)
            // Limits decoding to QR codes; any ReaderException, such as no code found or a
            // checksum or format failure, gives null.
            QRCodeReader().decode(
                BinaryBitmap(HybridBinarizer(source)),
                mapOf(DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE)),
            ).text
        } catch (_: ReaderException) {
            null
        }
    }
}
