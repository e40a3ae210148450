/*
 * Finds the device's video encoders and decoders through MediaCodecList, adds the native libaom
 * and libvpx encoders when their libraries load, and ranks them for automatic choice.
 * mediaCodecEncoders scans and sorts encoders, and hcComponentOrder then drops statically blocked
 * H.264/HEVC encoders and records why. availableEncoders keeps the best per protocol id before
 * sorting by selectionPriority. The top-level functions pick a codec for a private call:
 * privateCallCodec may switch to VP9 by device policy, and privateCallCodecForPeer matches the
 * peer's decode mask. VideoCodec also derives per-session complexity, cpu-used and bitrate modes
 * from its declared capabilities.
 */
package com.example.bluetoothtest

import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat

/**
 * Protocol ids AV1, H.264 and HEVC, the selections privateCallCodec may replace with VP9.
 */
internal val CALL_VP9_COMPATIBILITY_CODECS = setOf(3, 4,5)

/**
 * Returns 0 when some enabled, non-proposed, universally matched policy whose component matches
 * this encoder name carries a PreferredEncoderTieBreak effect, otherwise 1; the encoder sort puts
 * 0 first.
 */
internal fun encoderTieBreakRank(encoderName: String): Int {
    val resolved = DeviceFamilyPolicy.entries.filter {
        !it.proposed && it.matcher.universal
                && !DevicePolicyOff.isOff(it.id, DeviceFamilyPolicy.switchedOff)
                && it.component?.matches(encoderName) == true
    }
    val preferred = resolved.flatMap { it.effects }.filterIsInstance<PreferredEncoderTieBreak>()
    return if (preferred.isNotEmpty()) 0 else 1
}

/**
 * Hardware encoders with surface input use it; software encoders use it only without flexible YUV.
 * For example, software with both gives false, and no surface always gives false.
 */
internal fun preferSurfaceInput(hardwareAccelerated: Boolean, supportsSurface: Boolean,
                                supportsYuv: Boolean): Boolean =
    supportsSurface && (hardwareAccelerated || !supportsYuv)

/**
 * Returns the selection unchanged unless it is AV1, H.264 or HEVC and the device policy asks for
 * VP9 compatibility on this transport.
 */
internal fun privateCallCodec(
    selected: VideoCodec,
    available: List<VideoCodec>,
    fingerprint: DeviceTraits,
    transport: BluetoothTransportOption,
    preferLibvpx: Boolean = VideoCodecSwitches.preferLibvpx
): VideoCodec {
    val needsVp9Compatibility = selected.protocolId in CALL_VP9_COMPATIBILITY_CODECS &&
            DeviceFamilyPolicy.resolve(fingerprint).callVp9Compatibility(transport)
    if (!needsVp9Compatibility) return selected

    // Picks the lowest selectionPriority VP9 candidate; with none available the original selection
    // stands.
    return automaticCandidates(available, preferLibvpx).filter { it.protocolId == 2 }
        .minByOrNull { it.selectionPriority }
        ?: selected
}

/**
 * Native libvpx encoders are candidates only when preferLibvpx is on; every other encoder always
 * passes.
 */
internal fun automaticCandidates(
    available: List<VideoCodec>,
    preferLibvpx: Boolean
): List<VideoCodec> =
    if (preferLibvpx) available
    else available.filterNot { it.backend == VideoEncoderBackend.NATIVE_LIBVPX }

/**
 * Returns null when neither the selection nor any candidate shares a capability bit with the
 * peer's mask.
 */
internal fun privateCallCodecForPeer(
    selected: VideoCodec,
    allAvailable: List<VideoCodec>,
    peerDecodeCodecMask: Int,
    preferLibvpx: Boolean = VideoCodecSwitches.preferLibvpx
): VideoCodec? {
    val available = automaticCandidates(allAvailable, preferLibvpx)
    // With bit 0x80 in the peer mask, a VP9 selection is kept, or else the best VP9 candidate is
    // taken. Without a VP9 candidate the capability match below decides.
    if (peerDecodeCodecMask and 0x80 != 0) {
        if (selected.protocolId == 2) return selected
        available.filter { it.protocolId == 2 }
            .minByOrNull { it.selectionPriority }
            ?.let { return it }
    }
    // The selection is tested against the raw peer mask, so it need not be among the filtered
    // candidates.
    if (selected.capabilityMask and peerDecodeCodecMask != 0) return selected
    return available
        .filter { it.capabilityMask and peerDecodeCodecMask != 0 }
        .minByOrNull { it.selectionPriority }
}

/**
 * One encoder option, from MediaCodec discovery or a native library, carrying what the selection
 * and session code read.
 */
