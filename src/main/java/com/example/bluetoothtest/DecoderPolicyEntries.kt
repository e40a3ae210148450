/*
 * Builds a fixed catalogue of video-decoder device policies. Private PolicySource constants hold
 * each cited upstream reference. Each public entry pairs a device matcher, an optional
 * codec-component matcher and a list of effects with the prose, evidence and rollback behind it.
 * Several sources are shared, so one edit changes the citation of every entry that lists it. Every
 * entry goes through the private DevicePolicyEntry function at the end, which maps this file's
 * parameter words onto the class's fields and defaults componentMatch to null and proposal to
 * false. That function's body uses the fully qualified class name, so the call reaches the real
 * constructor instead of resolving back to the local function of the same name, and the entries
 * list exposes all nine values.
 */
package com.example.bluetoothtest

/**
 * Device policy entries for video decoders, with the upstream sources each entry cites.
 */
object DecoderPolicyEntries {
    // Upstream revision the Media3 sources were read at, and the default review date.
    private const val MEDIA3_COMMIT = "8c6678b657ede1e7883fc164ef73ed483c7796c3"
    /**
     * Every entry passes this as reviewed except the vendor low-latency entry, which writes out
     * its own value. The string is stored as given, with no parsing or checking here.
     */
    private const val REVIEWED = "2026-10-14"

    /**
     * Interpolating the const MEDIA3_COMMIT keeps this a compile-time constant and pins the cited
     * file to one revision. The flush-workaround source and the decoder-priority source both use
     * this exact string, so changing the revision moves both citations at once.
     */
    private const val MEDIA3_RENDERER =
        "https://github.com/androidx/media/blob/$MEDIA3_COMMIT/libraries/exoplayer/src/main/java/androidx/media3/exoplayer/video/MediaCodecVideoRenderer.java"
    /**
     * Ends with a slash because the hung-decoder and latency sources append a file name directly
     * through the template. Without the slash, the directory and file name would run together into
     * one path segment.
     */
    private const val MOONLIGHT =
        "https://github.com/moonlight-stream/moonlight-android/blob/b48494cb96bff23d8886c4775cc4f39a1075495d/app/src/main/java/com/limelight/binding/video/"
    /**
     * Same prefix pattern as above. The release-timeout source appends its file path to this
     * string, so the trailing slash must stay.
     */
    private const val WEBRTC =
        "https://webrtc.googlesource.com/src/+/42995c384b59f0da002a6078d4a0320af39a16b8/"

    // MediaTek flush workaround (backlog D-01).
    private val MEDIA3_MTK_FLUSH = PolicySource(
        PolicySourceKind.GOOGLE_OPEN_SOURCE,
        "$MEDIA3_RENDERER",
        "shouldReleaseCodecInsteadOfFlushing (L1712-L1725): for the exact names c2.mtk.avc.decoder, c2.mtk.hevc.decoder and c2.mtk.vp9.decoder, with a video sink, 'Flushing a c2.mtk decoder that outputs to a SurfaceTexture often fails and leaves the SurfaceTexture's BufferQueue in an unrecoverable state. Release the codec instead. See b/362904942'",
    )

    // VP9 was added after the original flush workaround.
    private val MEDIA3_MTK_VP9_COMMIT = PolicySource(
        PolicySourceKind.GOOGLE_OPEN_SOURCE,
        "https://github.com/androidx/media/commit/f5bf49d0df43",
        "'Expand MediaTek flush workaround to include VP9' (the workaround first covered AVC and HEVC)",
    )

    /**
     * Shared by the no-output watchdog and the stall-recovery arm, and both also cite the
     * hung-decoder source. It describes a decoder that goes black or frozen with no error raised.
     * That is the case the watchdog's mechanism targets by watching output callbacks rather than
     * waiting for an exception.
     */
    private val MEDIA3_MTK_STALL_2711 = PolicySource(
        PolicySourceKind.GOOGLE_OPEN_SOURCE,
        "https://github.com/androidx/media/issues/2711",
        "MediaTek Dimensity HEVC decoders black or frozen after the Android 15 update with no error raised; #2765 reports the same for c2.mtk.hevc.decoder, #3421 asks for runtime decoder fallback",
    )

    // Hung-decoder recovery (backlog D-02).
    private val MOONLIGHT_HUNG = PolicySource(
        PolicySourceKind.VENDOR_DOC,
        "${MOONLIGHT}MediaCodecDecoderRenderer.java",
        "DecoderHungException: no input buffer for 5000 ms is treated like a decoder crash and recovered (restart, then reset); the first IllegalStateException after teardown is a known race",
    )

