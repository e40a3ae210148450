package com.example.bluetoothtest

/**
 * Selected codecs with these protocol ids may be swapped for protocol 2.
 */
internal val CALL_VP9_COMPATIBILITY_CODECS = setOf(3, 4,5)

internal fun encoderTieBreakRank(encoderName: String): Int {
    // A policy applies only if it is not proposed, is universal, is not switched off, and its
    // component matches this encoder.
    val resolved = DeviceFamilyPolicy.entries.filter {
        !it.proposed && it.matcher.universal
                && !DevicePolicyOff.isOff(it.id, DeviceFamilyPolicy.switchedOff)
                && it.component?.matches(encoderName) == true
    }
    val preferred = resolved.flatMap { it.effects }.filterIsInstance<PreferredEncoderTieBreak>()
    // Returns 0 if any applying policy carries a PreferredEncoderTieBreak, otherwise 1.
    return if (preferred.isNotEmpty()) 0 else 1
}

internal fun preferSurfaceInput(hardwareAccelerated: Boolean, supportsSurface: Boolean,
                                supportsYuv: Boolean): Boolean =
    supportsSurface && (hardwareAccelerated || !supportsYuv)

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

    // Picks the lowest-priority protocol 2 candidate, excluding libvpx unless preferred. If there
    // is none, selected is kept.
    return automaticCandidates(available, preferLibvpx).filter { it.protocolId == 2 }
        .minByOrNull { it.selectionPriority }
        ?: selected
}

internal fun automaticCandidates(
    available: List<VideoCodec>,
    preferLibvpx: Boolean
): List<VideoCodec> =
    if (preferLibvpx) available
    else available.filterNot { it.backend == VideoEncoderBackend.NATIVE_LIBVPX }

internal fun privateCallCodecForPeer(
    selected: VideoCodec,
    allAvailable: List<VideoCodec>,
    peerDecodeCodecMask: Int,
    preferLibvpx: Boolean = VideoCodecSwitches.preferLibvpx
): VideoCodec? {
    val available = automaticCandidates(allAvailable, preferLibvpx)
    // Peer bit 0x80 puts protocol 2 ahead of capability matching.
    if (peerDecodeCodecMask and 0x80 != 0) {
        // Selected is kept here even if its backend is filtered out of the candidates.
        if (selected.protocolId == 2) return selected
        available.filter { it.protocolId == 2 }
            .minByOrNull { it.selectionPriority }
            ?.let { return it }
    }
    // Returns null when no candidate shares a bit with the peer mask, for example a mask of 0.
    if (selected.capabilityMask and peerDecodeCodecMask != 0) return selected
    return available
        .filter { it.capabilityMask and peerDecodeCodecMask != 0 }
        .minByOrNull { it.selectionPriority }
}
