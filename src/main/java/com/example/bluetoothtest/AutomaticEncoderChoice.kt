/*
 * Orders available video encoders around hardware AV1, explains why the sent encoder was chosen,
 * and formats a benchmark log line. Hardware AV1 means the MEDIA_CODEC backend, hardware
 * acceleration and protocol id 3. Both order and reason judge eligibility with an exclusion test
 * supplied by the caller, and policyExcluded can serve as that test.
 */
package com.example.bluetoothtest

object AutomaticEncoderChoice {
    /**
     * Volatile so writes are visible across threads; reason reads its own userChoice parameter,
     * not this field.
     */
    @Volatile
    var userChoice: Boolean = false

    fun isEligibleHardwareAv1(
        codec: VideoCodec,
        excluded: (String) -> Boolean
    ): Boolean =
        codec.backend == VideoEncoderBackend.MEDIA_CODEC &&
        codec.hardwareAccelerated &&
        codec.protocolId == 3 &&
        !excluded(codec.encoderName)

    /**
     * True when any active, non-proposed, universally matching policy whose component matches the
     * name carries a NoAutomaticHardwareAv1 effect.
     */
    fun policyExcluded(encoderName: String): Boolean =
        DeviceFamilyPolicy.entries.any { p ->
            !p.proposed &&
            p.matcher.universal &&
            !DevicePolicyOff.isOff(p.id, DeviceFamilyPolicy.switchedOff) &&
            p.component?.matches(encoderName) == true &&
            p.effects.any { it is NoAutomaticHardwareAv1 }
        }

    fun order(
        available: List<VideoCodec>,
        preferHwAv1: Boolean,
        excluded: (String) -> Boolean
    ): List<VideoCodec> {
        val hw = available.filter {
            it.backend == VideoEncoderBackend.MEDIA_CODEC &&
            it.hardwareAccelerated &&
            it.protocolId == 3
        }
        // With no hardware AV1 present, the list comes back unchanged.
        if (hw.isEmpty()) return available
        val eligible = hw.filter { isEligibleHardwareAv1(it, excluded) }
        val ineligible = hw - eligible.toSet()
        val rest = available.filterNot { it in hw }
        // Example: for [swVp9, hwVp9, hwAv1] with hwAv1 eligible, preferring gives [hwAv1, swVp9,
        // hwVp9] and otherwise gives [hwVp9, hwAv1, swVp9]; excluded hardware AV1 always goes
        // last.
        return if (preferHwAv1) {
            eligible + rest + ineligible
        } else {
            val hardwareOther = rest.filter { it.hardwareAccelerated }
            val software = rest.filterNot { it.hardwareAccelerated }
            hardwareOther + eligible + software + ineligible
        }
    }

    /**
     * The first matching branch wins, so userChoice overrides everything and an eligible sent
     * codec is reported before peer capabilities; a null mask skips both peer checks.
     */
    fun reason(
        sent: VideoCodec,
        requested: VideoCodec,
        available: List<VideoCodec>,
        userChoice: Boolean,
        preferHwAv1: Boolean,
        peerDecodeMask: Int?,
        excluded: (String) -> Boolean
    ): EncoderChoiceReason = when {
        userChoice -> EncoderChoiceReason.USER_CHOICE
        isEligibleHardwareAv1(sent, excluded) -> EncoderChoiceReason.HW_AV1_PREFERRED
        available.none { isEligibleHardwareAv1(it, excluded) } ->
            EncoderChoiceReason.NO_HW_AV1
        !preferHwAv1 -> EncoderChoiceReason.HW_AV1_NOT_PREFERRED
        // Mask bit 0x2: peer can decode AV1; bit 0x80: peer prefers VP9.
        peerDecodeMask != null && requested.protocolId == 3 &&
            peerDecodeMask and 2 == 0 ->
            EncoderChoiceReason.PEER_NO_AV1_DECODE
        peerDecodeMask != null && requested.protocolId == 3 &&
            peerDecodeMask and 0x80 != 0 ->
            EncoderChoiceReason.PEER_PREFERS_VP9
        else -> EncoderChoiceReason.FAMILY_VP9_COMPATIBILITY
    }

    /**
     * A null peerDecodeMask prints as "-", and the codec is labelled VP9 for any protocol id other
     * than 3.
     */
    fun logLine(
        role: String,
        sent: VideoCodec,
        reason: EncoderChoiceReason,
        preferHwAv1: Boolean,
        peerDecodeMask: Int?
    ): String = buildString {
        append("BENCHMARK encoder_choice: ")
        append("role=").append(role)
        append(" | encoder=").append(sent.encoderName)
        append(" | codec=").append(if (sent.protocolId == 3) "AV1" else "VP9")
        append(" | hardware=").append(sent.hardwareAccelerated)
        append(" | prefer_hw_av1=").append(preferHwAv1)
        append(" | peer_decode_mask=").append(peerDecodeMask ?: "-")
        append(" | reason=").append(reason.label)
    }
}