    // Bounded decoder release (backlog D-05).
    private val WEBRTC_RELEASE_TIMEOUT = PolicySource(
        PolicySourceKind.GOOGLE_OPEN_SOURCE,
        "${WEBRTC}sdk/android/src/java/org/webrtc/AndroidVideoDecoder.java",
        "MEDIA_CODEC_RELEASE_TIMEOUT_MS = 5000: 'MediaCodec.release() occasionally hangs'; release runs off the decoding thread and returns a timeout after 5 s (HardwareVideoEncoder.release does the same)",
    )
    /**
     * Cited only by the bounded-release entry. Its 800 ms hang-detection figure is the threshold
     * that entry gives for decoder_configure_slow, while the 5 s bound comes from the
     * release-timeout source listed beside it. The summary itself marks this reference as a branch
     * snapshot rather than a fixed revision.
     */
    private val CHROMIUM_CODEC_ALLOCATOR = PolicySource(
        PolicySourceKind.GOOGLE_OPEN_SOURCE,
        "https://chromium.googlesource.com/chromium/src/+/refs/heads/main/media/gpu/android/codec_allocator.cc",
        "kHungTaskDetectionTimeout = 800 ms: MediaCodec.configure() normally takes 100-200 ms; a creation that hangs is detected and later creations fall back (unpinned branch snapshot)",
    )

    // Decoder low-latency candidate order and vendor-key ladders (backlog D-03).
    private val MOONLIGHT_LATENCY = PolicySource(
        PolicySourceKind.VENDOR_DOC,
        "${MOONLIGHT}MediaCodecHelper.java",
        "findKnownSafeDecoder (decoders that declare FEATURE_LowLatency first; C2 low_latency variants are listed after the standard ones), setDecoderLowLatencyOptions (options tried from the most to the least risky, first MediaFormat that configures wins) and knownVendorLowLatencyOptions",
    )
    /**
     * Marked VENDOR_DOC, while the sm8150 source for the same extension file is
     * GOOGLE_OPEN_SOURCE. Both the low-latency ladder arm and the vendor low-latency entry cite
     * it. It names the key string that VendorDecoderLowLatencyKey receives in the latter.
     */
    private val QCOM_VDEC_KEYS = PolicySource(
        PolicySourceKind.VENDOR_DOC,
        "https://cs.android.com/android/platform/superproject/+/master:hardware/qcom/sdm845/media/mm-video-v4l2/vidc/vdec/src/omx_vdec_extensions.hpp",
        "vendor.qti-ext-dec-low-latency.enable and vendor.qti-ext-dec-picture-order.enable decoder extensions",
    )
    /**
     * Cited only by the vendor low-latency entry, where it is listed first. Its note that one
     * extension table serves every codec of the OMX decoder supports applying the single key to
     * every codec under the OMX prefix, not only AVC.
     */
    private val QCOM_SM8150_VDEC_KEYS = PolicySource(
        PolicySourceKind.GOOGLE_OPEN_SOURCE,
        "https://android.googlesource.com/platform/hardware/qcom/sm8150/media/+/refs/heads/main/mm-video-v4l2/vidc/vdec/src/omx_vdec_extensions.hpp",
        "sm8150 (msmnile) OMX decoder: ADD_EXTENSION(qti-ext-dec-low-latency, OMX_QTIIndexParamLowLatencyMode) with the Int32 parameter enable; set_vendor_extension_config copies it into bEnableLowLatencyMode and calls set_parameter(OMX_QTIIndexParamLowLatencyMode); one extension table serves every codec of omx_vdec",
    )
    /**
     * Backs the sdkMin = 26 in the vendor low-latency entry. Vendor keys in the configure format
     * reach an OMX component's vendor extensions only from API 26. KEY_LOW_LATENCY is a separate
     * config that only components implementing it honour.
     */
    private val ACODEC_VENDOR_PARAMETERS = PolicySource(
        PolicySourceKind.GOOGLE_OPEN_SOURCE,
        "https://android.googlesource.com/platform/frameworks/av/+/refs/heads/android11-release/media/libstagefright/ACodec.cpp",
        "configureCodec(mime, msg) ends with setVendorParameters(msg): the configure format's vendor.<extension>.<param> keys reach an OMX component's Android vendor extensions (API 26+); KEY_LOW_LATENCY (low-latency) is a separate OMX config, honoured only by components that implement it",
    )
    /**
     * Cited only by the ladder arm. It states the ladder's rule that a vendor format key is added
     * only when getSupportedVendorParameters() lists it. The exception is the format keys that a
     * vendor-modified ACodec reads by name. The listing call itself needs API 31.
     */
    private val VENDOR_PARAMETERS_DOC = PolicySource(
        PolicySourceKind.API_REFERENCE,
        "https://developer.android.com/reference/android/media/MediaCodec#getSupportedVendorParameters()",
        "API 31: lists the vendor parameter names the codec accepts; the format keys of the ladder are set only when listed, except the MediaTek format keys that MediaTek's modified ACodec reads by name",
    )
    /**
     * Cited only by the ladder arm. Its warning that a configure which does not throw proves
     * nothing matches that arm's mechanism, which judges the effect by decoder_behaviour log lines
     * instead.
     */
    private val MTK_ACODEC_KEYS = PolicySource(
        PolicySourceKind.VENDOR_DOC,
        "https://git.example/headunit-project/open-headunit/blob/d2d0a6bf71217e8658545314de63ed87c0031451/app/src/main/java/org/example/openheadunit/decoder/video/DecoderConfigLadder.kt",
        "MediaTek tier: vdec-lowlatency, vdec-no-record, use-clearmotion-mode=0, then fewer keys; warns that a configure that does not throw is not proof the component acted (ACodec read-back reflects its own bookkeeping)",
    )
    /**
     * Cited only by the ladder arm. KEY_LOW_LATENCY needs API 30 and a decoder that declares
     * FEATURE_LowLatency. The ladder's rollback keeps it gated on that feature, and the vendor
     * low-latency entry covers decoders that do not declare it.
     */
    private val LOW_LATENCY_API = PolicySource(
        PolicySourceKind.API_REFERENCE,
        "https://developer.android.com/reference/android/media/MediaFormat#KEY_LOW_LATENCY",
        "API 30: KEY_LOW_LATENCY asks a decoder that declares FEATURE_LowLatency to return output as early as possible",
    )

