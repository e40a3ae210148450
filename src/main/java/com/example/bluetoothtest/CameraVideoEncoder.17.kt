package com.example.bluetoothtest

import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.media.Image
import android.os.Build
import android.util.Log
import android.util.Range
import android.view.Surface
import org.json.JSONObject
import java.io.Closeable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class CameraVideoEncoder(
    private val settings: VideoSettings,
    resolvedEncoder: ResolvedEncoder,
    private val reusableViewfinderSurface: Pair<Surface, CameraViewfinderSurface>? = null,
    gpuCapture: GpuScaleCapture? = null,
    private val surfaceCaptureLoss: SurfaceCaptureLoss? = null,
    private val copyCaptureLoss: CopyPathCaptureLoss? = null,
) : Closeable {
    private var gpuCapture = gpuCapture
    /**
     * Fixed at construction, so it stays true after close() sets gpuCapture to null. The
     * viewfinder-close check in close() relies on that.
     */
    private val gpuActive = gpuCapture != null
    private var captureTargets: List<Surface> = emptyList()
    private var targetFpsRange: Range<Int>? = null
    private var hardwareLevel: Int? = null
    private var captureTemplate: Int = CameraDevice.TEMPLATE_RECORD
    private var rotateAndCropNoneSupported = false
    private val captureTimingCallback = object : CameraCaptureSession.CaptureCallback() {}

    private fun selectFpsRange(maximumFps: Int): Range<Int>? {
        val chosen = CameraFpsRanges.select(
            candidates = availableFpsRanges.map { FpsRange(it.lower, it.upper) },
            targetFps = maximumFps,
            legacyAeOverride = CameraSwitches.legacyAeRange && CameraLevelCodes.isLegacy(hardwareLevel),
        ) ?: return null
        // Returns the camera's own Range object with the chosen bounds. first() throws if select()
        // ever returns bounds that are not among the candidates.
        return availableFpsRanges.first { it.lower == chosen.lower && it.upper == chosen.upper }
    }

    private fun applyRepeatingRequest() {
        val cam = camera ?: return
        val sess = session ?: return
        // With no targets there is nothing to stream to, so no repeating request is built.
        if (captureTargets.isEmpty()) return
        runCatching {
            val request = buildCaptureRequest(cam, captureTargets)
            sess.setRepeatingRequest(
                request,
                if (BuildConfig.DEBUG || CameraSwitches.releaseCaptureTiming || CameraSwitches.rotateAndCropNone) {
                    captureTimingCallback
                } else {
                    null
                },
                worker,
            )
        }.onFailure { error -> notifyFailure("Camera frame-rate update failed: ${error.message ?: error.javaClass.simpleName}", error) }
    }

    @Throws(CameraAccessException::class)
    private fun buildCaptureRequest(
        cam: CameraDevice,
        targets: List<Surface>,
    ): CaptureRequest = cam.createCaptureRequest(captureTemplate).apply {
        targets.forEach { addTarget(it) }
        if (continuousAutoFocusAvailable) {
            set(
                CaptureRequest.CONTROL_AF_MODE,
                CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO,
            )
        }
        targetFpsRange?.let { set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, it) }
        if (CameraSwitches.rotateAndCropNone &&
            rotateAndCropNoneSupported &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
        ) {
            set(CaptureRequest.SCALER_ROTATE_AND_CROP, CaptureRequest.SCALER_ROTATE_AND_CROP_NONE)
        }
    }.build()

    private fun copyYuv420(source: Image, target: Image) {
        val visibleSource = visibleRegion(source)
        source.planes.zip(target.planes).forEachIndexed { index, (plane, targetPlane) ->
            val planeWidth = planeSize(settings.resolution.width, index)
            val planeHeight = planeSize(settings.resolution.height, index)
            val crop = YuvPlaneCopy.centerCropWithin(YuvPlaneCopy.planeRegion(visibleSource, index), planeWidth, planeHeight)
            val sourceBuffer = plane.buffer
            val targetBuffer = targetPlane.buffer
            val sourcePosition = sourceBuffer.position()
            val targetPosition = targetBuffer.position()
            // The native copy is used only when the crop covers the whole output plane, the target
            // buffer is writable and the native library is loaded. Otherwise it counts as not
            // copied and the fallback runs.
            val copied = if (crop.width == planeWidth && crop.height == planeHeight && !targetBuffer.isReadOnly && NativeAomBridge.available) {
                NativeAomBridge.nativeCopyPlane(
                    sourceBuffer,
                    sourcePosition + crop.top * plane.rowStride + crop.left * plane.pixelStride,
                    sourceBuffer.limit(),
                    plane.rowStride,
                    plane.pixelStride,
                    targetBuffer,
                    targetPosition,
                    targetBuffer.limit(),
                    targetPlane.rowStride,
                    targetPlane.pixelStride,
                    planeWidth,
                    planeHeight,
                )
            } else {
                false
            }
            // The fallback also runs when the native copy returns false. The frame fails only if
            // both paths reject the layout.
            if (!copied && !copyPlaneOrClampTail(
                    sourceBuffer, sourcePosition, plane.rowStride, plane.pixelStride, crop,
                    targetBuffer, targetPosition, targetPlane.rowStride, targetPlane.pixelStride,
                    planeWidth, planeHeight,
                )
            ) {
                // error() throws IllegalStateException.
                error("YUV plane $index layout is outside its buffer (row ${plane.rowStride}/${targetPlane.rowStride})")
            }
        }
    }

    // Thread count from frame size and core count, unless the bench overrides it.
    private fun nativeThreadCount(resolution: VideoResolution): Int {
        val benchThreads = bench?.libaomThreads
        if (benchThreads != null) return benchThreads
        val cores = Runtime.getRuntime().availableProcessors()
        val pixels = resolution.width.toLong() * resolution.height
        // The branches are checked in order, so the first match wins. For example, 640x360
        // (230,400 px) with 4 cores gives 2. 1280x720 with 6 cores gives 4. 640x480 with 3 cores
        // falls through to the last branch and gives 2.
        val heuristic = when {
            pixels <= 230_400L && cores > 2 -> 2
            pixels <= 345_600L && cores >= 8 -> 4
            pixels <= 345_600L && cores > 3 -> 3
            pixels > 345_600L && cores > 4 -> 4
            pixels >= 57_600L && cores > 2 -> 2
            else -> 1
        }
        // The heuristic is then capped by the userspace-32 tier and the process bitness.
        return Userspace32Tier.nativeThreadCap(
            heuristic,
            ThermalSwitches.userspace32Tier,
            android.os.Process.is64Bit(),
        )
    }

    override fun close() {
        // Only the first call proceeds, so close() is idempotent.
        if (!closed.compareAndSet(false, true)) {
            return
        }
        openJoin?.onEncoderClosed()
        hcVectors?.finish("closed")
        if (debugRawInputFile != null && rawStartedUs > 0L) {
            // YUV420 takes 1.5 bytes per pixel, e.g. 1280x720 gives 1,382,400 bytes. The file
            // length divided by this is the frame count.
            val frameBytes = settings.resolution.width.toLong() * settings.resolution.height * 3 / 2
            debugMediaTrace?.setRawTimeline(
                debugRawInputFile.name,
                debugRawInputFile.length() / frameBytes,
                rawStartedUs,
                rawStartedUs + (System.nanoTime() - rawStartedNs) / 1_000L,
            )
        }
        worker.removeCallbacks(rawFeed)
        // Listeners are removed before the readers close, so no image callback reaches a closed
        // reader.
        imageReader?.setOnImageAvailableListener(null, null)
        referenceImageReader?.setOnImageAvailableListener(null, null)
        // The detach delay is 2.5 s when the capture is retained, otherwise immediate.
        gpuCapture?.detach(this, if (retainGpuCaptureOnClose) 2_500L else 0L)
        gpuCapture = null
        closeCameraAndCodecOnWorker()
        rawInput?.close()
        rawInput = null
        rawFrame = null
        pendingImage?.close()
        pendingImage = null
        imageReader?.close()
        referenceImageReader?.close()
        if (nativeEncoder != null) {
            // The native encoder is closed and cleared on its own thread. This side waits at most
            // 5 s before the thread is quit and joined for up to another 5 s.
            val done = CountDownLatch(1)
            nativeWorker?.post {
                runCatching { nativeEncoder?.close() }
                nativeEncoder = null
                done.countDown()
            }
            // Bounded wait for the native encoder to close on its own thread.
            runCatching { done.await(5, TimeUnit.SECONDS) }
        }
        nativeEncoderThread?.quitSafely()
        runCatching { nativeEncoderThread?.join(5_000) }
        nativeInputBuffers?.clear()
        nativeInputBuffers = null
        referenceRecorder?.close()
        // Debug-only final totals of input drops.
        if (BuildConfig.DEBUG &&
            ((debugRawInputFile != null && rawStartedUs > 0L) || (debugRawInputFile == null && usesNativeEncoder && firstVideoFrameSeen))
        ) {
            Log.i(
                TAG,
                "Encoder input FINAL: capture drops $nativeInputDrops" +
                    (if (debugRawInputFile != null) ", raw input drops $rawInputDrops" else ""),
            )
        }
        if (firstVideoFrameSeen) surfaceCaptureLoss?.let { Log.i(TAG, it.finalLine()) }
        if (firstVideoFrameSeen) copyCaptureLoss?.let { Log.i(TAG, it.finalLine()) }
        recordBurstProfile()
        debugMediaTrace?.close()
        debugStageTrace?.close()
        debugMediaTrace = null
        previewSurface = null
        captureTargets = emptyList()
        // The viewfinder surface is closed only when GPU capture was never active.
        if (!gpuActive) (viewfinderSurface ?: reusableViewfinderSurface?.second)?.close()
        viewfinderSurface = null
        encoderSurface?.release()
        // quitSafely lets already queued worker messages run before the thread stops.
        workerThread.quitSafely()
    }

    private fun recordBurstProfile() {
        // Nothing is recorded when the accumulator returns no burst for fps * 10 (300 at 30 fps).
        val session = burstAccumulator.sessionBurstSeconds(settings.fps * 10) ?: return
        val encodeLoadRequired = usesNativeEncoder
        val encodeLoad = if (encodeLoadRequired) {
            // p95 encode time as a share of the frame interval, e.g. 20 ms at 30 fps gives 0.6.
            nativeEncodeLatency.snapshot().takeIf { it.samples > 0 }?.let { it.p95Ms * settings.fps / 1_000.0 }
        } else {
            null
        }
        // Failures are logged, not thrown, so close() continues.
        runCatching {
            val store = EncoderBurstProfileStore(context)
            val encodeP95 = nativeEncodeLatency.snapshot()
            // Fewer than 30 samples is treated as too few for a per-megapixel figure.
            val encodeP95Ms = if (!encodeLoadRequired || encodeP95.samples < 30) {
                null
            } else {
                encodeP95
            }
            encodeP95Ms?.let { timing ->
                val megapixels = settings.resolution.width.toLong() * settings.resolution.height / 1_000_000.0
                if (megapixels > 0.0 && timing.p95Ms > 0.0) {
                    // For example, 20 ms p95 at 1280x720 (0.9216 MP) gives about 21.7 ms per
                    // megapixel, which is merged with the stored value.
                    store.saveMsPerMegapixel(
                        activeEncoderName,
                        EncoderBurstRanking.mergeMsPerMegapixel(
                            store.msPerMegapixel(activeEncoderName),
                            timing.p95Ms / megapixels,
                        ),
                    )
                }
            }
            val record = EncoderBurstRanking.merge(
                store.load(activeEncoderName),
                session,
                encodeLoad,
                System.currentTimeMillis(),
            )
            store.save(activeEncoderName, record)
            Log.i(
                TAG,
                "BENCHMARK encoder_burst_profile v1 " + JSONObject()
                    .put("encoder", activeEncoderName)
                    .put("session_burst_s", session.roundedForLog(3))
                    .put("largest_bytes", burstAccumulator.largestBytes)
                    .put("frames", burstAccumulator.frames)
                    .put("encode_load", encodeLoad?.roundedForLog(2) ?: JSONObject.NULL)
                    .put("record_burst_s", record.burstSeconds.roundedForLog(3))
                    .put("record_fits", record.fits)
                    .put("sessions", record.sessions),
            )
        }.onFailure { Log.w(TAG, "Encoder burst profile not saved", it) }
    }

    private companion object {
        private const val TAG = "BluetoothVideo"
    }
}
