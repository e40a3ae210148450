/*
 * Declares codec policy entries as data and answers decoder-start and encoder-bitrate questions
 * from the device policy set. Each boolean or value lookup gathers policy effects of one type in
 * one of two ways. With device traits, it asks DeviceFamilyPolicy to resolve the active entries.
 * Without traits, it scans every entry and keeps those that are not proposed, are universal and
 * are not switched off. decoderInitCandidates builds the ordered decoder names one start tries,
 * and decoderSelectionReason labels the one that started. The lookups read DeviceFamilyPolicy's
 * switched-off set on each call, so nothing is cached here.
 */
package com.example.bluetoothtest

// Codec policy entries and lookups: decoder initialisation fallback, recoverable decoder re-creation,
// release-instead-of-flush, vendor low-latency keys, stall watchdog and bounded release.
object CodecPolicy {
    private const val MEDIA3 =
        "https://github.com/androidx/media/blob/8c6678b657ede1e7883fc164ef73ed483c7796c3/" +
            "libraries/exoplayer/src/main/java/androidx/media3/exoplayer/"

    private const val REVIEWED = "2026-10-10"

    private const val WEBRTC = "https://webrtc.googlesource.com/src/+/42995c384b59f0da002a6078d4a0320af39a16b8/"

    /**
     * Source citations referenced only from the entries' sources lists. Each pairs a kind with a
     * location and a one-line summary, and no lookup in this object reads them.
     */
    private val MEDIA3_INIT_FALLBACK = PolicySource(
        PolicySourceKind.GOOGLE_OPEN_SOURCE,
        "${MEDIA3}mediacodec/MediaCodecRenderer.java#L1295-L1360",
        "maybeInitCodecWithFallback: a decoder that throws in create/configure/start is released and the " +
            "next decoder for the format is tried; the first failure stays the reported cause. Media3 makes " +
            "it opt-in (setEnableDecoderFallback) because a file player can show an error; a live call " +
            "cannot.",
    )
    private val MEDIA3_RECOVERABLE = PolicySource(
        PolicySourceKind.GOOGLE_OPEN_SOURCE,
        "${MEDIA3}mediacodec/MediaCodecRenderer.java#L994-L1003",
        "a MediaCodec.CodecException with isRecoverable() releases the codec so the next render re-creates " +
            "it",
    )
    private val CODEC_EXCEPTION_DOC = PolicySource(
        PolicySourceKind.API_REFERENCE,
        "https://developer.android.com/reference/android/media/MediaCodec.CodecException#isRecoverable()",
        "isRecoverable(): the codec cannot continue but can be recovered by stop(), configure() and " +
            "start(); isTransient(): retry later; neither: release and create a new codec",
    )
    private val WEBRTC_ADJUSTER_CHOICE = PolicySource(
        PolicySourceKind.GOOGLE_OPEN_SOURCE,
        "${WEBRTC}sdk/android/api/org/webrtc/HardwareVideoEncoderFactory.java#254",
        "createBitrateAdjuster: names starting OMX.Exynos. get DynamicBitrateAdjuster for VP8 " +
            "and FramerateBitrateAdjuster for VP9/H.264; every other encoder gets " +
            "BaseBitrateAdjuster (no correction)",
    )
    private val WEBRTC_FRAMERATE_ADJUSTER = PolicySource(
        PolicySourceKind.GOOGLE_OPEN_SOURCE,
        "${WEBRTC}sdk/android/src/java/org/webrtc/FramerateBitrateAdjuster.java#14",
        "'Used with hardware codecs that assume the framerate never changes': the codec keeps " +
            "its configured frame rate and the bitrate is scaled by configured / current FPS, " +
            "so it corrects UNDERshoot after a frame-rate drop",
    )

    /** Upper bound on decoder initialisation attempts per decoder start. */
    const val MAX_DECODER_INIT_ATTEMPTS = 3

