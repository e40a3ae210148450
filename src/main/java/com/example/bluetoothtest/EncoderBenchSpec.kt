/*
 * Turns a map of launch extras into a checked request for an offline encoder comparison that reads
 * a raw I420 fixture and never opens a camera, and picks one encoder from the phone's candidates
 * by a codec token. It then checks that request against the chosen encoder's reported
 * capabilities. The result is a refusal list, the requested and effective parameter rows, and the
 * MediaCodec bitrate mode and rate-control choice. After the codec starts, its readback values
 * replace the placeholders that planning left in the effective rows. No step keeps state between
 * calls.
 */
package com.example.bluetoothtest

import android.media.MediaFormat
import java.util.Locale

/**
 * The offline encoder-comparison mode enabled by `test_encoder_bench`.
 *
 * [parse] validates the fixture extras, [resolveCodec] picks the encoder, and [plan] takes the
 * resolved capabilities and returns the effective parameters plus every refusal reason. Everything
 * is a pure function of its inputs.
 */
object EncoderBenchSpec {

    /**
     * The bench runs only when this key is set and the build is a debug build; see requested.
     */
    const val EXTRA = "test_encoder_bench"

    /** Keyframe interval used when the fixture declares none. */
    const val APP_KEY_FRAME_INTERVAL_SECONDS = 60
    /**
     * Upper bound for test_bench_duration_s in parse.
     */
    const val MAX_DURATION_SECONDS = 600

    const val MIME_AVC = MediaFormat.MIMETYPE_VIDEO_AVC
    const val MIME_HEVC = MediaFormat.MIMETYPE_VIDEO_HEVC
    const val MIME_VP9 = MediaFormat.MIMETYPE_VIDEO_VP9
    const val MIME_AV1 = MediaFormat.MIMETYPE_VIDEO_AV1

    /** libvpx-vp9's real-time `cpu-used` band; requested values outside it are refused. */
    val LIBVPX_CPU_USED = 5..9

    /** Comparison-only MIMEs; with no explicit mode they are planned as CBR. */
    fun isBenchOnlyMime(mime: String): Boolean = mime == MIME_HEVC || mime == MIME_AVC

    /**
     * A Boolean true, or the string "1" or "true" in any case, turns the bench on. A missing key
     * or an unreadable value such as "yes" gives null, which is not equal to true.
     */
    fun requested(debug: Boolean, extras: Map<String, Any>): Boolean =
        debug && extras.toBoolean(EXTRA) == true