    // Realtime decoder priority (backlog D-04).
    private val MEDIA3_DECODER_PRIORITY = PolicySource(
        PolicySourceKind.GOOGLE_OPEN_SOURCE,
        "$MEDIA3_RENDERER",
        "getMediaFormat (L2692) sets MediaFormat.KEY_PRIORITY = 0 (real-time) on every decoder; Moonlight, CameraX, scrcpy and Chromium do the same, and none combine it with a huge KEY_OPERATING_RATE (Media3 M-30, Moonlight L-5)",
    )

    // MediaTek decoder output quirks (backlog D-05).
    private val MOZILLA_MTK_CROP = PolicySource(
        PolicySourceKind.VENDOR_DOC,
        "https://searchfox.org/mozilla-central/source/mobile/android/geckoview/src/main/java/org/mozilla/gecko/media/HardwareCodecCapabilityUtils.java",
        "decoder names containing .mtk. return a default crop Rect such as (0, 0, 318, 238); read the crop-left/right/top/bottom integers instead (Kodi: MediaTek decoder output PTS can be -1)",
    )

    // Tensor AV1 decoder colour-standard misreport (backlog D-08).
    private val MOZILLA_TENSOR = PolicySource(
        PolicySourceKind.VENDOR_DOC,
        "https://searchfox.org/mozilla-central/source/dom/media/platforms/android/RemoteDataDecoder.cpp",
        "areBT709ColorPrimariesMisreported: Tensor G1/G2 (SOC_MODEL Tensor or GS201, API >= 33) AV1 decoder intermittently reports BT709 frames as BT601 (bug 1933055); areSmpte432ColorPrimariesBuggy: SOC_MANUFACTURER Google, API >= 34 (bugs 1866020, 1879720)",
    )

