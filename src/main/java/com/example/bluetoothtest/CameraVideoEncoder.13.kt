package com.example.bluetoothtest

import android.media.MediaCodec
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import java.io.Closeable
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONException
import org.json.JSONObject

/**
 * Encodes frames through either the native encoder or a MediaCodec and hands each packet to
 * onPacket with its flags and output time. Per-frame state is plain fields, so encode and input
 * calls are expected on one thread.
 */
internal class CameraVideoEncoder constructor(
    private val settings: VideoSettings,
    private val onPacket: (flags: Int, presentationTimeUs: Long, payload: ByteArray) -> Unit,
    private val onStatus: (String) -> Unit,
    private val onFirstVideoFrame: () -> Unit = {},
    private val debugRawInputFile: File? = null,
    private val onNativeOverloadAtFastest: ((speedKey: String) -> Unit)? = null,
    private val bench: EncoderBenchOverrides? = null,
) : Closeable {
    private val usesNativeEncoder = NativeVideoEncoderFactory.isNative(settings.codec, settings.videoEncoder)
    private val nativeLabel = NativeVideoEncoderFactory.label(settings.codec, settings.videoEncoder)
    private val nativeEncodeLatency = RollingLatencyStats(500)
    private val keyFrameIntervalSeconds = keyFrameIntervalSeconds(settings)
    private val framesEncoded = AtomicLong(0)
    private var firstVideoFrameSeen = false
    // Long.MIN_VALUE marks no encoded frame yet, so no interval is recorded for the first packet.
    private var lastEncodedPresentationTimeUs = Long.MIN_VALUE
    private var debugMediaTrace: DebugMediaTrace? = null
    private val debugStageTrace: DebugStageTrace? = null
    private val sceneCutShaper = SceneCutShaper(settings)
    private val sceneCutDetection = sceneCutShaper.mode != SceneCutShaper.Mode.OFF || bitrateCompensationWanted(settings)
    private val framerateAdjusterArm = framerateAdjusterWanted(settings)
    private val bitrateAdjuster = bitrateAdjusterWanted(settings)
        ?.let(::EncoderBitrateAdjuster)
    private val burstAccumulator = EncoderBurstAccumulator(settings.fps)
    private val encodedFrameInterval = RollingLatencyStats(500)
    private val privacyNoticeOn = settings.privacyNotice
    private var lastHealthSampleNs = 0L
    // The last VP9 q-index, passed to the scene-cut shaper.
    private var lastVp9QIdx: Int? = null
    // The @Volatile fields below may be written from other threads and are read on the encode
    // path.
    @Volatile
    private var frameBudgetLinkKbps: Int = 0
    @Volatile
    private var activeBitrate: Int = 0
    @Volatile
    private var activeEncoderName: String? = null
    private var sceneCutDetector: SceneCutDetector? = null
    private var privacyNoticeShown = false
    private var sceneCutsDetected = 0
    private var bitrateAdjusterLogStartedNs = 0L
    private var bitrateAdjusterLogBytes = 0L
    private var cadenceReportStartedNs = 0L
    private var cadenceReportFrames = 0
    private var cadenceReportBytes = 0L
    @Volatile
    private var thermalSpeedFloor = 0
    private var nativeEncoder: NativeVideoEncoder? = null
    private var nativeTemporalLayers = false
    @Volatile
    private var droppableFramesWanted = false
    // True while the native encoder is given explicit temporal layers; leaving this mode
    // re-creates the encoder.
    private var nativeExplicitReferences = false
    private var nativeLayerFrameIndex = 0L
    private var nativeLastInterQuantizer = 0
    private var nativeUnverifiedDroppable = 0L
    private var nativeFastTools = false
    private val nativeKeyFrameRequested = AtomicBoolean(false)
    private var lastNativeKeyFramePtsUs = Long.MIN_VALUE
    private var nativeSpeedGovernor: NativeEncoderSpeedGovernor? = null
    private var nativeSpeedLearner: NativeEncoderSpeedLearner? = null
    private var nativeSpeedStore: NativeEncoderSpeedStore? = null
    private val nativeSpeedKey = NativeEncoderSpeedKey.make(
        settings.codec,
        settings.videoEncoder,
        settings.videoWidth,
        settings.videoHeight,
        settings.fps,
        nativeTargetBitrateKbps(settings.videoBitrateKbps, settings.fps),
    )
    private var nativeOverloadReported = false
    private var codec: MediaCodec? = null

    private companion object

    private fun encodeNativeFrame(input: ByteBuffer, presentationTimeUs: Long) {
        // Pre-encode: the raw input as handed to the encoder.
        debugStageTrace?.record("encode_input", presentationTimeUs, input.remaining())
        val currentEncoder = nativeEncoder ?: return
        try {
            // libaom is given no keyframe interval; a keyframe is forced here once it has passed.
            val keyIntervalUs = keyFrameIntervalSeconds.toLong() * 1_000_000L
            // Explicit layers are used only when temporal layers are enabled and droppable frames
            // are wanted.
            val wantLayers = nativeTemporalLayers && droppableFramesWanted
            var recreated = false
            val encoderForFrame = if (wantLayers) {
                nativeExplicitReferences = true
                currentEncoder
            } else if (nativeExplicitReferences) {
                // Leaving explicit-reference mode re-creates the encoder; its first frame is a keyframe.
                val fullReferences = recreateNativeEncoderForFullReferences() ?: return
                // The frame counts as recreated only if explicit-reference mode is now off; a null
                // result from re-creation skips this frame entirely.
                recreated = !nativeExplicitReferences
                fullReferences
            } else {
                currentEncoder
            }
            // Worked example: with a 2 s interval the limit is 2_000_000 µs, so after a keyframe
            // at 10_000_000 µs the frame at 12_000_000 µs is forced. Long.MIN_VALUE means no
            // keyframe yet, so the first frame is always forced.
            val forceKeyFrame = recreated ||
                nativeKeyFrameRequested.getAndSet(false) ||
                lastNativeKeyFramePtsUs == Long.MIN_VALUE ||
                presentationTimeUs - lastNativeKeyFramePtsUs >= keyIntervalUs
            // The layer pattern restarts at every keyframe so that layer 0 lines up with it.
            if (forceKeyFrame) nativeLayerFrameIndex = 0L
            val temporalLayer = nativeTemporalLayer(wantLayers, nativeLayerFrameIndex)
            nativeLayerFrameIndex++
            val startedNs = System.nanoTime()
            val packets = encoderForFrame.encode(
                input,
                presentationTimeUs,
                forceKeyFrame = forceKeyFrame,
                nextTemporalLayer = if (nativeExplicitReferences) temporalLayer else -1,
            )
            val encodeLatencyMs = (System.nanoTime() - startedNs) / 1e6
            nativeEncodeLatency.recordNanos(System.nanoTime() - startedNs)
            var requestFastToolProfile = false
            val governor = nativeSpeedGovernor
            // The governor is left alone while a bench override fixes cpu-used.
            if (bench?.libaomCpuUsed == null && governor != null) {
                // This is captured once, so both speed logs show cpu-used as it was before this
                // frame.
                val before = governor.cpuUsed
                governor.applyThermalFloor(thermalSpeedFloor)
                    ?.let { cpuUsed ->
                        encoderForFrame.updateCpuUsed(cpuUsed)
                        Log.i("BluetoothVideo", "Native $nativeLabel speed: cpu-used $before -> $cpuUsed (thermal floor $thermalSpeedFloor)")
                    }
                governor.record(encodeLatencyMs, System.nanoTime())
                    ?.let { cpuUsed ->
                        encoderForFrame.updateCpuUsed(cpuUsed)
                        Log.i("BluetoothVideo", "Native $nativeLabel speed: cpu-used $before -> $cpuUsed " + "(frame budget %.1f ms)".format(1000.0 / settings.fps))
                    }
                onNativeOverloadAtFastest?.let { report ->
                    if (!nativeOverloadReported && nativeFastTools &&
                        governor.overloadedAtFastestWindows >= 3
                    ) {
                        nativeOverloadReported = true
                        report(nativeSpeedKey)
                    }
                }
                nativeSpeedLearner?.let { tracker ->
                    if (tracker.shouldEscalateToFastTools(governor)) requestFastToolProfile = true
                    val settled = tracker.settledRecord(governor)
                    // A settled speed is only remembered while no thermal floor is in force.
                    if (settled != null && thermalSpeedFloor == 0) {
                        runCatching { nativeSpeedStore?.save(nativeSpeedKey, settled) }
                        Log.i(
                            "BluetoothVideo",
                            "Native $nativeLabel settled: cpu-used ${settled.cpuUsed}, fastTools=${settled.fastTools} remembered for $nativeSpeedKey",
                        )
                    }
                }
            }
            packets.forEach { packet ->
                val keyFrame = packet.keyFrame
                val packetFlags: Int
                if (nativeTemporalLayers) {
                    // Remember the last real inter-frame quantizer.
                    if (!keyFrame && packet.quantizer >= 0) {
                        nativeLastInterQuantizer = packet.quantizer
                    }
                    val droppable = getNativeDroppability().isDroppable(packet.bytes, keyFrame)
                    // Only layer-1 inter frames were asked to be droppable, so only those count
                    // when the header says otherwise.
                    if (temporalLayer == 1 && !keyFrame && !droppable) {
                        // The header still refreshes references, so the packet is sent as a
                        // reference frame rather than dropped.
                        nativeUnverifiedDroppable++
                        if (nativeUnverifiedDroppable == 1L || nativeUnverifiedDroppable % 100L == 0L) {
                            Log.w("BluetoothVideo", "Native frame requested droppable but its AV1 header refreshes references; sent as a reference frame ($nativeUnverifiedDroppable so far)")
                        }
                    }
                    packetFlags = nativePacketFlags(keyFrame, if (droppable) 1 else 0)
                } else {
                    packetFlags = if (keyFrame) 2 else 0
                }
                // The output time is normalized against the current elapsed-realtime clock in µs.
                // The raw encoder time is kept for keyframe spacing and interval stats, so those
                // stay comparable with presentationTimeUs.
                val outputPresentationTimeUs = normalizedCodecPresentationTimeUs(
                    packet.presentationTimeUs,
                    SystemClock.elapsedRealtimeNanos() / 1_000L,
                )
                if (keyFrame) lastNativeKeyFramePtsUs = packet.presentationTimeUs
                // Every encoded packet's size feeds the burst accumulator, keyframes included.
                burstAccumulator.record(packet.bytes.size, activeBitrate)
                framesEncoded.incrementAndGet()
                if (!firstVideoFrameSeen) {
                    firstVideoFrameSeen = true
                    onFirstVideoFrame()
                }
                debugMediaTrace?.record(
                    outputPresentationTimeUs,
                    packetFlags,
                    packet.bytes,
                    packet.quantizer,
                    if (keyFrame) 1 else 2,
                    encodeLatencyMs,
                    activeBitrate,
                    "pre_transport",
                )
                // Only forward steps are recorded; duplicate or backward times are skipped. A
                // 33_333 µs gap is recorded as 33_333_000 ns.
                if (lastEncodedPresentationTimeUs != Long.MIN_VALUE && packet.presentationTimeUs > lastEncodedPresentationTimeUs) {
                    encodedFrameInterval.recordNanos((packet.presentationTimeUs - lastEncodedPresentationTimeUs) * 1_000L)
                }
                lastEncodedPresentationTimeUs = packet.presentationTimeUs
                // The cadence window starts at the first delivered packet, not at construction.
                if (cadenceReportStartedNs == 0L) cadenceReportStartedNs = System.nanoTime()
                cadenceReportFrames++
                cadenceReportBytes += packet.bytes.size
                reportEncoderCadenceIfDue()
                // Post-encode: the packet as handed on.
                debugStageTrace?.record("encode_output", outputPresentationTimeUs, packet.bytes.size)
                onPacket(packetFlags, outputPresentationTimeUs, packet.bytes)
            }
            if (requestFastToolProfile) {
                // Read before re-creation so the log shows the count that triggered it.
                val overloadWindows = nativeSpeedGovernor?.overloadedAtFastestWindows ?: 0
                recreateNativeEncoderWithFastTools()
                // nativeFastTools reflects whether the re-creation actually enabled the fast
                // profile.
                val outcome = if (nativeFastTools) "enabled" else "unavailable"
                Log.i(
                    "BluetoothVideo",
                    "Native libaom fast tool profile $outcome: cpu-used ${nativeSpeedGovernor?.cpuUsed} still over the %.1f ms budget for $overloadWindows windows; encoder re-created (one keyframe)".format(
                        1000.0 / settings.fps,
                    ),
                )
            }
        } catch (error: Exception) {
            // Any failure drops this frame and is reported through onStatus, not rethrown.
            onStatus("Native $nativeLabel input error: ${error.message ?: error.javaClass.simpleName}")
        }
    }

    /**
     * Samples the input for the privacy toggle, then runs scene-cut detection and shaping.
     */
    @Throws(JSONException::class)
    private fun inspectEncoderInput(
        presentationTimeUs: Long,
        width: Int,
        height: Int,
        plane: () -> LumaPlane,
    ) {
        val sampledNowNs = System.nanoTime()
        // Sampled at most every 500 ms for the privacy toggle while no raw input is being recorded.
        if (debugRawInputFile == null && privacyNoticeOn && !privacyNoticeShown && sampledNowNs - lastHealthSampleNs >= 500_000_000L) {
            lastHealthSampleNs = sampledNowNs
            sampleFeedForPrivacyToggle(sampledNowNs / 1_000_000L, width, height, plane())
        }
        // The timeout check runs on every frame: a shaping the encoder never answered is reverted.
        if (sceneCutShaper.timedOut(sampledNowNs)) {
            Log.i("BluetoothVideo", "Scene-cut shaping: the shaped frame was not returned within 1 s; target restored")
            applyCodecTarget("scene-cut restore after timeout")
        }
        if (!sceneCutDetection) return
        // The detector is reused only for the same dimensions. If construction fails, this frame
        // is skipped and construction is retried on the next one.
        val detector = sceneCutDetector
            ?.takeIf { it.width == width && it.height == height }
            ?: runCatching {
                SceneCutDetector(width, height)
            }.getOrNull()
                ?.also { sceneCutDetector = it }
            ?: return
        // Analysis failing means no verdict, which is what a quiet frame already yields.
        val analysis = runCatching {
            detector.analyze(plane())
        }.getOrNull() ?: return
        if (!analysis.cut) return
        sceneCutsDetected++
        val baseTargetBps = if (usesNativeEncoder) {
            activeBitrate
        } else {
            codecTargetBps()
        }
        val shaping = sceneCutShaper.plan(
            presentationTimeUs,
            sampledNowNs,
            analysis,
            lastVp9QIdx,
            frameBudgetLinkKbps,
            baseTargetBps,
            settings.fps,
        )
        // With no MediaCodec, checkNotNull throws, so the plan is cancelled and logged as
        // rejected.
        val applied = shaping?.let {
            runCatching {
                val encoder = checkNotNull(codec)
                encoder.setParameters(Bundle().apply {
                    putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, it.shapedBps)
                    if (it.requestSync) putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0)
                })
            }.onFailure {
                // The parameters were not applied; drop the plan.
                sceneCutShaper.cancel()
            }.isSuccess
        } ?: false
        // One benchmark record per detected scene cut.
        Log.i(
            "BluetoothVideo",
            "BENCHMARK scene_cut v1 " +
                JSONObject()
                    .put("pts_us", presentationTimeUs)
                    .put("encoder", activeEncoderName)
                    .put("changed_fraction", roundedForLog(analysis.changedFraction, 3))
                    .put("mean_delta", roundedForLog(analysis.meanDelta, 1))
                    .put("recent_median_delta", roundedForLog(analysis.recentMedianDelta, 1))
                    .put("detail", roundedForLog(analysis.detail, 1))
                    .put("previous_detail", roundedForLog(analysis.previousDetail, 1))
                    .put("detail_rise", analysis.detailRise)
                    .put("last_q_idx", lastVp9QIdx ?: JSONObject.NULL)
                    .put("mode", sceneCutShaper.mode.label)
                    .put(
                        "action",
                        when {
                            // The order matters: a rejected plan is reported as rejected even if
                            // it asked for a sync frame.
                            shaping == null -> "none"
                            !applied -> "rejected"
                            shaping.requestSync -> "sync"
                            else -> "target"
                        },
                    )
                    .put("skip_reason", sceneCutShaper.skipReason ?: JSONObject.NULL)
                    .put("target_kbps", baseTargetBps / 1_000)
                    .put("shaped_kbps", shaping?.shapedBps?.div(1_000) ?: JSONObject.NULL)
                    .put("link_kbps", frameBudgetLinkKbps)
                    .put(
                        "budget_bytes",
                        shaping?.budgetBytes ?: SceneCutShaper.cutBudgetBytes(frameBudgetLinkKbps, baseTargetBps),
                    )
                    .put("expected_bytes", shaping?.expectedBytes ?: JSONObject.NULL)
                    .put("learned_cut_frames", roundedForLog(sceneCutShaper.cutFrames, 1)),
        )
    }

    private fun recordBitrateAdjusterFrame(presentationTimeUs: Long, bytes: Int, vp9: Vp9FrameInfo?) {
        // Frame rate is tracked even when no bitrate adjuster exists.
        if (framerateAdjusterArm) recordDeliveredFrameRate(presentationTimeUs)
        bitrateAdjuster ?: return
        // The adjuster works against the base codec target.
        bitrateAdjuster.setTarget(baseCodecTargetBps())
        // Only VP9 reports a q-index here; 250 and above counts as the quality ceiling.
        val atCeiling = vp9?.baseQIdx?.let { it >= 250 } == true
        // A true result means the scale changed, so the codec target is re-applied.
        if (bitrateAdjuster.onEncodedFrame(presentationTimeUs, bytes, settings.fps, atCeiling)) {
            applyCodecTarget("bitrate adjuster x${roundedForLog(bitrateAdjuster.scale, 2)}")
        }
        val nowNs = System.nanoTime()
        // The first call only opens the window; its bytes are not counted.
        if (bitrateAdjusterLogStartedNs == 0L) {
            bitrateAdjusterLogStartedNs = nowNs
            bitrateAdjusterLogBytes = 0L
            return
        }
        bitrateAdjusterLogBytes += bytes
        val elapsedNs = nowNs - bitrateAdjusterLogStartedNs
        // One record per second.
        if (elapsedNs < 1_000_000_000L) return
        // Worked example: 250_000 bytes over 1_000_000_000 ns gives 250_000 × 8_000_000 / 1e9 =
        // 2000 kbps.
        val actualKbps = (bitrateAdjusterLogBytes * 8_000_000.0 / elapsedNs).toInt()
        Log.i(
            "BluetoothVideo",
            "BENCHMARK bitrate_adjuster: target=${bitrateAdjuster.targetBps / 1_000} | requested=${codecTargetBps() / 1_000} | actualKbps=$actualKbps | scale=${roundedForLog(bitrateAdjuster.scale, 3)} | exponent=${bitrateAdjuster.scaleExponent} | deviationKB=${roundedForLog(bitrateAdjuster.deviationBytes / 1_000.0, 1)} | adjustments=${bitrateAdjuster.adjustments} | ceilingHolds=${bitrateAdjuster.ceilingHolds} | encoder=$activeEncoderName",
        )
        // The window resets only after a record is written; the frame that closed it is counted in
        // it.
        bitrateAdjusterLogStartedNs = nowNs
        bitrateAdjusterLogBytes = 0L
    }
}