    /**
     * Every check runs even after one fails, so a single call reports all bad extras together. A
     * request is returned only when the invalid list is empty.
     */
    fun parse(extras: Map<String, Any>): EncoderBenchParse {
        val invalid = mutableListOf<String>()
        // A value that is not a String counts the same as a missing path.
        val rawYuv = (extras["test_raw_yuv"] as? String)?.trim().orEmpty()
        if (rawYuv.isEmpty()) {
            invalid += "test_raw_yuv is required: the bench encodes the declared raw fixture and never uses a camera"
        }
        // A raw dimension of zero or below becomes null without adding an error; only a value that
        // is not an integer is reported.
        val rawWidth = extras.intOf("test_raw_width", invalid)?.takeIf { it > 0 }
        val rawHeight = extras.intOf("test_raw_height", invalid)?.takeIf { it > 0 }
        // An explicit test_width wins over the fixture width. Without test_width, width equals
        // rawWidth, so the geometry check in plan cannot fail on that axis.
        val width = extras.ranged("test_width", 2..8_192, invalid) ?: rawWidth
        val height = extras.ranged("test_height", 2..8_192, invalid) ?: rawHeight
        if (width != null && height != null) {
            // I420 halves chroma in both directions, so odd sizes are rejected: 641x480 fails,
            // 640x480 passes.
            if (width % 2 != 0 || height % 2 != 0) {
                invalid += "${width}x$height is not an even I420 geometry"
            }
        } else {
            invalid += "no geometry: pass test_width/test_height or test_raw_width/test_raw_height"
        }
        // The defaults of 30 fps, 400 kbps and 20 s apply only when the key is absent. A present
        // but out-of-range value gives null plus an error, not the default.
        val fps = extras.ranged("test_fps", 1..120, invalid, 30)
        val bitrateKbps = extras.ranged("test_bitrate_kbps", 1..100_000, invalid, 400)
        val bitrateMode = extras.parseMode(invalid)
        // These settings have no default; null means not requested and is later shown as none or
        // app_default.
        val intraRefresh = extras.ranged("test_intra_refresh_frames", 2..600, invalid)
        val keyFrame = extras.ranged("test_bench_keyframe_s", 1..3_600, invalid)
        val durationS = extras.ranged("test_bench_duration_s", 1..MAX_DURATION_SECONDS, invalid, 20)
        val libaomCpuUsed = extras.ranged("test_bench_libaom_cpu_used", 0..10, invalid)
        val libaomThreads = extras.ranged("test_bench_libaom_threads", 1..16, invalid)
        // A blank or non-String codec becomes null, which resolveCodec treats as auto.
        val codec = (extras["test_bench_codec"] as? String)?.trim()?.takeIf { it.isNotEmpty() }
        // When invalid is empty, none of these values is null, because each null above comes with
        // an error or a default. The null checks let the compiler narrow the types.
        if (invalid.isNotEmpty() || width == null || height == null || fps == null || bitrateKbps == null || durationS == null) {
            return EncoderBenchParse(null, invalid)
        }
        return EncoderBenchParse(
            EncoderBenchRequest(
                codec = codec,
                width = width,
                height = height,
                fps = fps,
                bitrateKbps = bitrateKbps,
                bitrateMode = bitrateMode,
                intraRefreshFrames = intraRefresh,
                keyFrameIntervalSeconds = keyFrame,
                durationSeconds = durationS,
                libaomCpuUsed = libaomCpuUsed,
                libaomThreads = libaomThreads,
                rawPath = rawYuv,
                rawWidth = rawWidth,
                rawHeight = rawHeight,
            ),
            emptyList(),
        )
    }

    /**
     * An absent key returns null with no error. A present value that cannot be read as an Int adds
     * an error and also returns null.
     */
    private fun Map<String, Any>.intOf(key: String, invalid: MutableList<String>): Int? {
        val value = this[key] ?: return null
        return value.toInt() ?: run {
            invalid += "$key is not an integer: $value"
            null
        }
    }

    private fun Map<String, Any>.ranged(
        key: String,
        range: IntRange,
        invalid: MutableList<String>,
        default: Int? = null,
    ): Int? {
        // A value that is not an integer also falls back to the default, but its error is already
        // recorded, so parse still fails.
        val parsed = intOf(key, invalid) ?: return default
        // For example, test_fps=0 records "test_fps=0 is outside 1..120" and returns null.
        return if (parsed !in range) {
            invalid += "$key=$parsed is outside ${range.first}..${range.last}"
            null
        } else {
            parsed
        }
    }

    /**
     * When test_bench_bitrate_mode is present, it alone decides the mode and test_bitrate_mode is
     * ignored. An unknown token or a non-String value records an error and falls back to AUTO.
     */
    private fun Map<String, Any>.parseMode(invalid: MutableList<String>): BenchBitrateMode {
        this["test_bench_bitrate_mode"]?.let {
            return (it as? String)?.let { raw -> BenchBitrateMode.fromToken(raw) } ?: run {
                invalid += "test_bench_bitrate_mode=$it is not auto|cq|vbr|cbr|cbr_fd|encoder_default"
                BenchBitrateMode.AUTO
            }
        }
        val legacy = this["test_bitrate_mode"] ?: return BenchBitrateMode.AUTO
        // The legacy key takes a numeric codec mode. A number that maps to nothing, or that maps
        // to AUTO, is rejected with the same message.
        val mode = legacy.toInt()?.let(BenchBitrateMode::fromCodecMode)
        if (mode == null || mode == BenchBitrateMode.AUTO) {
            invalid += "test_bitrate_mode=$legacy is not 0 (CQ), 1 (VBR), 2 (CBR) or 3 (CBR_FD)"
            return BenchBitrateMode.AUTO
        }
        return mode
    }

    // --- codec / mode resolution ---------------------------------------------------------