    /**
     * No device constraint is passed to DeviceMatcher, so this entry narrows only through the
     * component prefix. The prefix c2.mtk. is broader than the three decoder names the Media3
     * source lists, and the validationNote counts c2.mtk.av1.decoder as an extension of that rule.
     * The set does not include the OMX.MTK. prefix that the crop-and-PTS entry adds. This is the
     * only entry whose effect is ReleaseCodecInsteadOfFlush. Per the note, the rebuild costs
     * roughly 100-300 ms more than a flush, and only on matched components.
     */
    val C2_MTK_RELEASE_INSTEAD_OF_FLUSH = DevicePolicyEntry(
        id = "c2-mtk-release-instead-of-flush",
        title = "MediaTek Codec2 decoders: recovery releases and re-creates the decoder instead of flush()",
        match = DeviceMatcher(),
        componentMatch = CodecComponentMatcher(prefixes = setOf("c2.mtk.")),
        actions = listOf(ReleaseCodecInsteadOfFlush),
        mechanism = "When the call or stream decoder recovers at a keyframe and the running decoder " +
            "is a c2.mtk. decoder, it is released and re-created with the newest codec configuration " +
            "(the existing decoder rebuild) instead of MediaCodec.flush(), which on these components " +
            "can leave the TextureView's SurfaceTexture BufferQueue unusable (picture frozen or black). " +
            "The log line is `decoder_recovery: recovery=release_not_flush`. Decoders of other " +
            "components keep flush().",
        sources = listOf(MEDIA3_MTK_FLUSH, MEDIA3_MTK_VP9_COMMIT),
        sourceStatus = PolicySourceStatus.PARTIAL,
        evidence = listOf(
            "none: no owned phone ships c2.mtk decoders (the A15s is OMX.MTK on Android 10); the decision is unit-tested and the rebuild path is the one used for decoder changes",
        ),
        confidence = PolicyConfidence.MEDIUM,
        reviewed = REVIEWED,
        measurement = "Family backlog D-01 (codec-background A6); VideoStreamDecoder.restartAtRecoveryKeyFrame called flush()",
        area = PolicyArea.CODEC,
        validation = PolicyValidation.UPSTREAM_DOCUMENTED,
        validationNote = "Google ships the workaround (b/362904942), so the defect exists; Media3 names " +
            "exactly avc, hevc and vp9 and only with a video sink, so every other c2.mtk. decoder " +
            "(c2.mtk.av1.decoder) is an extension of the prefix rule. Whether MeshLive's TextureView " +
            "recovery path is hit is unmeasured. A rebuild is about 100-300 ms slower, only on " +
            "matched components.",
        rollback = "Off: flush() then start() as before on every component.",
    )

    /**
     * The mechanism has two triggers: output silence after enough input, and input starvation. The
     * queued-unit floor is max(8, 2 x fps). At 30 fps a decoder needs 60 queued access units with
     * no output callback for 1.5 s; at 3 fps the floor of 8 applies. The effect only logs, at most
     * five lines per decoder. Rebuilding belongs to the stall-recovery arm, so the two entries
     * must be read together. Only the 5 s input bound comes from a source; the note marks the
     * other thresholds as the project's own.
     */
    val DECODER_NO_OUTPUT_WATCHDOG = DevicePolicyEntry(
        id = "decoder-no-output-watchdog",
        title = "Decoder no-output and input-starvation watchdog (logging)",
        match = DeviceMatcher(),
        actions = listOf(DecoderStallWatchdog),
        mechanism = "A decoder that was queued at least max(8, 2 x fps) access units with no output " +
            "callback for 1.5 s, or that offers no input buffer for 5 s while frames wait, logs " +
            "`BENCHMARK decoder_stall` (at most five lines per decoder). Nothing is rebuilt unless " +
            "the Experimental arm decoder-stall-recovery-arm is on. Output callbacks, not the surface, " +
            "are the signal, so a hidden surface or a paused stream does not fire it; it is suspended " +
            "while input is blocked or output is held.",
        sources = listOf(MEDIA3_MTK_STALL_2711, MOONLIGHT_HUNG),
        sourceStatus = PolicySourceStatus.PARTIAL,
        evidence = listOf("none: no stall recorded on an owned phone; fake-decoder unit tests only"),
        confidence = PolicyConfidence.LOW,
        reviewed = REVIEWED,
        measurement = "Family backlog D-02/D-05 (codec-background A22, workaround list L-17); " +
            "VideoStreamDecoder recovered only on a CodecException",
        area = PolicyArea.CODEC,
        validation = PolicyValidation.EXPERIMENTAL,
        validationNote = "the failure class is well reported on MediaTek HEVC; VP9/AV1 instances on " +
            "MediaTek are unconfirmed; the thresholds are ours (Moonlight uses 5 s of no input buffer)",
        rollback = "Off: no watchdog tick; a silent decoder freeze is not detected, as before.",
    )

