package com.example.bluetoothtest

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Build
import android.os.Handler
import android.util.Log
import android.view.Surface
import java.io.Closeable
import java.io.File
import java.io.IOException

internal class CameraVideoEncoder(
    private val videoCodec: VideoCodec,
    private val settings: VideoSettings,
    @Volatile private var activeBitrate: Int,
    private val keyFrameIntervalSeconds: Int,
    private val activeBitrateMode: Int?,
    private val activeComplexity: Int?,
    private val experimentalTemporalLayers: Boolean,
    private val hcCodec: AnnexBCodec?,
    private val debugRawInputFile: File?,
    private val worker: Handler,
    private val onStatus: (String) -> Unit,
) : Closeable {
    private var codec: MediaCodec? = null
    private var encoderSurface: Surface? = null
    private var encodingStatisticsEnabled = false
    @Volatile
    private var shapedKeyFramePending = false
    private var temporalLayeringRequested = false
    private var hcPacketiser: AnnexBPacketiser? = null
    @Volatile
    private var activeEncoderName: String = videoCodec.encoderName
    private lateinit var codecCallback: MediaCodec.Callback

    /**
     * Calling this is not side-effect free: it rewrites encodingStatisticsEnabled and
     * temporalLayeringRequested, and may set shapedKeyFramePending, so the most recent call
     * decides those fields for the codec configured next.
     */
    private fun buildEncoderFormat(
        disabled: Set<EncoderOptionalKey>,
        lowPriority: Boolean,
    ): Pair<MediaFormat, List<EncoderOptionalKey>> {
        val applied = mutableListOf<EncoderOptionalKey>()
        val format = MediaFormat.createVideoFormat(
            videoCodec.mimeType,
            settings.resolution.width,
            settings.resolution.height,
        ).apply {
            // Debug raw input feeds the encoder through CPU input buffers
            // instead of a Surface.
            setInteger(
                MediaFormat.KEY_COLOR_FORMAT,
                if (videoCodec.usesSurfaceInput && debugRawInputFile == null) {
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
                } else {
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible
                },
            )
            val shaping = keyFrameShapingFraction()
            // The scaled bitrate is truncated toward zero by toInt().
            setInteger(
                MediaFormat.KEY_BIT_RATE,
                if (shaping != null) (activeBitrate * shaping).toInt() else activeBitrate,
            )
            // Records that the starting bitrate was scaled down. For example, a fraction of 0.5 on
            // 4_000_000 bps configures 2_000_000.
            if (shaping != null) shapedKeyFramePending = true
            setInteger(MediaFormat.KEY_FRAME_RATE, settings.fps)
            setFloat(MediaFormat.KEY_MAX_FPS_TO_ENCODER, settings.fps.toFloat())
            setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, keyFrameIntervalSeconds)
            // No B-frames: they would add encode-to-output latency.
            setInteger(MediaFormat.KEY_MAX_B_FRAMES, 0)
            videoCodec.profile?.let { profileValue ->
                setInteger(MediaFormat.KEY_PROFILE, profileValue)
                hcRequestedLevel()?.let { levelValue ->
                    setInteger(MediaFormat.KEY_LEVEL, levelValue)
                }
            }
            // Priority 0 is realtime; a low-priority attempt asks for best effort (1).
            setInteger(MediaFormat.KEY_PRIORITY, if (lowPriority) 1 else 0)
            activeBitrateMode?.let { mode ->
                setInteger(MediaFormat.KEY_BITRATE_MODE, mode)
            }
            if (EncoderOptionalKey.COMPLEXITY !in disabled) {
                activeComplexity?.let { c ->
                    setInteger(MediaFormat.KEY_COMPLEXITY, c)
                    applied += EncoderOptionalKey.COMPLEXITY
                }
            }
            if (EncoderOptionalKey.INTRA_REFRESH !in disabled) {
                DebugTunables.intraRefreshFrames?.let { n ->
                    setInteger(MediaFormat.KEY_INTRA_REFRESH_PERIOD, n)
                    applied += EncoderOptionalKey.INTRA_REFRESH
                }
            }
            // KEY_VIDEO_QP_{I,P}_{MIN,MAX} need API 31.
            if (
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                EncoderOptionalKey.QP_BOUNDS !in disabled
            ) {
                // QP_BOUNDS counts as applied only when a min or max was actually set, so a
                // fallback has something to drop.
                var qpAttempted = false
                DebugTunables.hardwareQpMin?.let { v ->
                    setInteger(MediaFormat.KEY_VIDEO_QP_I_MIN, v)
                    setInteger(MediaFormat.KEY_VIDEO_QP_P_MIN, v)
                    qpAttempted = true
                }
                DebugTunables.hardwareQpMax?.let { v ->
                    setInteger(MediaFormat.KEY_VIDEO_QP_I_MAX, v)
                    setInteger(MediaFormat.KEY_VIDEO_QP_P_MAX, v)
                    qpAttempted = true
                }
                if (qpAttempted) {
                    applied += EncoderOptionalKey.QP_BOUNDS
                }
            }
            // Ask the encoder for per-frame statistics when it supports them.
            encodingStatisticsEnabled =
                EncoderOptionalKey.STATISTICS !in disabled &&
                    supportsEncodingStatistics()
            if (encodingStatisticsEnabled) {
                setInteger(
                    MediaFormat.KEY_VIDEO_ENCODING_STATISTICS_LEVEL,
                    MediaFormat.VIDEO_ENCODING_STATISTICS_LEVEL_1,
                )
                applied += EncoderOptionalKey.STATISTICS
            }
            // Layering is never requested when hcCodec is set, and it needs both the experimental
            // switch and one of the two tunables.
            temporalLayeringRequested =
                EncoderOptionalKey.TEMPORAL_LAYERING !in disabled &&
                    hcCodec == null &&
                    experimentalTemporalLayers &&
                    (
                        DebugTunables.hardwareTemporalLayers ||
                            (
                                DebugTunables.relayChildThinning &&
                                    videoCodec.mimeType == MediaFormat.MIMETYPE_VIDEO_AV1
                                )
                        )
            if (temporalLayeringRequested) {
                // The generic schema with two temporal layers.
                setString(MediaFormat.KEY_TEMPORAL_LAYERING, "android.generic.2")
                applied += EncoderOptionalKey.TEMPORAL_LAYERING
            }
            if (
                EncoderOptionalKey.LATENCY !in disabled &&
                CameraSwitches.encoderKeyLatency &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                encoderKeyLatencyAllowed(videoCodec.mimeType, Build.VERSION.SDK_INT, activeEncoderName)
            ) {
                // KEY_LATENCY of 1 asks the encoder to hold at most one frame before producing
                // output.
                setInteger(MediaFormat.KEY_LATENCY, 1)
                applied += EncoderOptionalKey.LATENCY
            }
            // Tag the stream's colour metadata (BT.709, limited range, SDR
            // video transfer) so downstream decoders convert YUV to RGB alike.
            if (
                EncoderOptionalKey.COLOUR !in disabled &&
                CameraSwitches.encoderColourKeys
            ) {
                setInteger(MediaFormat.KEY_COLOR_STANDARD, MediaFormat.COLOR_STANDARD_BT709)
                setInteger(MediaFormat.KEY_COLOR_RANGE, MediaFormat.COLOR_RANGE_LIMITED)
                setInteger(MediaFormat.KEY_COLOR_TRANSFER, MediaFormat.COLOR_TRANSFER_SDR_VIDEO)
                applied += EncoderOptionalKey.COLOUR
            }
            if (
                EncoderOptionalKey.VENDOR_QP !in disabled &&
                CameraSwitches.exynosQpRange != null &&
                ExynosQpRange.scopedComponent(activeEncoderName)
            ) {
                // Only recorded here; applyVendorQpRange sets the vendor QP
                // range on the configured codec.
                applied += EncoderOptionalKey.VENDOR_QP
            }
        }
        return format to applied
    }

    /**
     * At most two configures: the full format, then one without the experimental keys.
     */
    @Throws(IOException::class)
    private fun startSingleAttempt() {
        val (format, applied) = buildEncoderFormat(
            disabled = emptySet(),
            lowPriority = false,
        )
        // Only these three keys are dropped on retry; statistics, QP bounds, complexity and the
        // other applied keys stay in the fallback format.
        val experimentalKeys = applied.filter { key ->
            key == EncoderOptionalKey.LATENCY ||
                key == EncoderOptionalKey.COLOUR ||
                key == EncoderOptionalKey.VENDOR_QP
        }
        try {
            createConfigureStartSingle(format)
        } catch (canary: Exception) {
            // Retry once without the latency, colour and vendor QP keys; a
            // temporal layering refusal is final.
            if (canary is TemporalLayeringRefused || experimentalKeys.isEmpty()) throw canary
            Log.w(
                TAG,
                "BENCHMARK encoder_experimental_keys: encoder=$activeEncoderName | " +
                    "requested=${experimentalKeys.joinToString("+") { it.label }} | " +
                    "effective=none | reason=${canary.javaClass.simpleName}: " +
                    canary.message.orEmpty().take(120),
            )
            // The failed codec and any input surface are released first so the retry does not leak
            // them or reuse their fields.
            releaseFailedCodec()
            val (fallback, _) = buildEncoderFormat(
                disabled = experimentalKeys.toSet(),
                lowPriority = false,
            )
            createConfigureStartSingle(fallback)
        }
    }

    private fun reportTemporalLayering(
        requested: Boolean,
        effective: Boolean,
        encoder: String,
        reason: String,
    ) {
        // effectiveSchema is non-null only when layering was both requested and accepted.
        val requestedSchema = if (requested) "android.generic.2" else null
        val effectiveSchema = if (requested && effective) "android.generic.2" else null
        val action =
            TemporalLayeringReport.action(
                requested = requestedSchema,
                effective = effectiveSchema,
                benchmarkLaunch = DebugTunables.benchmarkLaunch,
            )
        val line = TemporalLayeringReport.line(requestedSchema, effectiveSchema, encoder, reason)
        // Best-effort single-layer fallbacks are logged as warnings.
        if (action == TemporalLayeringReport.Action.SINGLE_LAYER_BEST_EFFORT) {
            Log.w(TAG, line)
        } else {
            Log.i(TAG, line)
        }
        // TemporalLayeringRefused is rethrown by startSingleAttempt without the experimental-key
        // retry.
        if (action == TemporalLayeringReport.Action.REFUSE) {
            val refusal =
                BenchmarkSetupRefusal.temporalLayeringRefusalLine(
                    "android.generic.2",
                    encoder,
                    reason,
                )
            Log.w(TAG, refusal)
            throw TemporalLayeringRefused(refusal)
        }
    }

    /**
     * The field is nulled before release so the codec is not reused, and release is bounded at 5
     * s. Surface release errors are ignored.
     */
    private fun releaseFailedCodec() {
        val failed = codec
        codec = null
        failed?.let {
            BoundedCall.runQuietly(
                "encoder-release",
                5_000L,
                it::release,
            ) { line -> Log.w(TAG, line) }
        }
        val surface = encoderSurface
        if (surface != null) {
            runCatching { surface.release() }
        }
        encoderSurface = null
    }

    @Throws(IOException::class)
    private fun createConfigureStartSingle(format: MediaFormat) {
        codec = MediaCodec.createByCodecName(activeEncoderName)
        hcPacketiser = hcCodec?.let(::AnnexBPacketiser)
        var layeredConfigured = false
        // Captured before the catch below clears temporalLayeringRequested, so a rejected request
        // is not reported a second time as not_requested.
        val wantedTemporalLayering = temporalLayeringRequested
        if (temporalLayeringRequested) {
            // A configure rejected with temporal layering is retried once on a
            // fresh codec without the key.
            try {
                // MediaCodec requires the async callback to be set before configure.
                checkNotNull(codec).setCallback(codecCallback, worker)
                timedConfigure(checkNotNull(codec), format)
                layeredConfigured = true
            } catch (canary: Exception) {
                Log.w(
                    TAG,
                    "$activeEncoderName rejected temporal layering: ${canary.message}; " +
                        "encoding a single layer",
                )
                codec?.release()
                codec = null
                // Clearing the flag keeps later format rebuilds from asking for layering again; if
                // the report below refuses, it throws before a replacement codec is created.
                temporalLayeringRequested = false
                format.removeKey(MediaFormat.KEY_TEMPORAL_LAYERING)
                reportTemporalLayering(
                    requested = true,
                    effective = false,
                    encoder = activeEncoderName,
                    reason = "configure_rejected: ${canary.javaClass.simpleName}: ${canary.message.orEmpty()}",
                )
                codec = MediaCodec.createByCodecName(activeEncoderName)
            }
        }
        if (layeredConfigured) {
            reportTemporalLayering(true, true, activeEncoderName, "configure_accepted")
        } else if (!wantedTemporalLayering) {
            reportTemporalLayering(false, false, activeEncoderName, "not_requested")
        }
        val encoder = checkNotNull(codec)
        // A codec already configured with temporal layering is not configured again.
        if (!layeredConfigured) {
            encoder.setCallback(codecCallback, worker)
            timedConfigure(encoder, format)
        }
        // Debug raw input uses the encoder's CPU input buffers instead of a Surface.
        if (videoCodec.usesSurfaceInput && debugRawInputFile == null) {
            encoderSurface = encoder.createInputSurface()
        }
        // Vendor QP is applied between configure and start, on the configured codec.
        applyVendorQpRange(encoder, activeEncoderName)
        logEncoderCapabilities(encoder)
        encoder.start()
    }

    private fun startWithInitFallback() {
        // This format is discarded; the call only collects the optional keys that the chain may
        // drop one by one.
        val (_, restrictedKeys) = buildEncoderFormat(
            disabled = emptySet(),
            lowPriority = false,
        )
        val primary = videoCodec.encoderName
        // The primary encoder is tried before the alternates, each with restrictedKeys as the keys
        // that can be dropped.
        val plan = EncoderInitChain(listOf(primary) + alternateEncoderNames(), restrictedKeys)
        val outcome = try {
            // Only a CodecException yields an error code; any other failure maps to null.
            plan.run(::performEncoderInit) { error ->
                (error as? MediaCodec.CodecException)?.errorCode
            }
        } catch (chainFailure: EncoderInitExhausted) {
            Log.w(
                TAG,
                EncoderInitChain.benchmarkLine(
                    primary,
                    restrictedKeys,
                    outcome = null,
                    failure = chainFailure,
                ),
            )
            if (EncoderOptionalKey.TEMPORAL_LAYERING in restrictedKeys) {
                Log.w(
                    TAG,
                    TemporalLayeringReport.line(
                        requested = "android.generic.2",
                        effective = null,
                        encoder = primary,
                        reason = "encoder_init_failed",
                    ),
                )
            }
            // Rethrow the underlying cause when there is one.
            throw chainFailure.cause ?: chainFailure
        }
        Log.i(
            TAG,
            EncoderInitChain.benchmarkLine(primary, restrictedKeys, outcome, failure = null),
        )
        val effective = outcome.effective
        val temporalRequested = EncoderOptionalKey.TEMPORAL_LAYERING in restrictedKeys
        // Counts as dropped only when layering was requested to begin with.
        val temporalDropped = temporalRequested && EncoderOptionalKey.TEMPORAL_LAYERING in effective.dropped
        val temporalActive = temporalRequested && !temporalDropped
        val reportedEncoder = effective.encoder
        reportTemporalLayering(
            requested = temporalRequested,
            effective = temporalActive,
            encoder = reportedEncoder,
            reason =
                TemporalLayeringReport.initFallbackReason(
                    requested = temporalRequested,
                    dropped = temporalDropped,
                    initError = outcome.records.firstOrNull { it.error != null }?.error,
                ),
        )
        // Status is reported only when the outcome differs from the primary encoder with all keys
        // at realtime priority.
        if (effective.encoder != primary || effective.dropped.isNotEmpty() || effective.lowPriority) {
            onStatus(
                "Encoder fallback: requested $primary, using ${effective.encoder}" +
                    effective.dropped.takeIf { it.isNotEmpty() }
                        ?.let { keys -> ", without ${keys.joinToString("+") { it.label }}" }
                        .orEmpty() +
                    if (effective.lowPriority) ", low priority" else "",
            )
        }
    }

    private fun performEncoderInit(attempt: EncoderInitAttempt) {
        // Set the name before building the format, because the latency and vendor QP checks and
        // the slow-configure log all read activeEncoderName and must see this attempt's encoder.
        activeEncoderName = attempt.encoder
        val (format, _) = buildEncoderFormat(
            disabled = attempt.dropped,
            lowPriority = attempt.lowPriority,
        )
        // These hold whatever was created before a failure so the catch can release exactly that.
        var partiallyCreated: MediaCodec? = null
        var partiallyCreatedSurface: Surface? = null
        try {
            val createdCodec = MediaCodec.createByCodecName(attempt.encoder)
            partiallyCreated = createdCodec
            codec = createdCodec
            hcPacketiser = hcCodec?.let(::AnnexBPacketiser)
            // Register the callback before configure so early errors are delivered.
            createdCodec.setCallback(codecCallback, worker)
            // Configure and start run under a time bound.
            BoundedCall.run("encoder-configure", 10_000L) {
                timedConfigure(createdCodec, format)
            }
            if (videoCodec.usesSurfaceInput && debugRawInputFile == null) {
                partiallyCreatedSurface = createdCodec.createInputSurface()
                encoderSurface = partiallyCreatedSurface
            }
            // In this path a dropped VENDOR_QP skips the vendor call; createConfigureStartSingle
            // always calls it.
            if (EncoderOptionalKey.VENDOR_QP !in attempt.dropped) {
                applyVendorQpRange(createdCodec, attempt.encoder)
            }
            logEncoderCapabilities(createdCodec)
            BoundedCall.run("encoder-start", 10_000L) {
                createdCodec.start()
            }
        } catch (startFailure: Throwable) {
            // Fields are cleared before releasing so nothing else sees the failed codec, and the
            // rethrow lets the chain move to its next attempt.
            codec = null
            encoderSurface = null
            // Do not preserve a Surface reference bound to a closed/failed
            // codec; it may otherwise be treated as an available input.
            partiallyCreatedSurface?.let { surface -> runCatching { surface.release() } }
            partiallyCreated?.let { failedCodec ->
                BoundedCall.runQuietly(
                    "encoder-release",
                    5_000L,
                    failedCodec::release,
                ) { line -> Log.w(TAG, line) }
            }
            throw startFailure
        }
    }

    private fun timedConfigure(encoder: MediaCodec, format: MediaFormat) {
        val started = System.nanoTime()
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        // Example: 1_250_000_000 ns gives 1250 ms, which is above 800 and logged. The configure
        // itself is never aborted.
        val elapsedMs = (System.nanoTime() - started) / 1_000_000L
        if (elapsedMs > 800L) {
            Log.w(
                TAG,
                "BENCHMARK encoder_configure_slow: encoder=$activeEncoderName | " +
                    "ms=$elapsedMs | thresholdMs=800",
            )
        }
    }

    private companion object {
        private const val TAG = "BluetoothVideo"
    }
}