    /** Resolves the requested codec token against [candidates]; the first matching candidate wins. */
    fun resolveCodec(
        token: String?,
        candidates: List<BenchCodecCandidate>,
    ): Pair<BenchCodecCandidate?, String?> {
        // Matching is case-insensitive on the trimmed token. A null token becomes "", which
        // selects auto.
        val key = token?.trim()?.lowercase(Locale.ROOT).orEmpty()
        // Within each branch, candidate order decides the winner. vp9 skips native libvpx
        // candidates. auto skips both bench-only and libvpx candidates, so HEVC, AVC and libvpx
        // are used only when named. An unknown token is compared with each encoderName, ignoring
        // case.
        val found = when (key) {
            // SVT-AV1 is not in this build. Asking for it blocks the run instead of substituting
            // another encoder.
            "svt-av1", "svt_av1", "svtav1" -> return null to
                "svt_av1_not_built: SVT-AV1 is not in this build; add it before comparing"
            "h265", "hevc", "video/hevc", "h.265" -> candidates.firstOrNull { it.mime == MIME_HEVC }
            "h264", "avc", "video/avc", "h.264" -> candidates.firstOrNull { it.mime == MIME_AVC }
            "av1", "video/av01", "video/av1" -> candidates.firstOrNull { it.mime == MIME_AV1 }
            "vp9", "video/x-vnd.on2.vp9" -> candidates.firstOrNull { it.mime == MIME_VP9 && !it.nativeLibvpx }
            "libaom", "libaom-native" -> candidates.firstOrNull { it.nativeLibaom }
            "libvpx", "libvpx-vp9" -> candidates.firstOrNull { it.nativeLibvpx }
            "", "auto" -> candidates.firstOrNull { !it.benchOnly && !it.nativeLibvpx }
            else -> candidates.firstOrNull { it.encoderName.equals(token?.trim(), ignoreCase = true) }
        }
        return if (found != null) {
            found to null
        } else {
            null to "codec_unavailable: no encoder on this phone matches '${token ?: "auto"}'"
        }
    }

    // --- planning ------------------------------------------------------------------------

    fun requestedPairs(request: EncoderBenchRequest): List<Pair<String, String>> = listOf(
        "codec" to (request.codec ?: "auto"),
        "width" to request.width.toString(),
        "height" to request.height.toString(),
        "fps" to request.fps.toString(),
        "bitrate_kbps" to request.bitrateKbps.toString(),
        "mode" to request.bitrateMode.token,
        "intra_refresh_frames" to (request.intraRefreshFrames?.toString() ?: "none"),
        "keyframe_s" to (request.keyFrameIntervalSeconds?.toString() ?: "app_default"),
        "duration_s" to request.durationSeconds.toString(),
        "libaom_cpu_used" to (request.libaomCpuUsed?.toString() ?: "app_default"),
        "libaom_threads" to (request.libaomThreads?.toString() ?: "app_default"),
    )