    /**
     * BoundedDecoderRelease(5000) carries the 5 s wait that the mechanism and rollback describe.
     * The number and the prose are separate values, so changing one means updating the other by
     * hand. Per the rollback, configure timing is logged even with this entry off, so only the
     * bounded release wait depends on it. A release that times out leaves the codec abandoned.
     * This is one of two OFFICIAL entries; the other is the vendor low-latency entry.
     */
    val DECODER_BOUNDED_RELEASE = DevicePolicyEntry(
        id = "decoder-bounded-release",
        title = "Decoder stop/release is bounded to 5 s; slow or hung configure is logged",
        match = DeviceMatcher(),
        actions = listOf(BoundedDecoderRelease(5000)),
        mechanism = "MediaCodec stop()+release() of the decoder (rebuild, failed attempt, close) runs " +
            "on a short-lived thread and the decoder worker waits at most 5 s; a timeout logs " +
            "`decoder_release_hang` and the codec is abandoned. A configure()+start() over 800 ms " +
            "logs `decoder_configure_slow`, and one still running after 5 s logs " +
            "`decoder_configure_hang` (it cannot be interrupted). The order of release before the " +
            "next create is unchanged.",
        sources = listOf(WEBRTC_RELEASE_TIMEOUT, CHROMIUM_CODEC_ALLOCATOR),
        sourceStatus = PolicySourceStatus.OFFICIAL,
        evidence = listOf("none: no release hang recorded locally; unit-tested with a blocking action"),
        confidence = PolicyConfidence.MEDIUM,
        reviewed = REVIEWED,
        measurement = "Family backlog D-05 (workaround list W-20, C-15); release()/stop() ran " +
            "inline on the decoder worker",
        area = PolicyArea.CODEC,
        validation = PolicyValidation.UPSTREAM_DOCUMENTED,
        validationNote = "WebRTC and Chromium ship the same bound; only timing logs and a bounded wait change when nothing hangs",
        rollback = "Off: stop() and release() run inline on the worker as before; configure timing is still logged.",
    )

    /**
     * Carries no effects and is marked proposal. The mechanism ties the rebuild to the DEBUG flag
     * test_decoder_stall_recovery, so this entry records the arm and its evidence. The escalation
     * has three steps: the first stall rebuilds the same decoder after a keyframe, and a repeat
     * excludes the component and moves to the next candidate. Three stalls without 60 healthy
     * frames between them fall back to logging only. The evidence counts 8 of 12 calls surviving
     * without recovery against 12 of 12 with it.
     */
    val STALL_RECOVERY_ARM = DevicePolicyEntry(
        id = "decoder-stall-recovery-arm",
        title = "Decoder stall recovery A/B arm (rebuild once, then exclude the component)",
        match = DeviceMatcher(),
        actions = emptyList(),
        mechanism = "With test_decoder_stall_recovery (default on; DEBUG false is the control " +
            "arm), the first decoder_stall of a decoder makes the receiver wait for a keyframe " +
            "(the normal needsKeyFrame request) and rebuild the same decoder; a repeat excludes " +
            "the component for the rest of the session and rebuilds with the next candidate; " +
            "after three stalls without 60 healthy frames in between it only logs.",
        sources = listOf(MEDIA3_MTK_STALL_2711, MOONLIGHT_HUNG),
        sourceStatus = PolicySourceStatus.PARTIAL,
        evidence = listOf("randomised user-launch A/B on one pair, 12 calls per arm, same build: without recovery 8 of 12 calls survived a software-AV1 stall at the Wi-Fi switch, with it 12 of 12 (one-sided Fisher p = 0.047); promoted to default on 2026-11-10; an A15s (MediaTek) smoke and a hidden-surface case are still open"),
        confidence = PolicyConfidence.LOW,
        reviewed = REVIEWED,
        measurement = "Family backlog D-02",
        proposal = true,
        area = PolicyArea.CODEC,
        validation = PolicyValidation.EXPERIMENTAL,
        validationNote = "the mechanism mirrors Moonlight's recovery ladder; false positives on a " +
            "legitimately slow decoder are the risk; the DEBUG false arm stays as the control",
        rollback = "DEBUG test_decoder_stall_recovery=false: a stall is logged only (the control arm).",
    )