    /**
     * Carries the DecoderInitFallback effect that decoderInitFallbackEnabled collects. It has no
     * component matcher, so that method's component == null filter keeps it. The text fields
     * describe the behaviour and are not read by any lookup here.
     */
    val DECODER_INIT_FALLBACK = DevicePolicyEntry(
        id = "decoder-init-fallback",
        title = "Decoder initialisation falls back to the next decoder for the format",
        matcher = DeviceMatcher(),
        effects = listOf(DecoderInitFallback),
        behaviour = "User sessions without an explicit decoder request: when the chosen video decoder " +
            "throws while it is created, configured or started (for example hardware instances exhausted), " +
            "release it and try the next decoder that supports the format (hardware first; at most " +
            "$MAX_DECODER_INIT_ATTEMPTS attempts). A policy-forced software decoder falls back only to other " +
            "software decoders. DEBUG test_decoder requests and benchmark launches never fall back. Every " +
            "start logs BENCHMARK decoder requested=/effective=/reason=.",
        sources = listOf(MEDIA3_INIT_FALLBACK),
        sourceStatus = PolicySourceStatus.OFFICIAL,
        evidence = listOf("none: no local decoder initialisation failure recorded; failure path only"),
        confidence = PolicyConfidence.MEDIUM,
        reviewed = REVIEWED,
        origin = "Compatibility audit 2026-10-10 (VideoStreamDecoder tried one decoder and failed the " +
            "stream)",
        confidenceNote = "Media3 mechanism; nothing changes when the first decoder starts",
        area = PolicyArea.CODEC,
        validation = PolicyValidation.UPSTREAM_DOCUMENTED,
        fallback = "Off, or any benchmark launch: the former single choice (requested decoder if it " +
            "supports the format, else the framework's) and the former failure.",
    )

    /**
     * Its maxAttempts = 2 is the cap recoverableReinitAllowed compares against. Per-call attempt
     * counts 0 and 1 pass, and 2 is refused unless another active entry supplies a higher cap.
     */
    val RECOVERABLE_CODEC_EXCEPTION = DevicePolicyEntry(
        id = "codec-exception-recoverable-reinit",
        title = "Recoverable decoder CodecException re-creates the call decoder",
        matcher = DeviceMatcher(),
        effects = listOf(RecoverableDecoderReinit(maxAttempts = 2)),
        behaviour = "A private-call video decoder that fails with a CodecException whose " +
            "isRecoverable() is true is closed and re-created at the next keyframe (at most twice per " +
            "call), as c2.android.vp9.decoder already is; audio and the call stay up.",
        sources = listOf(MEDIA3_RECOVERABLE, CODEC_EXCEPTION_DOC),
        sourceStatus = PolicySourceStatus.OFFICIAL,
        evidence = listOf("none: only c2.android.vp9.decoder failures were recorded (three_phone_2026-10-01)"),
        confidence = PolicyConfidence.MEDIUM,
        reviewed = REVIEWED,
        origin = "Compatibility audit 2026-10-10 (generalises " +
            "c2-android-vp9-decoder-in-place-recovery)",
        confidenceNote = "documented API contract; stream receivers still end on a decoder failure",
        area = PolicyArea.CODEC,
        validation = PolicyValidation.UPSTREAM_DOCUMENTED,
        fallback = "Off: only the component rule c2-android-vp9-decoder-in-place-recovery recovers; others " +
            "end the call.",
    )