    /** Plans one run: every refusal reason plus the effective parameters. An empty refusal list
     *  means the run may start. */
    fun plan(request: EncoderBenchRequest, caps: EncoderBenchCaps): EncoderBenchPlan {
        // Refusals accumulate, and the effective parameters are still built even when the run is
        // refused, so both can be reported.
        val refusals = mutableListOf<String>()
        // For HEVC/AVC on a MediaCodec encoder an omitted mode means an explicit CBR; an explicit
        // request is kept as it is.
        val implicitCbr = !caps.native && isBenchOnlyMime(caps.mime) &&
            request.bitrateMode == BenchBitrateMode.AUTO
        // Example: HEVC on a MediaCodec encoder with no mode becomes CBR. The same request on a
        // native encoder stays AUTO.
        val effectiveMode = when {
            implicitCbr -> BenchBitrateMode.CBR
            else -> request.bitrateMode
        }
        val modeName = effectiveMode.token

        // Native encoders get no MediaCodec bitrate mode, so only CQ, intra-refresh and cpu-used
        // are checked here.
        if (caps.native) {
            // Native encoders have no CQ mode and no MediaFormat intra-refresh; refuse instead of
            // measuring something other than what was requested.
            if (effectiveMode == BenchBitrateMode.CQ) {
                refusals += "mode_unsupported: ${caps.encoderName} has no CQ mode here"
            }
            if (request.intraRefreshFrames != null) {
                refusals += "intra_refresh_unsupported: ${caps.encoderName} has no MediaFormat intra-refresh"
            }
            // libvpx only takes cpu-used within its real-time band; anything else is refused.
            val cpuUsed = request.libaomCpuUsed
            // The libaom cpu-used value is reused for libvpx. Parse allows 0..10, but libvpx
            // refuses values such as 4 or 10; libaom native accepts the whole parsed range.
            if (caps.nativeLibvpx && cpuUsed != null && cpuUsed !in LIBVPX_CPU_USED) {
                refusals += "libaom_cpu_used_out_of_range: ${caps.encoderName} real-time cpu-used is " +
                    "${LIBVPX_CPU_USED.first}..${LIBVPX_CPU_USED.last}, requested $cpuUsed"
            }
        } else {
            // On a MediaCodec encoder, the libaom knobs are refused rather than ignored.
            if (request.libaomCpuUsed != null) {
                refusals += "libaom_cpu_used_requires_libaom_native"
            }
            if (request.libaomThreads != null) {
                refusals += "libaom_threads_requires_libaom_native"
            }
            if (effectiveMode == BenchBitrateMode.ENCODER_DEFAULT && caps.supportedModes.isNotEmpty()) {
                // encoder_default is only accepted for an encoder that declares no bitrate mode.
                refusals += "mode_unsupported: encoder_default is only for an encoder that declares no " +
                    "bitrate mode; ${caps.encoderName} declares ${caps.supportedModes.sorted().joinToString(",") { modeToken(it) }}"
            }
            // When the effective mode carries a codec mode, the encoder must list it in
            // supportedModes. A CBR that came from implicitCbr gets a hint telling the user to
            // request a mode explicitly.
            val wanted = effectiveMode.codecMode
            if (wanted != null && wanted !in caps.supportedModes) {
                refusals += "mode_unsupported: ${caps.encoderName} does not report bitrate mode $modeName " +
                    "(supports ${caps.supportedModes.sorted().joinToString(",") { modeToken(it) }})" +
                    // An explicit request is never substituted.
                    (if (implicitCbr) "; hevc/avc default to an explicit cbr, request another mode to override" else "")
            }
        }
        // Only an explicit false refuses; null, meaning the encoder did not say, lets the run go
        // ahead.
        if (caps.sizeAndRateSupported == false) {
            refusals += "size_unsupported: ${caps.encoderName} reports ${request.width}x${request.height} " +
                "at ${request.fps} fps as unsupported"
        }
        // The bench never rescales the fixture.
        if (request.rawWidth != null && request.rawHeight != null &&
            (request.rawWidth != request.width || request.rawHeight != request.height)) {
            // Example: a 640x480 fixture with test_width=1280 and test_height=720 is refused. The
            // check runs only when both fixture dimensions are declared.
            refusals += "geometry_mismatch: fixture is ${request.rawWidth}x${request.rawHeight} but " +
                "${request.width}x${request.height} was requested; the bench never rescales"
        }

        // Native encoders receive no MediaCodec mode; MediaCodec encoders get the effective mode's
        // codec mode, if it has one.
        val encoderMode = if (caps.native) null else effectiveMode.codecMode
        // AUTO and ENCODER_DEFAULT leave rate control automatic. CQ is planned with CBR rate
        // control, just as CBR is.
        val rateControl = when (effectiveMode) {
            BenchBitrateMode.AUTO, BenchBitrateMode.ENCODER_DEFAULT -> EncoderRateControl.AUTOMATIC
            BenchBitrateMode.VBR -> EncoderRateControl.VBR
            BenchBitrateMode.CBR_FD -> EncoderRateControl.CBR_FD
            BenchBitrateMode.CBR, BenchBitrateMode.CQ -> EncoderRateControl.CBR
        }
        // An implicit CBR shows as cbr(bench_default). AUTO shows as auto(...) around the
        // encoder's default mode token, or encoder_default when the encoder reports none.
        val effectiveModeToken = when {
            implicitCbr -> "cbr(bench_default)"
            effectiveMode == BenchBitrateMode.AUTO ->
                "auto(${caps.defaultMode?.let(::modeToken) ?: "encoder_default"})"
            else -> modeName
        }
        // The rate adjuster keeps the app default only for AUTO on a MediaCodec encoder.
        val adjusterAuto = effectiveMode == BenchBitrateMode.AUTO && !caps.native
        // effectiveAfterStart rewrites rows by their key strings, so renaming a key here means
        // renaming it there as well.
        val effective = listOf(
            "codec" to caps.encoderName,
            "mime" to caps.mime,
            "hardware" to caps.hardware.toString(),
            "width" to request.width.toString(),
            "height" to request.height.toString(),
            "fps" to request.fps.toString(),
            "bitrate_kbps" to request.bitrateKbps.toString(),
            "mode" to effectiveModeToken,
            "rate_adjuster" to (if (adjusterAuto) "app_default" else "off"),
            "intra_refresh_frames" to when {
                // pending_readback is a placeholder that effectiveAfterStart replaces after the
                // codec starts.
                request.intraRefreshFrames == null -> "none"
                // Only an explicit false marks the feature unsupported; null stays pending.
                caps.intraRefreshFeature == false -> "requested_feature_unsupported"
                else -> "pending_readback"
            },
            "keyframe_s" to (request.keyFrameIntervalSeconds ?: APP_KEY_FRAME_INTERVAL_SECONDS).toString(),
            // Native only: effectiveAfterStart replaces these with the values read back from the codec.
            "libaom_cpu_used" to (if (caps.native) request.libaomCpuUsed?.toString() ?: "app_governor" else "n/a"),
            "libaom_threads" to (if (caps.native) request.libaomThreads?.toString() ?: "app_default" else "n/a"),
        )
        // The requested row is rebuilt from the request, so it always shows what was asked,
        // independent of the refusals.
        return EncoderBenchPlan(refusals, requestedPairs(request), effective, encoderMode, rateControl)
    }