    /**
     * Empty actions and marked proposal. The behaviour sits behind DEBUG
     * test_decoder_low_latency_ladder, which the rollback says is off by default. It cites five
     * sources, more than any other entry. A decoder given the by-name keys has its format extended
     * with the listed vendor keys, then vdec-lowlatency, vdec-no-record and
     * use-clearmotion-mode=0. If configure throws, the newest key is dropped and configure is
     * retried, one key at a time down to the plain format. With the keys added in that order,
     * use-clearmotion-mode goes first.
     */
    val LOW_LATENCY_LADDER_ARM = DevicePolicyEntry(
        id = "decoder-low-latency-ladder-arm",
        title = "Decoder low-latency candidate order and vendor-key ladder A/B arm",
        match = DeviceMatcher(),
        actions = emptyList(),
        mechanism = "With DEBUG test_decoder_low_latency_ladder=true, hardware decoders that " +
            "declare FEATURE_LowLatency are tried before the framework's choice (Exynos OMX before " +
            "C2, Qualcomm .low_latency variants), and the configure format adds the vendor keys the " +
            "component lists in getSupportedVendorParameters() (vendor.qti-ext-dec-low-latency.enable, " +
            "vendor.rtc-ext-dec-low-latency.enable, vendor.low-latency.enable) plus, on MediaTek " +
            "decoders, vdec-lowlatency, vdec-no-record and use-clearmotion-mode=0. A failed " +
            "configure drops the newest key first, ending at the plain format. The effect is judged " +
            "by decoder_behaviour log lines (decode latency, decoded versus rendered frames), not by " +
            "a configure that does not throw.",
        sources = listOf(MOONLIGHT_LATENCY, QCOM_VDEC_KEYS, VENDOR_PARAMETERS_DOC, MTK_ACODEC_KEYS, LOW_LATENCY_API),
        sourceStatus = PolicySourceStatus.PARTIAL,
        evidence = listOf("none: Experimental; evidence in the sources is AVC/HEVC, VP9/AV1 unconfirmed"),
        confidence = PolicyConfidence.LOW,
        reviewed = REVIEWED,
        measurement = "Family backlog D-03 (codec-background A7/A30/A31, workaround list L-3..L-10)",
        proposal = true,
        area = PolicyArea.CODEC,
        validation = PolicyValidation.EXPERIMENTAL,
        validationNote = "large low-latency clients use these keys, but MeshLive's streams have no " +
            "B-frames and are AV1/VP9, where the reorder delay these keys remove is smaller; the " +
            "benefit is unmeasured",
        rollback = "Off (default): the framework's candidate order and KEY_LOW_LATENCY gated on FEATURE_LowLatency.",
    )

    /**
     * The only entry here with both a device bound and an effect: sdkMin = 26, from the ACodec
     * forwarding source, and a format key. The key replaces KEY_LOW_LATENCY only for decoders that
     * do not declare FEATURE_LowLatency. A refused configure returns to the plain format in one
     * step, unlike the ladder's key-by-key drop. The evidence records a decoder_hold p50 of 68-69
     * ms at 15 FPS, about one frame interval (1000 / 15 ≈ 67 ms), hence one frame held.
     */
    val QCOM_DECODER_VENDOR_LOW_LATENCY = DevicePolicyEntry(
        id = "qcom-decoder-vendor-low-latency",
        title = "Qualcomm decoders: vendor.qti-ext-dec-low-latency.enable=1 where KEY_LOW_LATENCY is not offered",
        match = DeviceMatcher(sdkMin = 26),
        componentMatch = CodecComponentMatcher(
            prefixes = setOf("OMX.qcom.video.decoder.", "c2.qti."),
        ),
        actions = listOf(VendorDecoderLowLatencyKey("vendor.qti-ext-dec-low-latency.enable")),
        mechanism = "When the receiver asks for a low-latency decoder (the default) and a Qualcomm " +
            "decoder does not declare FEATURE_LowLatency, the configure format carries " +
            "vendor.qti-ext-dec-low-latency.enable=1 instead of KEY_LOW_LATENCY; a configure that " +
            "refuses it retries with the plain format. Logged as `decoder_low_latency: " +
            "requested=... | effective=...` and judged by `decoder_hold` (input-to-output time).",
        sources = listOf(QCOM_SM8150_VDEC_KEYS, ACODEC_VENDOR_PARAMETERS, QCOM_VDEC_KEYS, MOONLIGHT_LATENCY),
        sourceStatus = PolicySourceStatus.OFFICIAL,
        evidence = listOf(
            "benchmarks/runs/codec-smoke-20261028/b-hc-smoke/hs2-stream-a15s-asus-h264 " +
                "(before: ASUS OMX.qcom.video.decoder.avc, formatKeys=plain, decoder_hold p50 " +
                "68-69 ms at 15 FPS, one frame held)",
            "Moonlight sets the key on every omx.qcom/c2.qti decoder from API 26 " +
                "(MediaCodecHelper.setDecoderLowLatencyOptions)",
        ),
        confidence = PolicyConfidence.MEDIUM,
        reviewed = "2026-10-28",
        measurement = "Block 1 codec smoke (2026-10-28): the ASUS AVC decoder ran without low " +
            "latency and held one frame",
        area = PolicyArea.CODEC,
        validation = PolicyValidation.UPSTREAM_DOCUMENTED,
        validationNote = "the extension is in Qualcomm's AOSP decoder source and ACodec forwards " +
            "vendor keys at configure; whether the ASUS firmware's decoder honours it is " +
            "unmeasured until decoder_hold is re-read. Low-latency mode outputs in decode order, " +
            "which is safe because MeshLive streams carry no B-frames",
        rollback = "Off (`test_device_policy_off=qcom-decoder-vendor-low-latency`): the plain format, as before.",
    )

