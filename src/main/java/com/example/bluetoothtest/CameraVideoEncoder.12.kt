package com.example.bluetoothtest

import android.content.Context
import android.media.Image
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import java.io.Closeable
import java.io.File
import java.nio.Buffer
import java.nio.ByteBuffer
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

class CameraVideoEncoder(
    private val context: Context,
    private val videoCodec: VideoCodec,
    private val settings: VideoSettings,
    private val onStatus: (String) -> Unit,
) : Closeable {

    private val rateControl = EncoderRateControl.ofBitrateMode(settings.bitrateMode)
    private val debugRawInputFile: File? = DebugVideoDump.rawInputFile(context)
    /**
     * Dumping raw input disables the native path, even for a codec that supports it.
     */
    private val usesNativeEncoder = videoCodec.usesNativeAom && debugRawInputFile == null
    private val usesNativeVpx = videoCodec.nativeUsesVpx
    private val nativeLabel = if (usesNativeVpx) "libvpx" else "libaom"
    /**
     * The worker thread exists only for the native path. Without it, frames are not encoded
     * natively.
     */
    private val nativeWorker: Handler? = if (usesNativeEncoder) {
        Handler(
            HandlerThread(
                if (usesNativeVpx) {
                    "VpxNativeWorker"
                } else {
                    "AomNativeWorker"
                },
            ).apply {
                priority = Thread.MAX_PRIORITY
                start()
            }.looper,
        )
    } else null
    private var nativeEncoder: NativeVideoEncoder? = null
    private var nativeInputBuffers: ArrayBlockingQueue<ByteBuffer>? = null

    /**
     * Copy latency is logged once per 120 samples.
     */
    private val nativeCopyLatency = RollingLatencyStats("AomNativeInputCopy", logEvery = 120)

    /** True while the native encoder runs with the fast tool profile. */
    private var nativeFastTools = false

    private var nativeSpeedGovernor: NativeEncoderSpeedGovernor? = null
    private var nativeInputDrops = 0

    /**
     * Maximum inter-frame bitrate percentage, or 0 when no cap is set.
     * Reapplied to a re-created encoder.
     */
    private var nativeInterBitratePct = 0

    /**
     * The last inter-frame quantizer, or -1 while unknown. A re-created
     * encoder gets its keyframe quantizer referenced to it.
     */
    private var nativeLastInterQuantizer = -1

    /** Next frame should be coded as a keyframe. */
    private val nativeKeyFrameRequested = AtomicBoolean(false)

    /**
     * Whether the native encoder currently runs on explicit references
     * instead of libaom's own reference management.
     */
    private var nativeExplicitReferences = false

    /** Records camera frames together with their visible region, when enabled. */
    private val referenceRecorder: ReferenceRecorder? = if (usesNativeEncoder) {
        ReferenceRecorder(context, videoCodec, settings, debugRawInputFile)
    } else null


    /** Name of the encoder in use, logged with scene-cut decisions. */
    @Volatile
    private var activeEncoderName: String? = null

    /** How many of the first frames get their I420 input checked. */
    private val firstFramesToCheck = if (debugRawInputFile != null) {
        // With raw dumping, two seconds of frames are checked, e.g. 60 at 30 fps.
        2 * settings.fps
    } else {
        5
    }

    /** Whether camera frames are sampled for the privacy notice. */
    private val privacyNoticeOn = BuildConfig.DEBUG && videoCodec.usesSoftwareCodec &&
        ThermalSwitches.privacyNoticeOn

    /** The bitrate currently requested for the encoder. */
    @Volatile
    private var activeBitrate = 0

    private var encoderTargetBps = 0
    private val rateTrim = EncoderRateControl.newTrim(rateControl, settings.bitrateBps)

    private val sceneCutShaper = SceneCutShaper(ThermalSwitches.sceneCutMode)
    private var sceneCutDetector: SceneCutDetector? = null
    private val sceneCutDetection =
        ThermalSwitches.sceneCutDetect && rateControl != EncoderRateControl.CBR

    companion object {
        private const val MODE_CBR = MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR
        private const val MODE_CQ = MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CQ
    }

    private var codec: MediaCodec? = null

    /** The MediaCodec bitrate mode forced by the settings, or null when none is. */
    private val activeBitrateMode: Int? = when (settings.bitrateMode) {
        VideoSettings.BITRATE_MODE_CBR -> MODE_CBR
        VideoSettings.BITRATE_MODE_CQ -> MODE_CQ
        else -> null
    }

    private var lastVp9QIdx: Int? = null

    /**
     * Link throughput estimate in kbps, used for the scene-cut frame budget.
     * Zero while unknown.
     */
    @Volatile
    private var frameBudgetLinkKbps = 0

    private var privacyNoticeShown = false

    private var lastHealthSampleNs = 0L

    /** Scene cuts detected so far. */
    private var sceneCutsDetected = 0

    /** First frames whose I420 input has been checked so far. */
    private var firstFramesChecked = 0

    /**
     * Copies a camera frame into a free native input buffer, runs the privacy
     * sampling and scene-cut detection on it, and hands it to the native worker.
     * The frame is dropped when no input buffer is free.
     */
    private fun queueNativeFrame(source: Image) {
        val buffers = nativeInputBuffers ?: return
        // poll() does not block. With every buffer still held by the worker, this frame is dropped
        // instead of stalling the camera callback.
        val input = buffers.poll()
        if (input == null) {
            nativeInputDrops++
            if (nativeInputDrops == 1 || nativeInputDrops % 30 == 0) {
                Log.w("BluetoothVideo", "Native encoder dropped $nativeInputDrops camera frame(s)")
            }
            return
        }
        try {
            val startedCopyNs = System.nanoTime()
            val planes = source.planes
            val visible = visibleRegion(source)

            // Byte offset of the visible region's first sample in the given plane.
            fun start(index: Int): Int {
                val area = YuvPlaneCopy.planeRegion(visible, index)
                return planes[index].buffer.position() + area.top * planes[index].rowStride +
                    area.left * planes[index].pixelStride
            }

            // The native copy runs only with at least three planes and a loaded bridge. A false
            // result from it also falls back to the Kotlin copy below.
            val nativeCopied = planes.size >= 3 && NativeAomBridge.available &&
                NativeAomBridge.nativeCopyYuv420ToI420(
                    planes[0].buffer, start(0), planes[0].buffer.limit(),
                    planes[0].rowStride, planes[0].pixelStride,
                    planes[1].buffer, start(1), planes[1].buffer.limit(),
                    planes[1].rowStride, planes[1].pixelStride,
                    planes[2].buffer, start(2), planes[2].buffer.limit(),
                    planes[2].rowStride, planes[2].pixelStride,
                    visible.width, visible.height,
                    input, settings.resolution.width, settings.resolution.height,
                )
            if (!nativeCopied) {
                copyYuv420ToI420(source, input)
            }
            nativeCopyLatency.recordNanos(System.nanoTime() - startedCopyNs)
            if (firstFramesChecked < firstFramesToCheck) {
                checkFirstFramesI420(input)
            }
            referenceRecorder?.record(source, visible)
            // Timestamp in ns to µs, e.g. 33_366_000 ns becomes 33_366 µs.
            val presentationTimeUs = source.timestamp / 1000L
            val width = settings.resolution.width
            val height = settings.resolution.height
            val nowNs = System.nanoTime()
            // Privacy sampling runs at most every 500 ms and stops once the notice is shown. It
            // never runs while raw input is dumped.
            if (debugRawInputFile == null && privacyNoticeOn && !privacyNoticeShown &&
                nowNs - lastHealthSampleNs >= 500_000_000L
            ) {
                lastHealthSampleNs = nowNs
                sampleFeedForPrivacyToggle(
                    nowNs / 1_000_000L, width, height,
                    lumaPlaneOf(input, 0, settings.resolution.width, 1),
                )
            }
            // When a shaped frame is not returned within the timeout, the normal target is
            // restored before this frame is handled.
            if (sceneCutShaper.timedOut(nowNs)) {
                Log.i(
                    "BluetoothVideo",
                    "Scene-cut shaping: the shaped frame was not returned within 1 s; target restored",
                )
                applyCodecTarget("scene-cut restore after timeout")
            }
            if (sceneCutDetection) {
                // The detector is reused only while its size matches the frame. A failed
                // construction skips detection for this frame and is retried on the next one.
                val detector = sceneCutDetector?.takeIf { it.width == width && it.height == height }
                    ?: runCatching { SceneCutDetector(width, height) }.getOrNull()
                        ?.also { sceneCutDetector = it }
                val result = detector?.let { current ->
                    runCatching {
                        current.analyze(lumaPlaneOf(input, 0, settings.resolution.width, 1))
                    }.getOrNull()
                }
                if (result != null && result.cut) {
                    sceneCutsDetected++
                    val target = if (usesNativeEncoder) activeBitrate else codecTargetBps()
                    val plan = sceneCutShaper.plan(
                        presentationTimeUs, nowNs, result, lastVp9QIdx,
                        frameBudgetLinkKbps, target, settings.fps,
                    )
                    var applied = false
                    if (plan != null) {
                        applied = runCatching {
                            // With no codec this throws, which marks the plan as not applied.
                            val activeCodec = checkNotNull(codec)
                            activeCodec.setParameters(
                                Bundle().apply {
                                    putInt("video-bitrate", plan.shapedBps)
                                    if (plan.requestSync) {
                                        // Only the key's presence asks for a sync frame; the value
                                        // 0 carries no meaning.
                                        putInt("request-sync", 0)
                                    }
                                },
                            )
                        }.isSuccess
                        if (!applied) {
                            // Cancelling keeps the shaper from waiting for a shaped frame that was
                            // never requested.
                            sceneCutShaper.cancel()
                        }
                    }
                    val action = when {
                        plan == null -> "none"
                        !applied -> "rejected"
                        plan.requestSync -> "sync"
                        else -> "target"
                    }
                    val benchmark = JSONObject()
                        .put("pts_us", presentationTimeUs)
                        .put("encoder", activeEncoderName)
                        .put("changed_fraction", roundedForLog(result.changedFraction, 3))
                        .put("mean_delta", roundedForLog(result.meanDelta, 1))
                        .put("recent_median_delta", roundedForLog(result.recentMedianDelta, 1))
                        .put("detail", roundedForLog(result.detail, 1))
                        .put("previous_detail", roundedForLog(result.previousDetail, 1))
                        .put("detail_rise", result.detailRise)
                        .put("last_q_idx", lastVp9QIdx ?: JSONObject.NULL)
                        .put("mode", sceneCutShaper.mode.label)
                        .put("action", action)
                        .put("skip_reason", sceneCutShaper.skipReason ?: JSONObject.NULL)
                        .put("target_kbps", target / 1000)
                        .put("shaped_kbps", if (plan != null) plan.shapedBps / 1000 else JSONObject.NULL)
                        .put("link_kbps", frameBudgetLinkKbps)
                        .put(
                            "budget_bytes",
                            plan?.budgetBytes ?: SceneCutShaper.cutBudgetBytes(frameBudgetLinkKbps, target),
                        )
                        .put("expected_bytes", plan?.expectedBytes ?: JSONObject.NULL)
                        .put("learned_cut_frames", roundedForLog(sceneCutShaper.cutFrames, 1))
                    Log.i("BluetoothVideo", "BENCHMARK scene_cut v1 $benchmark")
                }
            }
            val worker = nativeWorker
            if (worker != null) {
                // The buffer goes back to the pool only after the worker has encoded it. clear()
                // resets position and limit so the next copy starts at 0, even if encoding throws.
                worker.post {
                    try {
                        encodeNativeFrame(input, presentationTimeUs)
                    } finally {
                        (input as Buffer).clear()
                        buffers.offer(input)
                    }
                }
            } else {
                // Without a worker the frame is not encoded and the buffer is returned at once.
                buffers.offer(input)
            }
        } catch (error: Exception) {
            // Any failure before the post returns the buffer, so the pool never shrinks.
            buffers.offer(input)
            onStatus("Native $nativeLabel input error: ${error.message ?: error.javaClass.simpleName}")
        }
    }

    /**
     * cpu-used ranges from 5 to 9 with libvpx and from 5 to 10 with libaom.
     */
    private val nativeMinCpuUsed: Int
        get() = 5

    private val nativeMaxCpuUsed: Int
        get() = if (usesNativeVpx) 9 else 10

    private fun createNativeEncoder(cpuUsed: Int, bitrate: Int): NativeVideoEncoder {
        // The init mark is written before the build. If the process dies before the delayed stable
        // mark runs, only the init mark remains.
        markNativeInit()
        return buildNativeEncoder(cpuUsed, bitrate)
    }

    /**
     * In SIMD safe mode, marks the native encoder init in the files dir and
     * marks it stable 10 s later.
     */
    private fun markNativeInit() {
        if (!ThermalSwitches.simdSafeMode) {
            return
        }
        val store = NativeSimdSafeMode.FileStore(context.filesDir)
        NativeSimdSafeMode.markInit(store, true, System.currentTimeMillis(), android.os.Process.myPid())
        // The stable mark is posted regardless of whether the build that follows succeeds.
        Handler(Looper.getMainLooper()).postDelayed({ NativeSimdSafeMode.markStable(store) }, 10_000L)
    }

    private fun buildNativeEncoder(cpuUsed: Int, bitrate: Int): NativeVideoEncoder {
        return if (usesNativeVpx) {
            NativeVpxEncoder(
                width = settings.resolution.width,
                height = settings.resolution.height,
                fps = settings.fps,
                bitrateBps = bitrate,
                cpuUsed = cpuUsed,
                threads = nativeThreadCount(settings.resolution),
                allowSpatialResampling = activeBitrateMode == MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR,
                equalTargetBitrate = rateControl == EncoderRateControl.CBR_FD,
            )
        } else {
            NativeAomEncoder(
                width = settings.resolution.width,
                height = settings.resolution.height,
                fps = settings.fps,
                bitrateBps = bitrate,
                cpuUsed = cpuUsed,
                threads = nativeThreadCount(settings.resolution),
                allowSpatialResampling = activeBitrateMode == MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR,
                equalTargetBitrate = rateControl == EncoderRateControl.CBR_FD,
                tuning = NativeAomTuning(fastTools = nativeFastTools),
            )
        }
    }

    /**
     * Re-create the native encoder at the current speed and target with the
     * fast tool profile on, and request a keyframe. Returns the encoder now in
     * place: the new one on success, the unchanged one on failure.
     */
    private fun recreateNativeEncoderWithFastTools(): NativeVideoEncoder? {
        val current = nativeEncoder ?: return null
        // When neither the governor nor the codec gives a speed, this throws before any state
        // changes.
        val cpuUsed = nativeSpeedGovernor?.cpuUsed ?: checkNotNull(videoCodec.nativeCpuUsed(settings))
        // AUTOMATIC passes the trimmed target to the encoder. Other modes pass the requested
        // bitrate unchanged.
        val target = if (rateControl == EncoderRateControl.AUTOMATIC) {
            rateTrim.encoderTargetBps(activeBitrate)
        } else {
            activeBitrate
        }
        // Set before the build because buildNativeEncoder reads it for the tuning. It is reset if
        // the build fails.
        nativeFastTools = true
        return runCatching { createNativeEncoder(cpuUsed, target) }
            .onFailure {
                nativeFastTools = false
                Log.w("BluetoothVideo", "Native encoder could not be re-created with the fast tool profile", it)
            }
            .map { replacement ->
                runCatching { current.close() }
                // The keyframe quantizer reference is carried over only once an inter quantizer
                // has been seen.
                if (nativeLastInterQuantizer >= 0) {
                    replacement.setKeyFrameQuantizerReference(nativeLastInterQuantizer)
                }
                // The inter-frame cap is reapplied only when one is set.
                if (nativeInterBitratePct > 0) {
                    replacement.updateMaxInterBitratePct(nativeInterBitratePct)
                }
                nativeEncoder = replacement
                // A fresh encoder starts on its own reference management.
                nativeExplicitReferences = false
                nativeKeyFrameRequested.set(true)
                replacement
            }
            .getOrElse { current }
    }

    /**
     * Re-creates the native encoder so it goes back to libaom's own reference
     * management instead of explicit references. Returns the encoder now in
     * place: the new one on success, the unchanged one if the re-creation
     * fails (explicit references are kept then).
     */
    private fun recreateNativeEncoderForFullReferences(): NativeVideoEncoder? {
        val current = nativeEncoder ?: return null
        val cpuUsed = nativeSpeedGovernor?.cpuUsed ?: checkNotNull(videoCodec.nativeCpuUsed(settings))
        val target = if (rateControl == EncoderRateControl.AUTOMATIC) {
            rateTrim.encoderTargetBps(activeBitrate)
        } else {
            activeBitrate
        }
        // This path leaves nativeFastTools as it is, so the replacement keeps the current tool
        // profile. Unlike the fast-tools path, it sets no keyframe request.
        return runCatching { createNativeEncoder(cpuUsed, target) }
            .onFailure {
                Log.w("BluetoothVideo", "Native encoder could not be re-created; keeping explicit references", it)
            }
            .map { replacement ->
                runCatching { current.close() }
                if (nativeLastInterQuantizer >= 0) {
                    replacement.setKeyFrameQuantizerReference(nativeLastInterQuantizer)
                }
                if (nativeInterBitratePct > 0) {
                    replacement.updateMaxInterBitratePct(nativeInterBitratePct)
                }
                nativeEncoder = replacement
                nativeExplicitReferences = false
                Log.i(
                    "BluetoothVideo",
                    "Native encoder back to libaom's own references (links calm); " +
                        "one keyframe floored near QP $nativeLastInterQuantizer",
                )
                replacement
            }
            .getOrElse { current }
    }

}