    /**
     * Has no effects and is marked proposed, so no lookup in this object acts on it. The
     * traits-free scans skip proposed entries, and an empty effects list contributes nothing
     * either way. The arm's arithmetic lives in framerateAdjusterScope and framerateAdjustedBps.
     */
    val EXYNOS_FRAMERATE_ADJUSTER_ARM = DevicePolicyEntry(
        id = "omx-exynos-framerate-adjuster-arm",
        title = "OMX.Exynos VP9/H.264: WebRTC FramerateBitrateAdjuster A/B arm",
        matcher = DeviceMatcher(),
        effects = emptyList(),
        behaviour = "With DEBUG test_encoder_framerate_adjuster=true, an OMX.Exynos. VP9 or H.264 " +
            "encoder keeps its configured FPS and is asked for target x configured / delivered FPS " +
            "(WebRTC FramerateBitrateAdjuster; delivered = encoded frames in the last second of " +
            "output timestamps, re-applied at most once per second) instead of the measured " +
            "EncoderBitrateAdjuster.",
        sources = listOf(WEBRTC_ADJUSTER_CHOICE, WEBRTC_FRAMERATE_ADJUSTER),
        sourceStatus = PolicySourceStatus.PARTIAL,
        evidence = listOf(
            "DECISIONS row 73f517c5 -> b5ebe110 (OMX.Exynos.VP9 291-481 kbps for 300: overshoot)",
            "benchmarks/runs/xpair-s24m31-431d40dc (M31 OMX.Exynos.VP9 720 kbps for a 401-515 kbps target)",
        ),
        confidence = PolicyConfidence.LOW,
        reviewed = REVIEWED,
        origin = "Compatibility audit 2026-10-10 (A/B arm for the proposal " +
            "omx-exynos-vp9-framerate-bitrate-adjuster)",
        component = CodecComponentMatcher(prefixes = setOf("OMX.Exynos.")),
        proposed = true,
        confidenceNote = "WebRTC scope is exact; it targets undershoot after FPS drops, while our " +
            "measured M31 problem is overshoot at a fixed FPS (KEY_MAX_FPS_TO_ENCODER already caps the " +
            "cadence), so the measured DynamicBitrateAdjuster port stays the default",
        area = PolicyArea.CODEC,
        validation = PolicyValidation.EXPERIMENTAL,
        fallback = "Off (default): EncoderBitrateAdjuster (DynamicBitrateAdjuster port) as today.",
    )

    /**
     * The entries declared here come first, then every DecoderPolicyEntries entry is spread in
     * after them. No de-duplication by id happens at this point.
     */
    val entries = listOf(
        DECODER_INIT_FALLBACK,
        RECOVERABLE_CODEC_EXCEPTION,
        EXYNOS_FRAMERATE_ADJUSTER_ARM,
        *DecoderPolicyEntries.entries.toTypedArray(),
    )