    /**
     * A priority-only arm. Under DEBUG test_decoder_priority the format gains KEY_PRIORITY=0, and
     * a failed configure first retries without it. The mechanism states that KEY_OPERATING_RATE is
     * never set, because the cited sources tie a huge value to configure crashes, alone or
     * together with priority 0. It has one source and no effects, and is marked proposal.
     */
    val REALTIME_PRIORITY_ARM = DevicePolicyEntry(
        id = "decoder-realtime-priority-arm",
        title = "Decoder KEY_PRIORITY=0 (real-time) A/B arm",
        match = DeviceMatcher(),
        actions = emptyList(),
        mechanism = "With DEBUG test_decoder_priority=true, the decoder format carries " +
            "KEY_PRIORITY=0; a failed configure retries without it first. KEY_OPERATING_RATE " +
            "is never set (a huge value crashes Qualcomm configure, Media3 M-30; priority 0 plus " +
            "it crashes Adreno 620 decoders, Moonlight L-5).",
        sources = listOf(MEDIA3_DECODER_PRIORITY),
        sourceStatus = PolicySourceStatus.PARTIAL,
        evidence = listOf("none: Experimental"),
        confidence = PolicyConfidence.MEDIUM,
        reviewed = REVIEWED,
        measurement = "Family backlog D-04 (workaround list A-7b)",
        proposal = true,
        area = PolicyArea.CODEC,
        validation = PolicyValidation.EXPERIMENTAL,
        validationNote = "priority alone is risk-free in Media3's decoder format; its latency " +
            "effect on MeshLive is unmeasured",
        rollback = "Off (default): no priority key.",
    )

    /**
     * Report-only: empty actions and marked proposal. Its prefix set lists OMX.MTK. as well as
     * c2.mtk., wider than the release-instead-of-flush entry. Per the mechanism, the crop is
     * already read from the crop-left/right/top/bottom integers, so a default Rect such as
     * 0,0,318,238 does not size the output. A 0x0 output size is ignored. The guard for output
     * timestamps of -1 or 0 has no effect yet.
     */
    val MEDIATEK_CROP_AND_PTS_QUIRKS = DevicePolicyEntry(
        id = "mediatek-decoder-crop-and-pts-quirks",
        title = "MediaTek decoders: default crop Rect and invalid output timestamps (proposal)",
        match = DeviceMatcher(),
        componentMatch = CodecComponentMatcher(prefixes = setOf("c2.mtk.", "OMX.MTK.")),
        actions = emptyList(),
        mechanism = "Reports phones with a MediaTek decoder. MediaTek decoders may return a default " +
            "crop Rect (for example 0,0,318,238) and output presentation timestamps of -1 or 0. " +
            "MeshLive already reads the crop-left/right/top/bottom integers (decodedOutputSize) " +
            "and ignores a 0x0 output size; the output timestamp guard (match decoder output to " +
            "input by PTS) has no effect yet.",
        sources = listOf(MOZILLA_MTK_CROP),
        sourceStatus = PolicySourceStatus.PARTIAL,
        evidence = listOf("none: no owned phone has a c2.mtk decoder"),
        confidence = PolicyConfidence.LOW,
        reviewed = REVIEWED,
        measurement = "Family backlog D-05 (workaround list A-18)",
        proposal = true,
        area = PolicyArea.CODEC,
        validation = PolicyValidation.UPSTREAM_DOCUMENTED,
        validationNote = "second-hand reports from Gecko and Kodi; unverified on VP9/AV1 MediaTek decoders",
        rollback = "Not applied: decodedOutputSize and PTS matching behave as before.",
    )

