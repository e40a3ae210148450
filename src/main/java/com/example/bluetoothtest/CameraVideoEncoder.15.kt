package com.example.bluetoothtest

import android.hardware.camera2.CameraMetadata
import android.media.Image
import android.media.MediaCodec
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import java.io.Closeable
import java.io.File
import java.nio.ByteBuffer
import java.util.ArrayDeque
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

internal class CameraVideoEncoder(
    private val videoCodec: VideoCodec,
    private val settings: VideoSettings,
    private val rateControl: EncoderRateControl,
    private val debugRawInputFile: File?,
    private val onStatus: (String) -> Unit,
) : Closeable {

    private companion object {
        private const val MAX_PENDING_INPUT_TIMES = 32
    }

    private var cameraTimestampSource: Int? = null
    private var pendingImage: Image? = null
    /**
     * Volatile because these are written by update calls and read by the frame path and posted
     * tasks.
     */
    @Volatile private var activeBitrate: Int = 0
    @Volatile private var frameBudgetLinkKbps: Int = 0
    private val pendingInputBuffers = ArrayDeque<Int>()
    private var codec: MediaCodec? = null
    private var nativeEncoder: NativeVideoEncoder? = null
    private val nativeWorker: Handler? = null
    private var nativeInterBitratePct = 0
    /**
     * Bound to the constructing thread's Looper; construction throws without one.
     */
    private val worker = Handler(Looper.myLooper()
        ?: error("CameraVideoEncoder must start on a Looper"))
    private var firstFramesChecked = 0
    private val firstFramesToCheck = if (AdaptiveVideoProfile.DEBUG) 3 else 0
    private val referenceRecorder: ReferenceRecorder? = null
    private val copyCaptureLoss = when {
        !AdaptiveVideoProfile.DEBUG -> null
        videoCodec != VideoCodec.VP9 || !CameraSwitches.vp9ZeroStall -> null
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ->
            CopyPathCaptureLoss.create("BluetoothVideo", "Video")
        else -> null
    }
    private val privacyNoticeOn = false
    private var privacyNoticeShown = false
    private var lastHealthSampleNs = 0L
    private var sceneCutDetector: SceneCutDetector? = null
    private val sceneCutShaper = SceneCutShaper()
    private val sceneCutDetection = CameraSwitches.sceneCutDetection
    @Volatile private var activeEncoderName: String? = null
    private val bitrateProbe = DynamicBitrateProbe("BluetoothVideo", "Video")
    private val rateTrim = EncoderRateTrim()
    private var sceneCutsDetected = 0
    private val captureToCodecInput = RollingLatencyStats(AdaptiveVideoProfile.ROLLING_LATENCY_SAMPLES)
    private val yuvCopyLatency = RollingLatencyStats(AdaptiveVideoProfile.ROLLING_LATENCY_SAMPLES)

    // presentation time (µs) -> System.nanoTime() when the input was queued; only the newest 32 are kept.
    private val queuedInputTimesNs = LinkedHashMap<Long, Long>()

    val closed = AtomicBoolean(false)
    /**
     * Crop rectangles are honoured only from Lollipop; earlier images use the full frame.
     */
    private val honourCropRect = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
    /**
     * The native path needs both the codec's flag and an available native library.
     */
    private val usesNativeEncoder = videoCodec.usesNativeEncoder && NativeVideoEncoder.isAvailable
    private var lastVp9QIdx: Int? = null
    private var tailClampLogged = false

    private fun queuePendingFrame() {
        if (closed.get()) { pendingImage?.close(); pendingImage = null; return }
        val source = pendingImage ?: return
        // Both a camera image and a free input buffer are needed; without a buffer the image stays
        // pending for the next call.
        val inputIndex = pendingInputBuffers.pollFirst() ?: return
        pendingImage = null
        // Nanoseconds to microseconds, e.g. 1_234_567_890 ns gives 1_234_567 µs; this is both the
        // map key and the codec pts.
        val inputTimeUs = source.timestamp / 1000
        try {
            val target = codec?.getInputImage(inputIndex)
                ?: error("Encoder did not expose a flexible YUV input image")
            // Zero outside debug builds, where the start time is never read.
            val pipelineStartNs = if (BuildConfig.DEBUG) System.nanoTime() else 0L
            copyYuv420(source, target)
            if (firstFramesChecked < firstFramesToCheck && debugRawInputFile == null) checkFirstFramesImage(source)
            if (BuildConfig.DEBUG) {
                yuvCopyLatency.recordNanos(System.nanoTime() - pipelineStartNs)
                // Only a realtime timestamp source shares a clock with elapsedRealtimeNanos; other
                // sources would give meaningless deltas.
                if (cameraTimestampSource == CameraMetadata.SENSOR_INFO_TIMESTAMP_SOURCE_REALTIME) {
                    captureToCodecInput.recordNanos(
                        SystemClock.elapsedRealtimeNanos() - source.timestamp
                    )
                }
            }
            referenceRecorder?.record(source, visibleRegion(source))
            val sourceWidth = source.width
            val sourceHeight = source.height
            val feedNowNs = System.nanoTime()
            // Sample the luma plane for the privacy toggle at most every 500 ms, before the
            // image is handed to the codec below.
            if (debugRawInputFile == null && privacyNoticeOn && !privacyNoticeShown &&
                feedNowNs - lastHealthSampleNs >= 500_000_000L
            ) {
                lastHealthSampleNs = feedNowNs
                val plane = source.planes[0]
                sampleFeedForPrivacyToggle(
                    feedNowNs / 1_000_000, sourceWidth, sourceHeight,
                    lumaPlaneOf(plane.buffer, plane.buffer.position(), plane.rowStride, plane.pixelStride),
                )
            }
            // The shaped frame did not come back in time: restore the computed target.
            if (sceneCutShaper.timedOut(feedNowNs)) {
                Log.i("BluetoothVideo", "Scene-cut shaping: the shaped frame was not returned within 1 s; target restored")
                applyCodecTarget("scene-cut restore after timeout")
            }
            if (sceneCutDetection) {
                // The detector is reused only while the frame size is unchanged; if building a new
                // one throws, detection is skipped for this frame.
                val detector = sceneCutDetector?.takeIf {
                    it.width == sourceWidth && it.height == sourceHeight
                } ?: runCatching { SceneCutDetector(sourceWidth, sourceHeight) }.getOrNull()
                    ?.also { sceneCutDetector = it }
                val analysis = detector?.let {
                    runCatching { val plane = source.planes[0]; it.analyze(lumaPlaneOf(plane.buffer, plane.buffer.position(), plane.rowStride, plane.pixelStride)) }.getOrNull()
                }
                if (analysis != null && analysis.cut) {
                    sceneCutsDetected++
                    val modeBasis = if (usesNativeEncoder) activeBitrate else codecTargetBps()
                    val plan = sceneCutShaper.plan(
                        inputTimeUs, feedNowNs, analysis, lastVp9QIdx, frameBudgetLinkKbps,
                        modeBasis, settings.fps,
                    )
                    // When the encoder declines the shaped rate, the shaper is disarmed.
                    val applied = plan?.let {
                        runCatching {
                            codec!!.setParameters(Bundle().apply {
                                putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, it.shapedBps)
                                if (it.requestSync) putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0)
                            })
                        }.isSuccess.also { accepted ->
                            if (!accepted) sceneCutShaper.cancel()
                        }
                    } ?: false
                    val action = when {
                        plan == null -> "none"
                        !applied -> "rejected"
                        plan.requestSync -> "sync"
                        else -> "target"
                    }
                    // A missing quantizer is logged as JSON null rather than omitted.
                    val qForJson: Any = lastVp9QIdx ?: JSONObject.NULL
                    Log.i("BluetoothVideo", "BENCHMARK scene_cut v1 " + JSONObject()
                        .put("pts_us", inputTimeUs)
                        .put("encoder", activeEncoderName)
                        .put("changed_fraction", roundedForLog(analysis.changedFraction, 3))
                        .put("mean_delta", roundedForLog(analysis.meanDelta, 1))
                        .put("recent_median_delta", roundedForLog(analysis.recentMedianDelta, 1))
                        .put("detail", roundedForLog(analysis.detail, 1))
                        .put("previous_detail", roundedForLog(analysis.previousDetail, 1))
                        .put("detail_rise", analysis.detailRise)
                        .put("last_q_idx", qForJson)
                        .put("mode", sceneCutShaper.mode.label)
                        .put("action", action)
                        .put("skip_reason", sceneCutShaper.skipReason ?: JSONObject.NULL)
                        .put("target_kbps", modeBasis / 1000)
                        .put("shaped_kbps", plan?.shapedBps?.div(1000) ?: JSONObject.NULL)
                        .put("link_kbps", frameBudgetLinkKbps)
                        .put("budget_bytes", plan?.budgetBytes
                            ?: SceneCutShaper.cutBudgetBytes(frameBudgetLinkKbps, modeBasis))
                        .put("expected_bytes", plan?.expectedBytes ?: JSONObject.NULL)
                        .put("learned_cut_frames", roundedForLog(sceneCutShaper.cutFrames, 1)),
                    )
                }
            }
            // LinkedHashMap keeps insertion order, so the first key is the oldest queued input;
            // evicting it before the insert holds the map at 32 entries. A repeated pts overwrites
            // its value but keeps its old position.
            if (queuedInputTimesNs.size >= MAX_PENDING_INPUT_TIMES)
                queuedInputTimesNs.remove(queuedInputTimesNs.keys.first())
            queuedInputTimesNs[inputTimeUs] = System.nanoTime()
            // I420 size is width * height * 3 / 2, e.g. 1280x720 gives 1_382_400 bytes.
            codec?.queueInputBuffer(
                inputIndex, 0, settings.resolution.width * settings.resolution.height * 3 / 2,
                source.timestamp / 1000, 0,
            )
            // Report the handoff only once the frame has been queued.
            copyCaptureLoss?.onHanded(source.timestamp)
        } catch (error: Exception) {
            // Drop the latency entry so no later output is matched to an input that never reached
            // the codec.
            queuedInputTimesNs.remove(inputTimeUs)
            // After close no error status is reported.
            if (closed.get()) return
            // Queuing a zero-length buffer hands the dequeued input index back to the codec so it
            // is not held after a failed copy; any failure here is ignored.
            runCatching { codec?.queueInputBuffer(inputIndex, 0, 0, source.timestamp / 1000, 0) }
            onStatus("${videoCodec.displayName} input error: ${error.message ?: error::class.java.simpleName}")
        } finally {
            // Runs on every path, including the early return after close, so the camera image is
            // always released exactly once here.
            source.close()
        }
    }

    private fun copyYuv420ToI420(source: Image, target: ByteBuffer) {
        target.clear()
        val region = visibleRegion(source)
        // Planes are written back to back, so this offset is where the next plane starts and ends
        // as the total byte count.
        var chromaOffset = 0
        source.planes.forEachIndexed { index, plane ->
            val pw = planeSize(settings.resolution.width, index)
            val ph = planeSize(settings.resolution.height, index)
            val planeRegion = YuvPlaneCopy
                .centerCropWithin(YuvPlaneCopy.planeRegion(region, index), pw, ph)
            if (!copyPlaneOrClampTail(
                    plane.buffer, plane.buffer.position(),
                    plane.rowStride, plane.pixelStride,
                    planeRegion,
                    target, chromaOffset, pw, 1, pw, ph,
                )) {
                error("YUV plane $index layout is outside its buffer " +
                    "(row ${plane.rowStride}, pixel ${plane.pixelStride})")
            }
            chromaOffset += pw * ph
        }
        // Position and limit frame exactly the written planes for the reader.
        target.position(0)
        target.limit(chromaOffset)
    }

    private fun copyPlaneOrClampTail(
        source: ByteBuffer, sourceBase: Int, rowStride: Int, pixelStride: Int,
        region: PlaneRegion,
        target: ByteBuffer, targetOffset: Int, targetStride: Int, targetPerPixel: Int,
        width: Int, height: Int,
    ): Boolean {
        if (YuvPlaneCopy.copyPlane(
                source, sourceBase, rowStride, pixelStride, region,
                target, targetOffset, targetStride, targetPerPixel, width, height,
            )) return true
        // When the plain copy fails, optionally retry with reads past the buffer end clamped.
        if (!CameraSwitches.yuvTailClamp) return false
        val clamped = YuvTailClamp.copyPlaneClamped(
            source, sourceBase, rowStride, pixelStride, region,
            target, targetOffset, targetStride, targetPerPixel, width, height,
        )
        // Only the first clamped copy is logged.
        if (clamped && !tailClampLogged) {
            tailClampLogged = true
            Log.w("BluetoothVideo",
                "BENCHMARK yuv_tail_clamped: encoder=$activeEncoderName" +
                    " | pixelStride=$pixelStride | rowStride=$rowStride | limit=${source.limit()}")
        }
        return clamped
    }

    private fun planeSize(resolution: Int, index: Int): Int =
        if (index == 0) resolution else YuvPlaneCopy.chromaSize(resolution)

    private fun visibleRegion(source: Image): PlaneRegion = YuvPlaneCopy.visibleRegion(
        source.width, source.height,
        if (honourCropRect) source.cropRect?.let {
            intArrayOf(it.left, it.top, it.right, it.bottom)
        } else null,
    )

    // A 0 (no link yet) leaves the current frame budget in place.
    fun updateLinkFrameBudget(linkKbps: Int) {
        // Non-positive values never replace the budget, and the inter-frame cap below is skipped
        // for them too.
        if (linkKbps > 0) frameBudgetLinkKbps = linkKbps
        // Under automatic rate control the native encoder also caps inter-frame size to the link.
        if (usesNativeEncoder && rateControl == EncoderRateControl.AUTOMATIC && linkKbps > 0) {
            // Computed on the calling thread; the native worker only stores and applies the
            // result.
            val pct = maxInterFramePercent(linkKbps, activeBitrate, settings.fps)
            nativeWorker?.post {
                nativeInterBitratePct = pct
                runCatching { nativeEncoder?.updateMaxInterBitratePct(pct) }
                    .onSuccess { Log.i("BluetoothVideo",
                        "Native frame budget: inter frames <= $pct% of average (250 ms of $linkKbps kbps)") }
            }
        }
    }

    fun updateBitrate(bitRate: Int) {
        // Non-positive or unchanged rates are ignored, so the probe sees only real changes.
        if (bitRate <= 0 || bitRate == activeBitrate) return
        // Report the request while the old rate is still active.
        bitrateProbe.onRequest(System.nanoTime(), activeBitrate, bitRate)
        // Set before the trim so later readers of activeBitrate see the raw request, not the
        // trimmed target.
        activeBitrate = bitRate
        rateTrim.onRequestChanged()
        // Automatic rate control trims the request to the encoder target.
        applyEncoderTarget(
            if (rateControl == EncoderRateControl.AUTOMATIC) rateTrim.encoderTargetBps(bitRate)
            else bitRate,
        )
    }

    // Applied on the thread that owns the active encoder.
    private fun applyEncoderTarget(bitRate: Int) {
        if (usesNativeEncoder) {
            nativeWorker?.post { applyEncoderTargetNative(this, bitRate) }
        } else {
            worker.post { applyEncoderTargetWorker(this, bitRate) }
        }
    }
}