    /**
     * Candidate chain for one decoder start. With fallback off it is the single former choice (the requested
     * decoder if supported, else the first low-latency hardware decoder when one goes first, else the
     * framework's default). With fallback on and no request it is the low-latency hardware decoders (when
     * [lowLatencyFirst]; alias-excluded, in discovery order), then the framework default, then the other
     * non-alias supporting decoders, hardware before software. An explicit request keeps only the requested
     * decoder; a software-protection request falls back only to software decoders. Duplicates
     * (case-insensitive) are removed and the chain is capped at [MAX_DECODER_INIT_ATTEMPTS].
     */
    internal fun decoderInitCandidates(
        requested: String?,
        request: DecoderRequest,
        frameworkChoice: String?,
        supporting: List<DecoderOption>,
        fallback: Boolean,
        lowLatencyFirst: Boolean = false,
    ): List<String> {
        // Case-insensitive lookup of the requested name among the supporting decoders. An
        // unsupported name becomes null, which the fallback-off return and the EXPLICIT branch
        // both simply drop.
        val requestedMatch = requested?.let { name ->
            supporting.firstOrNull { it.name.equals(name, ignoreCase = true) }
        }
        // Low-latency hardware decoders go first only when nothing was requested
        val lowLatencyHardware = if (lowLatencyFirst && request == DecoderRequest.NONE && requestedMatch == null) {
            // Aliases are excluded so one component is not listed again under a second name. Order
            // follows the supporting list, which the caller supplies in discovery order.
            supporting.filter { !it.alias && it.hardware && it.lowLatency }.map { it.name }
        } else {
            emptyList()
        }
        // With fallback off the chain has at most one name: the supported requested decoder, else
        // the first low-latency hardware decoder, else the framework choice. It is empty when all
        // three are null. Example: unsupported request, no low-latency hardware, framework F gives
        // [F].
        if (!fallback) return listOfNotNull(requestedMatch?.name ?: lowLatencyHardware.firstOrNull() ?: frameworkChoice)
        // Alias filtering applies only to the fallback lists. frameworkChoice and the requested
        // match are used as given, even when they are alias entries.
        val usable = supporting.filter { !it.alias }
        val ordered = when (request) {
            // An explicit request adds nothing else, so an explicit name the format does not
            // support yields an empty chain and the start fails outright.
            DecoderRequest.EXPLICIT -> listOfNotNull(requestedMatch?.name)
            // The supported requested decoder leads, followed by software-only decoders in
            // supporting order. The framework choice and hardware decoders are never added on this
            // path.
            DecoderRequest.SOFTWARE_PROTECTION ->
                listOfNotNull(requestedMatch?.name) + usable.filter { it.softwareOnly }.map { it.name }
            // Example: supporting [A hardware low-latency, B software, C hardware], framework C,
            // lowLatencyFirst set. This orders to [A, C, A, C, B], which de-duplicates to [A, C,
            // B].
            DecoderRequest.NONE ->
                lowLatencyHardware + listOfNotNull(frameworkChoice) +
                    // stable sort keeps platform discovery order inside the hardware / software groups
                    usable.sortedBy { if (it.hardware) 0 else 1 }.map { it.name }
        }
        // Keeps the first occurrence of each name, ignoring case. The earliest position therefore
        // wins: low-latency first, then the framework choice, then the sorted rest.
        val distinct = buildList<String> {
            ordered.forEach { name -> if (none { it.equals(name, ignoreCase = true) }) add(name) }
        }
        // The cap is applied after de-duplication, so up to three distinct names are tried. Names
        // past the third are dropped even if they support the format.
        return distinct.take(MAX_DECODER_INIT_ATTEMPTS)
    }

    /** Short cause code for one decoder start: `all-failed`, `requested`, `requested-unsupported`,
     * `low-latency-first`, `framework`, `software-fallback` or `fallback` (the reason= in BENCHMARK decoder). */
    internal fun decoderSelectionReason(
        requested: String?,
        request: DecoderRequest,
        effective: String?,
        attempt: Int,
        lowLatencyReordered: Boolean = false,
    ): String = when {
        // Branch order matters. A null effective name means every candidate failed, and this is
        // tested before any name comparison.
        effective == null -> "all-failed"
        requested != null && effective.equals(requested, ignoreCase = true) -> "requested"
        // attempt is the index of the candidate that started. A request that did not win at index
        // 0 was not in the chain, because decoderInitCandidates drops unsupported requests. Later
        // indices with a request fall through to the branches below.
        requested != null && attempt == 0 -> "requested-unsupported"
        request == DecoderRequest.SOFTWARE_PROTECTION -> "software-fallback"
        // lowLatencyReordered comes from the caller and only relabels the first candidate. For
        // example, attempt 0 with the flag gives low-latency-first and without it gives framework;
        // any non-zero attempt outside software protection gives fallback.
        attempt == 0 && lowLatencyReordered -> "low-latency-first"
        attempt == 0 -> "framework"
        else -> "fallback"
    }

