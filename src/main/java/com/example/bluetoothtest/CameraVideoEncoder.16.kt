package com.example.bluetoothtest

import android.media.MediaCodec
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.util.Range
import java.io.Closeable
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Owns either native or Android encoder state.  Mutable encoder state is
 * confined to the worker Handler; other threads only post work to it.
 */
class CameraVideoEncoder(
    private val videoCodec: VideoCodec,
    private val settings: VideoSettings,
    private val rateControl: EncoderRateControl,
    encoderQuality: EncoderQuality,
    onEncodedFrame: (ByteArray, Boolean) -> Unit,
    private val onStatus: (String) -> Unit,
    onFailure: (String, Throwable?) -> Unit,
    allowHcVideo: Boolean = true,
    levelCap: VideoLevelCap = VideoLevelCap.UNCAPPED,
) : Closeable {
    private var codec: MediaCodec? = null
    private var nativeEncoder: NativeVideoEncoder? = null
    private val hcCodec: AnnexBCodec?
    private var hcVectors: HcTestVectorCapture? = null
    private var hcPacketiser: AnnexBPacketiser? = null
    private val hcSelfCheck: AccessUnitGate?
    private var hcFailed = false

    // Present when the IDR deadline is enabled: bounds every keyframe request
    // with a timer and ends the video when the encoder never delivers one.
    // Null otherwise.
    private val hcIdrDeadline = if (VideoCodecSwitches.hcIdrDeadline) IdrRequestDeadline() else null
    /**
     * Falls back to the codec name when there is no native implementation.
     */
    private val nativeLabel = videoCodec.nativeImplementation?.label ?: videoCodec.name
    private val usesNativeEncoder = videoCodec.nativeImplementation != null
    private val experimentalTemporalLayers = usesNativeEncoder && videoCodec.experimentalTemporalLayers
    private var nativeTemporalLayers = false
    /**
     * Written from any thread and read on the worker.
     */
    @Volatile private var droppableFramesWanted = false
    private var bitstreamDroppability: BitstreamDroppability? = null
    private var temporalLayeringRequested = false
    private val quantizerWindow = QuantizerWindow()
    /**
     * Atomic because requestKeyFrame sets it on the calling thread.
     */
    private val nativeKeyFrameRequested = AtomicBoolean(false)
    @Volatile private var activeEncoderName = "none"
    @Volatile private var activeBitrate = 0
    private var encoderTargetBps = 0
    /**
     * GPU-scale first-stage capture for a hardware encoder; null when the
     * encoder consumes capture frames directly.
     */
    private var gpuCapture: GpuScaleCapture? = null
    @Volatile internal var fpsFollow: CallFpsFollow? = null
    private var targetFpsRange: Range<Int>? = null
    private val nativeEncodeLatency = RollingLatencyStats("$nativeLabel nativeCapture")
    private val keyFrameRequestBackoff = KeyFrameRequestBackoff(3000L)
    private val debugRawInputFile: File?
    private var rawInputFps = settings.fps
    private val worker: Handler
    private val closed = AtomicBoolean(false)
    @Volatile private var lastMaximumFps = settings.fps
    /**
     * Clears shapedKeyFramePending even when setParameters throws, so a rejected restore cannot
     * leave later target updates deferred forever.
     */
    private val restoreShapedTarget = Runnable {
        val activeCodec = codec ?: return@Runnable
        val result = runCatching {
            val parameters = Bundle()
            parameters.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, encoderTargetBps)
            activeCodec.setParameters(parameters)
        }
        shapedKeyFramePending = false
        if (result.isSuccess) onStatus("Shaped encoder target restored to ${encoderTargetBps / 1_000} kbps")
    }
    // Experimental quantizer headroom, present only while the VP9 quantizer
    // floor tunable is set.
    private val quantizerHeadroom = if (DebugTunables.vp9QuantizerFloor != null) {
        QuantizerHeadroomGovernor(
            settings.bitRate,
            allowHcVideo = allowHcVideo,
        )
    } else {
        null
    }
    private val sceneCutShaper = SceneCutShaper(
        mode = SceneCutShapingMode.NONE,
        windowMs = DebugTunables.sceneCutShapingWindowMs,
    )
    @Volatile private var shapedKeyFramePending = false
    private var sceneCutsDetected = 0
    @Volatile private var thermalSpeedFloor = 1
    @Volatile private var frameRateLimitFps = settings.fps
    private var framerateAppliedNs = 0L
    private val deliveredFrameRate = DeliveredFrameRate(targetFps = settings.fps)

    // Re-checks an outstanding keyframe request once a second until the
    // deadline is met, repeated or given up.
    private val hcIdrCheck: Runnable = Runnable {
        val deadline = hcIdrDeadline ?: return@Runnable
        if (closed.get() || hcFailed) return@Runnable
        when (deadline.poll(System.nanoTime() / 1_000_000L)) {
            IdrRequestDeadline.Action.NONE -> {
                if (deadline.pending) worker.postDelayed(hcIdrCheck, 1_000L)
            }
            IdrRequestDeadline.Action.REPEAT -> {
                Log.w(
                    "BluetoothVideo",
                    "BENCHMARK hc_idr_request: encoder=$activeEncoderName | action=repeat | misses=${deadline.misses}",
                )
                requestKeyFrame(true)
            }
            IdrRequestDeadline.Action.GIVE_UP -> hcEndVideo("no_idr")
        }
    }

    private fun applyNativeEncoderTarget(bitRate: Int) {
        runCatching { nativeEncoder?.updateBitrate(bitRate) }
            .onSuccess { onStatus("Encoder target: ${bitRate / 1_000} kbps") }
            .onFailure { error ->
                onStatus("Native $nativeLabel rejected bitrate update: ${error.message ?: error.javaClass.simpleName}")
            }
    }

    /**
     * The new target is stored before any early return, so a deferred update is still the value
     * restoreShapedTarget applies when shaping ends.
     */
    private fun applyMediaCodecEncoderTarget(bitRate: Int) {
        encoderTargetBps = bitRate
        // A shaped keyframe or scene cut restores the target itself when it ends.
        if (shapedKeyFramePending || sceneCutShaper.pending) return
        val activeCodec = codec ?: return
        val codecTarget = codecTargetBps()
        runCatching {
            val parameters = Bundle()
            parameters.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, codecTarget)
            activeCodec.setParameters(parameters)
        }.onSuccess {
            // The correction is shown only when codecTargetBps differs from the requested target.
            val correction = if (codecTarget != bitRate) {
                " (${codecTargetCorrections()} of ${bitRate / 1_000})"
            } else {
                ""
            }
            onStatus("Encoder target: ${codecTarget / 1_000} kbps$correction")
        }.onFailure { error ->
            onStatus("Encoder rejected bitrate update: ${error.message ?: error.javaClass.simpleName}")
        }
    }

    fun updateThermalSpeedFloor(floor: Int) {
        thermalSpeedFloor = floor
    }

    private fun recordDeliveredFrameRate(ptsUs: Long) {
        val delivered = deliveredFrameRate.record(ptsUs) ?: return
        // Clamped to 1..settings.fps, so the codec is never asked for zero or more than the
        // configured rate.
        val fps = delivered.coerceIn(1, settings.fps)
        val nowNs = System.nanoTime()
        // At most one framerate change per second.
        if (fps != frameRateLimitFps && nowNs - framerateAppliedNs >= 1_000_000_000L) {
            frameRateLimitFps = fps
            framerateAppliedNs = nowNs
            applyCodecTarget("experimental framerate adjuster at $fps delivered FPS")
        }
    }

    fun liveEncodeLoad(effectiveFps: Int): Double? {
        // Load is only measured for the native encoder; MediaCodec and non-positive rates return
        // null.
        if (!usesNativeEncoder || effectiveFps <= 0) return null
        val encode = nativeEncodeLatency.snapshot()
        // The fraction of each second spent encoding, e.g. p95 of 20 ms at 30 FPS gives 0.6. Null
        // until 30 samples exist.
        return if (encode.samples >= 30) encode.p95Ms * effectiveFps / 1000.0 else null
    }

    fun updateFrameRate(maximumFps: Int) {
        lastMaximumFps = maximumFps
        // The lowest of settings, caller maximum and call follow, at least 1, e.g. 30, 24 and 15
        // give 15.
        val requestedFps = minOf(
            settings.fps,
            maximumFps,
            fpsFollow?.effectiveFps ?: Int.MAX_VALUE,
        ).coerceAtLeast(1)
        worker.post {
            // A raw input fixture or GPU-scale capture takes the limit directly; only camera
            // capture changes the fps range.
            if (debugRawInputFile != null) {
                rawInputFps = requestedFps
                onStatus("Raw fixture frame rate: $requestedFps FPS")
                return@post
            }
            val capture = gpuCapture
            if (capture != null) {
                capture.setMaxFps(requestedFps)
                onStatus("Frame rate limit: $requestedFps FPS (GPU scale capture)")
                return@post
            }
            val nextRange = selectFpsRange(requestedFps)
            // An unchanged range skips the repeating-request rebuild.
            if (nextRange == targetFpsRange) return@post
            targetFpsRange = nextRange
            applyRepeatingRequest()
            onStatus("Frame rate limit: ${nextRange?.upper ?: settings.fps} FPS")
        }
    }

    /**
     * Shaping applies only to MediaCodec under automatic rate control; otherwise null.
     */
    private fun keyFrameShapingFraction(): Double? =
        DebugTunables.keyFrameShaping?.takeIf {
            !usesNativeEncoder && rateControl == EncoderRateControl.AUTOMATIC
        }

    fun setDroppableFrames(wanted: Boolean) {
        droppableFramesWanted = wanted
    }

    private fun quantizerSummary(): String {
        val quantizer = quantizerWindow.summaryAndReset()?.let { ", $it" }.orEmpty()
        val headroom = quantizerHeadroom?.let { governor ->
            ", experimental q-floor ${DebugTunables.vp9QuantizerFloor} factor ${roundedForLog(governor.factor, 2)}"
        }.orEmpty()
        val cuts = if (sceneCutsDetected > 0 || sceneCutShaper.shapedCuts > 0) {
            ", scene cuts $sceneCutsDetected detected/${sceneCutShaper.shapedCuts} shaped " +
                "(${sceneCutShaper.mode.label})"
        } else {
            ""
        }
        return quantizer + headroom + cuts
    }

    private fun layeringSummary(): String {
        if (!experimentalTemporalLayers) return ""
        if (usesNativeEncoder) {
            return ", experimental temporal layers ${if (nativeTemporalLayers) 2 else 1}, droppable " +
                "${getNativeDroppability().droppableFrames}/${getNativeDroppability().examinedFrames} verified"
        }
        return bitstreamDroppability?.let { droppability ->
            ", experimental droppable ${droppability.droppableFrames}/${droppability.examinedFrames} verified" +
                if (temporalLayeringRequested) " (layering requested)" else ""
        }.orEmpty()
    }

    private fun honorKeyFrameRequest(force: Boolean, path: String): Boolean {
        val nowNs = System.nanoTime()
        // Read before shouldHonor so the log reports the interval as it stood when the decision
        // was made.
        val sinceLastMs = keyFrameRequestBackoff.sinceLastHonoredMs(nowNs)
        val honored = keyFrameRequestBackoff.shouldHonor(nowNs, force)
        if (BuildConfig.DEBUG) {
            Log.i(
                "BluetoothVideo",
                "BENCHMARK key_frame_request: honored=$honored | force=$force | path=$path" +
                    " | sinceLastMs=${sinceLastMs ?: "none"} | intervalMs=${keyFrameRequestBackoff.currentIntervalMs()}",
            )
        }
        return honored
    }

    /**
     * Returns a packet only for an access unit that passed packetising and the self-check. Config
     * buffers, rejected units and everything after the video has ended return null.
     */
    private fun hcOutput(encoded: ByteArray, info: MediaCodec.BufferInfo): PacketiserResult.Packet? {
        if (hcFailed) return null
        val packetiser = hcPacketiser ?: return null
        val configBuffer = info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0
        hcVectors?.onEncoderBuffer(
            encoded,
            configBuffer,
            info.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME != 0,
            info.presentationTimeUs,
        )
        if (configBuffer) {
            runCatching { packetiser.onCodecConfig(encoded) }.onFailure { error ->
                Log.w(
                    "BluetoothVideo",
                    "BENCHMARK hc_packetiser: encoder=$activeEncoderName | error=config_${error.javaClass.simpleName}",
                )
            }
            return null
        }
        // An exception from the packetiser is treated like a malformed unit, which requests a
        // forced keyframe rather than ending the video.
        val result = runCatching { packetiser.onAccessUnit(encoded, info.presentationTimeUs) }
            .getOrElse { PacketiserResult.Error("malformed") }
        when (result) {
            is PacketiserResult.Packet -> {
                val verdict = hcSelfCheck?.check(result.payload, if (result.keyFrame) 2 else 0)
                // A rejected unit is dropped and a forced keyframe requested; Close ends the video
                // instead.
                if (verdict is AuVerdict.Reject) {
                    Log.w(
                        "BluetoothVideo",
                        "BENCHMARK au_reject: side=sender | codec=${hcCodec?.label} | rule=${verdict.rule}" +
                            " | type=${verdict.nalType} | bytes=${verdict.bytes} | keyframe=${verdict.keyFrame}" +
                            " | reason=${verdict.reason} | encoder=$activeEncoderName",
                    )
                    requestKeyFrame(true)
                    return null
                }
                if (verdict is AuVerdict.Close) {
                    hcEndVideo("unsupported_bitstream:${verdict.reason}")
                    return null
                }
                // The IDR deadline only sees units that passed the self-check, so a rejected
                // keyframe does not count as delivered.
                hcIdrDeadline?.onAccessUnit(result.keyFrame)
                val codedSize = result.codedSize
                if (result.keyFrame && codedSize != null && BuildConfig.DEBUG) {
                    Log.i(
                        "BluetoothVideo",
                        "BENCHMARK hc_keyframe: encoder=$activeEncoderName" +
                            " | coded=${codedSize.first}x${codedSize.second} | bytes=${result.payload.size}" +
                            " | encoderKeyFlag=${info.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME != 0}",
                    )
                }
                // A true result from the vector capture forces a keyframe; the packet is still
                // returned.
                if (hcVectors?.onAccessUnit(
                        result.payload,
                        result.keyFrame,
                        info.presentationTimeUs,
                        result.codedSize,
                    ) == true
                ) {
                    requestKeyFrame(true)
                }
                return result
            }
            is PacketiserResult.Error -> {
                Log.w(
                    "BluetoothVideo",
                    "BENCHMARK hc_packetiser: encoder=$activeEncoderName | error=${result.reason}" +
                        " | bytes=${encoded.size} | pts=${info.presentationTimeUs}",
                )
                // Only a reorder error ends the video; every other packetiser error requests a
                // forced keyframe.
                if (result.reason == "reorder") {
                    hcEndVideo("reorder")
                } else {
                    requestKeyFrame(true)
                }
                return null
            }
        }
    }

    /**
     * Null when the codec has no level. The larger of the configured and active bitrate is used,
     * so a bitrate raised at runtime is covered by the level.
     */
    private fun hcRequestedLevel(): Int? {
        val level = videoCodec.level ?: return null
        if (!VideoCodecSwitches.hcSessionLevel) return level
        return HcEncoderEligibility.levelFor(
            videoCodec.protocolId,
            level,
            settings.resolution.width,
            settings.resolution.height,
            settings.fps,
            maxOf(settings.bitRate, activeBitrate),
        )
    }

    /**
     * Idempotent: the first reason wins and later calls neither re-mark the encoder nor report
     * another failure.
     */
    private fun hcEndVideo(reason: String) {
        if (hcFailed) return
        hcFailed = true
        HcComponentHealth.markIneligible(activeEncoderName, reason)
        hcVectors?.finish("ended_$reason")
        Log.w("BluetoothVideo", "BENCHMARK hc_video_end: encoder=$activeEncoderName | reason=$reason")
        notifyFailure("Video ended: ${hcCodec?.label} encoder $reason")
    }

    /**
     * The native path sets an atomic flag on the calling thread; the MediaCodec path runs entirely
     * on the worker, so the backoff is checked there.
     */
    fun requestKeyFrame(force: Boolean = false) {
        if (usesNativeEncoder) {
            if (!honorKeyFrameRequest(force, "native")) return
            nativeKeyFrameRequested.set(true)
            onStatus("Requested a native $nativeLabel recovery keyframe")
            return
        }
        worker.post {
            val activeCodec = codec ?: return@post
            if (!honorKeyFrameRequest(force, "mediacodec")) return@post
            val shaping = keyFrameShapingFraction()
            runCatching {
                val parameters = Bundle()
                if (shaping != null) {
                    // The keyframe gets a scaled bitrate, e.g. a 2,000,000 bps target with
                    // fraction 1.5 gives 3,000,000 bps.
                    parameters.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, (codecTargetBps() * shaping).toInt())
                }
                parameters.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0)
                activeCodec.setParameters(parameters)
            }.onSuccess {
                if (shaping != null) {
                    // The shaped keyframe target is restored after one second.
                    shapedKeyFramePending = true
                    // Removing first keeps one pending restore, so repeated requests push it to
                    // one second after the latest.
                    worker.removeCallbacks(restoreShapedTarget)
                    worker.postDelayed(restoreShapedTarget, 1_000L)
                }
                hcIdrDeadline?.let { deadline ->
                    deadline.onRequest(System.nanoTime() / 1_000_000L)
                    // Each successful request restarts the one-second check, so only one check is
                    // ever queued.
                    worker.removeCallbacks(hcIdrCheck)
                    worker.postDelayed(hcIdrCheck, 1_000L)
                }
                onStatus("Requested a recovery keyframe")
            }.onFailure { error ->
                onStatus("Encoder rejected keyframe request: ${error.message ?: error.javaClass.simpleName}")
            }
        }
    }

    private companion object
}