    /**
     * The only matcher here that narrows by SoC family, and sdkMin = 33 follows the API >= 33 of
     * the AV1 mislabel rule. The mechanism calls it a superset of the cited rule: it takes any
     * Tensor family rather than the two exact SOC_MODEL values. It also does not encode the
     * separate API 34 condition for SMPTE-432. No effect is attached; treating the stream as
     * BT.709 is described only as what enabling it would do.
     */
    val TENSOR_AV1_COLOUR_STANDARD = DevicePolicyEntry(
        id = "tensor-av1-decoder-colour-standard-misreport",
        title = "Tensor G1/G2 AV1 decoder mislabels BT709 as BT601; Pixel SMPTE-432 tags (proposal)",
        match = DeviceMatcher(sdkMin = 33, socFamilies = setOf(SocFamily.TENSOR)),
        actions = emptyList(),
        mechanism = "Reports Tensor phones on API 33+. If enabled, MeshLive would ignore the " +
            "decoder-reported colour standard and treat the stream as BT.709, which the encoder " +
            "declares. The matcher is a superset (SoC family Tensor); Gecko's rule is SOC_MODEL " +
            "exactly Tensor or GS201 for the AV1 mislabel and SOC_MANUFACTURER Google with API " +
            "34+ for SMPTE-432. The decoder renders to a Surface, so the compositor handles " +
            "colour and only flicker is expected.",
        sources = listOf(MOZILLA_TENSOR),
        sourceStatus = PolicySourceStatus.PARTIAL,
        evidence = listOf("none: no Pixel among the required phones"),
        confidence = PolicyConfidence.MEDIUM,
        reviewed = REVIEWED,
        measurement = "Family backlog D-08 (workaround list A-3b, F-5, F-6)",
        proposal = true,
        area = PolicyArea.CODEC,
        validation = PolicyValidation.UPSTREAM_DOCUMENTED,
        validationNote = "a production fix in Gecko with bug references; unmeasured with MeshLive's encoder tags",
        rollback = "Not applied: the decoder output is rendered as the platform presents it.",
    )

    /** All decoder policy entries, enforced ones and proposals. */
    val entries: List<DevicePolicyEntry> = listOf(
        C2_MTK_RELEASE_INSTEAD_OF_FLUSH,
        DECODER_NO_OUTPUT_WATCHDOG,
        DECODER_BOUNDED_RELEASE,
        QCOM_DECODER_VENDOR_LOW_LATENCY,
        STALL_RECOVERY_ARM,
        LOW_LATENCY_LADDER_ARM,
        REALTIME_PRIORITY_ARM,
        MEDIATEK_CROP_AND_PTS_QUIRKS,
        TENSOR_AV1_COLOUR_STANDARD,
    )

    /**
     * This file's words for the fields of [DevicePolicyEntry]: match is the matcher, componentMatch
     * the component, actions the effects, mechanism the behaviour, measurement the origin,
     * validationNote the confidence note, rollback the fallback, proposal marks a proposal.
     */
    private fun DevicePolicyEntry(
        id: String,
        title: String,
        match: DeviceMatcher,
        componentMatch: CodecComponentMatcher? = null,
        actions: List<DevicePolicyEffect>,
        mechanism: String,
        sources: List<PolicySource>,
        sourceStatus: PolicySourceStatus,
        evidence: List<String>,
        confidence: PolicyConfidence,
        reviewed: String,
        measurement: String,
        area: PolicyArea,
        validation: PolicyValidation,
        validationNote: String,
        rollback: String,
        proposal: Boolean = false,
    ) = com.example.bluetoothtest.DevicePolicyEntry(
        id = id,
        title = title,
        matcher = match,
        effects = actions,
        behaviour = mechanism,
        sources = sources,
        sourceStatus = sourceStatus,
        evidence = evidence,
        confidence = confidence,
        reviewed = reviewed,
        origin = measurement,
        component = componentMatch,
        proposed = proposal,
        confidenceNote = validationNote,
        area = area,
        validation = validation,
        fallback = rollback,
    )
}