    /** Whether decoder initialisation fallback is active for [traits]; benchmark launches never fall back.
     * Without traits only universal, non-component entries that are not switched off count. */
    fun decoderInitFallbackEnabled(
        traits: DeviceTraits? = null,
        benchmarkLaunch: Boolean = DebugTunables.benchmarkLaunch,
    ): Boolean {
        // The benchmark check comes before any policy lookup, so a benchmark launch returns false
        // even when an entry carrying the effect is active.
        if (benchmarkLaunch) return false
        val effects = if (traits != null) {
            // With traits, resolution alone decides which entries are active; only entries without
            // a component matcher contribute.
            DeviceFamilyPolicy.resolve(traits).active
                .filter { it.component == null }
                .flatMap { it.effects }
                .filterIsInstance<DecoderInitFallback>()
        } else {
            // Without traits, an entry counts only if it is not proposed, not component-scoped and
            // universal, and neither its id nor "all" is in the switched-off set.
            val off = DeviceFamilyPolicy.switchedOff
            DeviceFamilyPolicy.entries
                .filter {
                    !it.proposed && it.component == null && it.matcher.universal &&
                        "all" !in off && it.id !in off
                }
                .flatMap { it.effects }
                .filterIsInstance<DecoderInitFallback>()
        }
        // One DecoderInitFallback effect is enough. No parameters are read from it.
        return effects.isNotEmpty()
    }

    /** True when [decoderName] (a `.decoder` component) must be released instead of flushed and reused,
     * because an active entry whose component matcher names it asks for it. */
    fun releaseInsteadOfFlush(decoderName: String, traits: DeviceTraits? = null): Boolean {
        // Names without ".decoder", encoders for example, return false before any policy is
        // consulted.
        if (!decoderName.contains(".decoder", ignoreCase = true)) return false
        val off = DeviceFamilyPolicy.switchedOff
        val effects = if (traits != null) {
            // Unlike the start-wide lookups, this passes the switched-off set into resolve. Only
            // entries whose component matcher names this decoder contribute.
            DeviceFamilyPolicy.resolve(traits, off).active
                .filter { it.component?.matches(decoderName) == true }
                .flatMap { it.effects }
                .filterIsInstance<ReleaseCodecInsteadOfFlush>()
        } else {
            DeviceFamilyPolicy.entries
                .filter {
                    // Switch-off is tested through DevicePolicyOff.isOff here rather than by
                    // direct membership of the id or "all".
                    !it.proposed && it.matcher.universal && !DevicePolicyOff.isOff(it.id, off) &&
                        it.component?.matches(decoderName) == true
                }
                .flatMap { it.effects }
                .filterIsInstance<ReleaseCodecInsteadOfFlush>()
        }
        return effects.isNotEmpty()
    }

    /** The vendor low-latency key this decoder needs before configure, or null.
     * Resolved from whichever entry's component matcher names the codec. */
    fun vendorLowLatencyKey(decoderName: String, traits: DeviceTraits? = null): String? {
        // This guard is looser than releaseInsteadOfFlush's. Any name containing "decoder" passes,
        // with or without a leading dot.
        if (!decoderName.contains("decoder", ignoreCase = true)) return null
        val off = DeviceFamilyPolicy.switchedOff
        val effects = if (traits != null) {
            DeviceFamilyPolicy.resolve(traits, off).active
                .filter { it.component?.matches(decoderName) == true }
                .flatMap { it.effects }
                .filterIsInstance<VendorDecoderLowLatencyKey>()
        } else {
            DeviceFamilyPolicy.entries
                .filter {
                    !it.proposed && it.matcher.universal && !DevicePolicyOff.isOff(it.id, off) &&
                        it.component?.matches(decoderName) == true
                }
                .flatMap { it.effects }
                .filterIsInstance<VendorDecoderLowLatencyKey>()
        }
        // If several matching entries supply a key, the first in resolution or entries order wins.
        // null means no vendor key is set before configure.
        return effects.firstOrNull()?.key
    }

    /** Whether the decoder stall watchdog is active for [traits] (universal entries without traits). */
    fun stallWatchdogEnabled(traits: DeviceTraits? = null): Boolean {
        val effects = if (traits != null) {
            // Selection matches decoderInitFallbackEnabled but has no benchmark gate, so a
            // benchmark launch can still have the watchdog on.
            DeviceFamilyPolicy.resolve(traits).active
                .filter { it.component == null }
                .flatMap { it.effects }
                .filterIsInstance<DecoderStallWatchdog>()
        } else {
            val off = DeviceFamilyPolicy.switchedOff
            DeviceFamilyPolicy.entries
                .filter {
                    !it.proposed && it.component == null && it.matcher.universal &&
                        "all" !in off && it.id !in off
                }
                .flatMap { it.effects }
                .filterIsInstance<DecoderStallWatchdog>()
        }
        return effects.isNotEmpty()
    }