data class VideoCodec(
    val displayName: String,
    val mimeType: String,
    val protocolId: Int,
    val encoderName: String,
    val hardwareAccelerated: Boolean,
    val usesSurfaceInput: Boolean,
    val bitrateMode: Int?,
    val supportedBitrateModes: Set<Int>,
    val complexity: Int?,
    val backend: VideoEncoderBackend = VideoEncoderBackend.MEDIA_CODEC,
    /**
     * Profile picked by `HcEncoderEligibility.profileFor` from the encoder's
     * declared `CodecCapabilities.profileLevels`. Null for every non-HC codec
     * and for HC codecs without a matching profile.
     */
    val profile: Int? = null,
    val level: Int? = null,
    /**
     * The HC block reason computed at discovery time by
     * `HcEncoderEligibility.staticBlock`; null for every non-HC codec.
     */
    val automaticBlock: String? = null,
    /**
     * Envelope measured from the codec's own `VideoCapabilities` at
     * discovery. Set only for MediaCodec HC codecs; null for other codecs
     * and when the measurement fails.
     */
    val envelope: EncoderEnvelope? = null
) {
    /**
     * Lower is better, used by minByOrNull and the final availableEncoders sort: hardware AV1 0,
     * other hardware 1, libvpx 2 or 6 by switch, libaom 3, software AV1 4, other software 5.
     */
    val selectionPriority: Int
        get() = when {
            hardwareAccelerated && protocolId == 3 -> 0
            hardwareAccelerated -> 1
            backend == VideoEncoderBackend.NATIVE_LIBVPX -> if (VideoCodecSwitches.preferLibvpx) 2 else 6
            backend == VideoEncoderBackend.NATIVE_LIBAOM -> 3
            protocolId == 3 -> 4
            else -> 5
        }

    /**
     * AUTOMATIC is always offered; each other control only when its codec mode is declared
     * supported.
     */
    fun availableRateControls(): List<EncoderRateControl> = EncoderRateControl.entries.filter {
        it == EncoderRateControl.AUTOMATIC || it.codecMode in supportedBitrateModes
    }

    /**
     * A control whose mode is null or unsupported falls back to the codec's default bitrateMode,
     * which may itself be null.
     */
    fun resolveBitrateMode(control: EncoderRateControl): Int? = control.codecMode
        ?.takeIf { it in supportedBitrateModes }
        ?: bitrateMode

    /**
     * Caps the codec's complexity for realtime sessions: lower for 30 fps
     * and above (1 up to 640x540 pixels, 0 beyond), at most 2 from 24 fps.
     */
    fun realtimeComplexity(settings: VideoSettings): Int? {
        // Codecs without a complexity, such as every non-AV1 MediaCodec encoder, return null.
        val base = complexity ?: return null
        // Long math keeps the product from overflowing Int for large frames.
        val pixels = settings.resolution.width.toLong() * settings.resolution.height.toLong()
        return when {
            // 640x480 is 307200 pixels, under 345600, so at 30 fps complexity 4 becomes 1;
            // 1280x720 at 30 fps becomes 0.
            settings.fps >= 30 && pixels <= 640L * 540L -> minOf(base, 1)
            settings.fps >= 30 -> 0
            settings.fps >= 24 -> minOf(base, 2)
            else -> base
        }
    }

    /**
     * cpu-used value for native encoders, chosen by frame size and fps;
     * null for MediaCodec encoders.
     */
    fun nativeCpuUsed(settings: VideoSettings): Int? = when (backend) {
        // libvpx cpu-used comes from nativeVpxCpuUsed with the frame width, height and fps.
        VideoEncoderBackend.NATIVE_LIBVPX -> nativeVpxCpuUsed(
            settings.resolution.width,
            settings.resolution.height,
            settings.fps
        )
        // libaom picks larger cpu-used values as frames grow and fps rises. Examples: 640x360 at
        // 24 fps gives 7, 640x480 at 30 gives 9, 1280x720 at 15 gives 9, and at 30 gives 10.
        VideoEncoderBackend.NATIVE_LIBAOM -> {
            val pixels = settings.resolution.width.toLong() * settings.resolution.height.toLong()
            when {
                pixels <= 640L * 360L && settings.fps <= 24 -> 7
                pixels <= 640L * 360L -> 8
                pixels <= 640L * 540L && settings.fps <= 20 -> 7
                pixels <= 640L * 540L && settings.fps <= 24 -> 8
                pixels <= 640L * 540L -> 9
                settings.fps <= 15 -> 9
                else -> 10
            }
        }
        else -> null
    }

    // H.264 (4) and HEVC (5)
    val isHcCodec: Boolean get() = protocolId == 4 || protocolId == 5

    companion object {
        /**
         * Bench-only scans use this id, so they skip hcEncoder, are not HC codecs, and are left
         * out of HC ordering and block records.
         */
        const val BENCH_ONLY_PROTOCOL_ID = -1

        /**
         * Encoder name given to the native libvpx codec built by nativeLibvpx.
         */
        const val LIBVPX_ENCODER_NAME = "libvpx-vp9"

        /**
         * Protocol ids:
         *
         * - 2 = VP9
         * - 3 = AV1
         * - 4 = H.264
         * - 5 = HEVC
         */
        private val desiredTypes = listOf(
            MediaFormat.MIMETYPE_VIDEO_AV1 to 3,
            MediaFormat.MIMETYPE_VIDEO_VP9 to 2
        )

        // HC types that are only scanned for benchmarking when their product switch is off.
        private val benchOnlyTypes = listOf(
            MediaFormat.MIMETYPE_VIDEO_HEVC to BENCH_ONLY_PROTOCOL_ID,
            MediaFormat.MIMETYPE_VIDEO_AVC to BENCH_ONLY_PROTOCOL_ID
        )

        /**
         * Block reasons of the hardware HC encoders removed at discovery,
         * keyed by protocol id. Refreshed whenever a discovery finds HC encoders.
         */
        @Volatile private var _hcStaticIneligibility: Map<Int, String> = emptyMap()
        val hcStaticIneligibility: Map<Int, String> get() = _hcStaticIneligibility

        // The product types: AV1 and VP9, plus HEVC and H.264 when their switches are on.
        private val productTypes: List<Pair<String, Int>>
            get() {
                // Recomputed on each access, so a switch change applies to the next scan; order is
                // AV1, VP9, HEVC, H.264.
                val implIdx = listOfNotNull(
                    (MediaFormat.MIMETYPE_VIDEO_HEVC to 5).takeIf { VideoCodecSwitches.hevc },
                    (MediaFormat.MIMETYPE_VIDEO_AVC to 4).takeIf { VideoCodecSwitches.h264 }
                )
                return desiredTypes + implIdx
            }

        /** Every MediaCodec encoder of the product types. */
        fun allMediaCodecEncoders(): List<VideoCodec> = mediaCodecEncoders(productTypes)

        /** MediaCodec encoders of the bench-only types that are not product types. */
        fun benchOnlyMediaCodecEncoders(): List<VideoCodec> =
            mediaCodecEncoders(benchOnlyTypes.filterNot { (mime, _) -> mime in productTypes.map { it.first } })

        /**
         * Scans all codecs for encoders of the given types that accept surface or
         * flexible YUV input, sorted hardware first, then AV1, then surface input,
         * then by encoder tie-break rank.
         */
        private fun mediaCodecEncoders(types: List<Pair<String, Int>>): List<VideoCodec> {
            // ALL_CODECS lists every codec, not only REGULAR_CODECS.
            val codecInfos = MediaCodecList(MediaCodecList.ALL_CODECS).codecInfos
            // The type loop is outer, so an encoder declaring two scanned types yields one entry
            // per type.
            val all = types.flatMap { (mimeType, protocolId) ->
                codecInfos.mapNotNull { info ->
                    if (!info.isEncoder || info.isAlias ||
                        info.supportedTypes.none { it.equals(mimeType, ignoreCase = true) }
                    ) return@mapNotNull null
                    val capabilities =
                        runCatching { info.getCapabilitiesForType(mimeType) }.getOrNull() ?: return@mapNotNull null
                    val hasSurface =
                        MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface in capabilities.colorFormats
                    val hasFlexibleYuv =
                        MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible in capabilities.colorFormats
                    // An encoder must accept surface or flexible YUV input to be usable.
                    if (!hasSurface && !hasFlexibleYuv) return@mapNotNull null
                    val encoder = capabilities.encoderCapabilities ?: return@mapNotNull null
                    // Declared set among CBR, VBR and CBR_FD; HC encoders build their own set in
                    // hcEncoder, which also checks CQ.
                    val bitrateModes = setOf(
                        MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR,
                        MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR,
                        MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR_FD
                    ).filter(encoder::isBitrateModeSupported).toSet()
                    // Complexity 4 only for AV1 encoders whose range includes 4; null otherwise.
                    val complexity = Unit.takeIf { mimeType == MediaFormat.MIMETYPE_VIDEO_AV1 }
                        ?.takeIf { 4 in encoder.complexityRange }
                        ?.let { 4 }
                    // Prefer CBR, fall back to VBR.
                    val bitrateMode = when {
                        encoder.isBitrateModeSupported(
                            MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR
                        ) -> MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR
                        encoder.isBitrateModeSupported(
                            MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR
                        ) -> MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR
                        else -> null
                    }
                    // Bench-only HEVC and AVC scans also get their names here, since their -1 id
                    // bypasses hcEncoder.
                    val codecName = when (mimeType) {
                        MediaFormat.MIMETYPE_VIDEO_AV1 -> "AV1"
                        MediaFormat.MIMETYPE_VIDEO_HEVC -> "HEVC"
                        MediaFormat.MIMETYPE_VIDEO_AVC -> "AVC"
                        else -> "VP9"
                    }
                    val accelerationName = if (info.isHardwareAccelerated) "hardware" else "Android compatibility"
                    val displayName = "$codecName - $accelerationName"
                    val usesSurfaceInput = preferSurfaceInput(
                        info.isHardwareAccelerated,
                        hasSurface,
                        hasFlexibleYuv
                    )
                    // Ids 4 and 5 use hcEncoder, which builds its own name and bitrate fields,
                    // keeping only usesSurfaceInput from above.
                    when (protocolId) {
                        4, 5 -> hcEncoder(
                            info,
                            mimeType,
                            protocolId,
                            capabilities,
                            usesSurfaceInput
                        )
                        else -> VideoCodec(
                            displayName,
                            mimeType,
                            protocolId,
                            info.name,
                            info.isHardwareAccelerated,
                            usesSurfaceInput,
                            bitrateMode,
                            bitrateModes,
                            complexity
                        )
                    }
                }
            }.sortedWith(
                compareBy<VideoCodec> { if (it.hardwareAccelerated) 0 else 1 }
                    .thenBy { if (it.protocolId == 3) 0 else 1 }
                    .thenBy { if (it.usesSurfaceInput) 0 else 1 }
                    .thenBy { encoderTieBreakRank(it.encoderName) }
            )
            // HC encoders, if any, are filtered and reordered again after this sort.
            return hcComponentOrder(all)
        }

        /**
         * Removes HC encoders carrying a static block, records the block reasons
         * of the removed hardware ones per protocol id, and orders the rest with
         * `HcEncoderEligibility.componentOrder`.
         */
        private fun hcComponentOrder(all: List<VideoCodec>): List<VideoCodec> {
            // With no HC encoder the list and the recorded block reasons are left unchanged.
            if (all.none { it.isHcCodec }) return all
            // An HC encoder is dropped when its automaticBlock is one of
            // HcEncoderEligibility.STATIC_BLOCKS.
            val removed = all.filter { it.isHcCodec && it.automaticBlock in HcEncoderEligibility.STATIC_BLOCKS }
            // Only hardware encoders are recorded, one reason per protocol id, taken from the
            // first removed in sort order; a null reason becomes an empty string.
            _hcStaticIneligibility = removed
                .filter { it.hardwareAccelerated }
                .groupBy { it.protocolId }
                .mapValues { (_, components) -> components.first().automaticBlock.orEmpty() }
            return HcEncoderEligibility.componentOrder(all - removed.toSet())
        }

        private fun hcEncoder(
            info: MediaCodecInfo,
            mimeType: String,
            protocolId: Int,
            capabilities: MediaCodecInfo.CodecCapabilities,
            usesSurfaceInput: Boolean
        ): VideoCodec {
            // Callers reach here only after skipping codecs whose encoderCapabilities is null.
            val encoder = capabilities.encoderCapabilities
            // Support flags in the order CBR, CBR_FD, VBR, CQ, as HcBitrateModes takes them.
            val modes = HcBitrateModes(
                encoder.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR),
                encoder.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR_FD),
                encoder.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR),
                encoder.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CQ)
            )
            // Given every declared (profile, level) pair; a null result leaves profile and level
            // null and feeds staticBlock.
            val profile = HcEncoderEligibility.profileFor(
                protocolId,
                capabilities.profileLevels.map { it.profile to it.level }
            )
            val codecName = if (protocolId == 5) "HEVC" else "H.264"
            val displayName = "$codecName - ${if (info.isHardwareAccelerated) "hardware" else "software"}"
            return VideoCodec(
                displayName = displayName,
                mimeType = mimeType,
                protocolId = protocolId,
                encoderName = info.name,
                hardwareAccelerated = info.isHardwareAccelerated,
                usesSurfaceInput = usesSurfaceInput,
                bitrateMode = modes.automaticMode(),
                supportedBitrateModes = modes.declared(),
                complexity = null,
                profile = profile?.first,
                level = profile?.second,
                automaticBlock = HcEncoderEligibility.staticBlock(
                    info.isHardwareAccelerated,
                    modes,
                    profile != null
                ),
                // Null when the measurement fails.
                envelope = runCatching { EncoderEnvelope.measure(capabilities.videoCapabilities) }.getOrNull()
            )
        }

        /**
         * The best MediaCodec encoders per protocol id, plus the native libaom
         * and libvpx encoders when their libraries load, sorted by selection priority.
         */
        fun availableEncoders(): List<VideoCodec> {
            // Per protocol id, HcEncoderEligibility.bestPerCodec decides which MediaCodec encoders
            // stay.
            val all = allMediaCodecEncoders()
            val bestMediaCodecEncoders = all
                .groupBy { it.protocolId }
                .values
                .flatMap { HcEncoderEligibility.bestPerCodec(it) }
            val nativeAv1 = VideoCodec(
                displayName = "AV1 - optimized software",
                mimeType = MediaFormat.MIMETYPE_VIDEO_AV1,
                protocolId = 3,
                encoderName = "libaom-native",
                hardwareAccelerated = false,
                usesSurfaceInput = false,
                bitrateMode = MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR,
                supportedBitrateModes = setOf(
                    MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR,
                    MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR,
                    MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR_FD
                ),
                complexity = null,
                backend = VideoEncoderBackend.NATIVE_LIBAOM
            ).takeIf { NativeAomBridge.versionOrNull() != null }
            // A native encoder is included only when its library reports a version; sortedBy is
            // stable, so equal priorities keep scan order.
            return (bestMediaCodecEncoders + listOfNotNull(nativeAv1, nativeLibvpx())).sortedBy { it.selectionPriority }
        }

        /**
         * Built on each call; null when the libvpx library reports no version.
         */
        fun nativeLibvpx(): VideoCodec? = VideoCodec(
            displayName = "VP9 - optimized software",
            mimeType = MediaFormat.MIMETYPE_VIDEO_VP9,
            protocolId = 2,
            encoderName = LIBVPX_ENCODER_NAME,
            hardwareAccelerated = false,
            usesSurfaceInput = false,
            bitrateMode = MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR,
            supportedBitrateModes = setOf(
                MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR,
                MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR,
                MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR_FD
            ),
            complexity = null,
            backend = VideoEncoderBackend.NATIVE_LIBVPX
        ).takeIf { NativeVpxBridge.versionOrNull() != null }

        fun availableDecoders(): List<VideoDecoderSupport> {
            // One decoder per product type, hardware preferred.
            val codecInfos = MediaCodecList(MediaCodecList.ALL_CODECS).codecInfos
            // Product types with no eligible decoder are left out of the result.
            return productTypes.mapNotNull { (mimeType, protocolId) ->
                // Secure decoders are never playback candidates.
                val decoders = codecInfos.filter { decoder ->
                    !decoder.isEncoder && !decoder.isAlias
                        && !decoder.name.endsWith(".secure")
                        && decoder.supportedTypes.any { it.equals(mimeType, ignoreCase = true) }
                }
                val eligible = when (protocolId) {
                    // H.264 and HEVC decoders must also cover the session envelope; VP9 and AV1
                    // decoders need only match the type.
                    4, 5 -> decoders.filter {
                        hcDecoderCoversEnvelope(it, mimeType, protocolId)
                    }
                    else -> decoders
                }
                // First hardware decoder in list order, else the first eligible software one.
                val decoder = eligible.firstOrNull { it.isHardwareAccelerated }
                    ?: eligible.firstOrNull()
                decoder?.let {
                    VideoDecoderSupport(
                        VideoCodecMap.label(protocolId),
                        protocolId,
                        it.name,
                        it.isHardwareAccelerated
                    )
                }
            }.sortedBy { it.protocolId }
        }

        /**
         * True only when the decoder covers the required profiles and decodes
         * HcDecoderEnvelope.MAX_SESSION size at its frame rate; any exception counts as not
         * covered.
         */
        private fun hcDecoderCoversEnvelope(
            decoder: MediaCodecInfo,
            mimeType: String,
            protocolId: Int
        ): Boolean = runCatching {
            val caps = decoder.getCapabilitiesForType(mimeType)
            val profiles = caps.profileLevels.map { it.profile }.toSet()
            val (width, height, fps) = HcDecoderEnvelope.MAX_SESSION
            HcDecoderEnvelope.profilesCovered(protocolId, profiles)
                && caps.videoCapabilities.areSizeAndRateSupported(width, height, fps.toDouble())
        }.getOrDefault(false)
    }
}