    /** The running facts merged after start; [plan] emitted placeholders for them. */
    internal fun effectiveAfterStart(
        plan: EncoderBenchPlan,
        request: EncoderBenchRequest,
        readback: EncoderBenchReadback,
    ): List<Pair<String, String>> = plan.effective.map { (key, value) ->
        key to when (key) {
            "mode" -> value + (readback.outputBitrateMode?.let { "|reported:${modeToken(it)}" } ?: "")
            "bitrate_kbps" -> value + (readback.outputBitrateBps?.let { "|reported:${it / 1000}" } ?: "")
            "intra_refresh_frames" -> when {
                // When intra-refresh was requested, the readback replaces whichever placeholder
                // plan wrote, even requested_feature_unsupported.
                request.intraRefreshFrames == null -> value
                // The period the codec reports after configure; without one the row says not_reported.
                readback.outputIntraRefreshPeriod != null -> "applied:${readback.outputIntraRefreshPeriod}"
                else -> "not_reported(requested ${request.intraRefreshFrames})"
            }
            "libaom_cpu_used" -> readback.libaomCpuUsed?.toString() ?: value
            "libaom_threads" -> readback.libaomThreads?.toString() ?: value
            else -> value
        }
    }

    /**
     * A codec mode with no matching BenchBitrateMode is shown as mode followed by the number, for
     * example mode7.
     */
    fun modeToken(codecMode: Int): String = BenchBitrateMode.fromCodecMode(codecMode)?.token
        ?: "mode$codecMode"

    /**
     * A Long is accepted only inside Int range, and a String is trimmed before parsing. Other
     * types, such as a Double 30.0, give null and are reported as not an integer.
     */
    private fun Any.toInt(): Int? = when (this) {
        is Int -> this
        is Long -> if (this in Int.MIN_VALUE..Int.MAX_VALUE) toInt() else null
        is String -> trim().toIntOrNull()
        else -> null
    }

    /**
     * Parsing of a boolean extra: a String is trimmed and lowercased, so " TRUE " counts as true.
     */
    private fun Map<String, Any>.toBoolean(key: String): Boolean? = when (val raw = this[key]) {
        is Boolean -> raw
        is String -> when (raw.trim().lowercase(Locale.ROOT)) {
            "1", "true" -> true
            "0", "false" -> false
            else -> null
        }
        else -> null
    }

    /** Renders pairs as a `[key=value;...]` bracket. */
    fun bracket(pairs: List<Pair<String, String>>): String =
        pairs.joinToString(";", prefix = "[", postfix = "]") { (k, v) ->
            "$k=${v.replace(';', ',').replace(']', ')')}"
        }
}