    /** Smallest active bounded-release cap, or null when off. */
    fun boundedReleaseTimeoutMs(traits: DeviceTraits? = null): Long? {
        val effects = if (traits != null) {
            DeviceFamilyPolicy.resolve(traits).active
                .filter { it.component == null }
                .flatMap { it.effects }
                .filterIsInstance<BoundedDecoderRelease>()
        } else {
            val off = DeviceFamilyPolicy.switchedOff
            DeviceFamilyPolicy.entries
                .filter {
                    !it.proposed && it.component == null && it.matcher.universal &&
                        "all" !in off && it.id !in off
                }
                .flatMap { it.effects }
                .filterIsInstance<BoundedDecoderRelease>()
        }
        // Several active caps combine to the smallest; for example, 500 and 2000 give 500. No
        // BoundedDecoderRelease effect gives null, meaning release is unbounded.
        return effects.minOfOrNull { it.timeoutMs }
    }

    /** Whether a recoverable decoder exception may re-create its codec, given the attempts already used
     * in this call. */
    fun recoverableReinitAllowed(recoverable: Boolean, attempts: Int, traits: DeviceTraits? = null): Boolean {
        // A non-recoverable exception is refused before any policy lookup, whatever the attempt
        // count.
        if (!recoverable) return false
        val effects = if (traits != null) {
            DeviceFamilyPolicy.resolve(traits).active
                .filter { it.component == null }
                .flatMap { it.effects }
                .filterIsInstance<RecoverableDecoderReinit>()
        } else {
            val off = DeviceFamilyPolicy.switchedOff
            DeviceFamilyPolicy.entries
                .filter {
                    !it.proposed && it.component == null && it.matcher.universal &&
                        "all" !in off && it.id !in off
                }
                .flatMap { it.effects }
                .filterIsInstance<RecoverableDecoderReinit>()
        }
        // Re-creation is allowed when any active cap exceeds the attempts already used, so the
        // largest cap governs. If no entry supplies the effect, the result is false.
        return effects.any { attempts < it.maxAttempts }
    }

    /** True for an OMX.Exynos. VP9 or H.264 encoder, the scope of WebRTC's FramerateBitrateAdjuster. */
    fun framerateAdjusterScope(encoderName: String, mimeType: String): Boolean =
        encoderName.startsWith("OMX.Exynos.", ignoreCase = true) &&
            (mimeType.equals("video/x-vnd.on2.vp9", ignoreCase = true) ||
                mimeType.equals("video/avc", ignoreCase = true))

    /** WebRTC FramerateBitrateAdjuster formula: the target scaled by configured/delivered FPS, clamped to the
     * positive Int range; a non-positive configured or delivered FPS keeps the target. */
    fun framerateAdjustedBps(targetBps: Int, configuredFps: Int, currentFps: Int): Int =
        if (configuredFps <= 0 || currentFps <= 0) targetBps
        else (targetBps.toLong() * configuredFps / currentFps)
            .coerceIn(1, Int.MAX_VALUE.toLong()).toInt()

    // Effects of type T from the active non-component entries, or from the universal entries without traits
    private inline fun <reified T : DevicePolicyEffect> effectsFor(traits: DeviceTraits?): List<T> =
        if (traits != null) {
            DeviceFamilyPolicy.resolve(traits).active
                .filter { it.component == null }
                .flatMap { it.effects }
                .filterIsInstance<T>()
        } else {
            val off = DeviceFamilyPolicy.switchedOff
            DeviceFamilyPolicy.entries
                .filter {
                    !it.proposed && it.component == null && it.matcher.universal &&
                        "all" !in off && it.id !in off
                }
                .flatMap { it.effects }
                .filterIsInstance<T>()
        }
}
