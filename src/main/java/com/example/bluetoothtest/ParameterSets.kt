package com.example.bluetoothtest

/**
 * The decoder configuration for one stream: parameter sets plus the facts
 * the receiver needs to interpret slice headers.
 *
 * @property codedWidth coded picture width.
 * @property codedHeight coded picture height.
 * @property ppsId H.264 `pic_parameter_set_id`.
 * @property numExtraSliceHeaderBits PPS value (HEVC only): the number of
 *   extra flag bits in every slice header.
 * @property unusual unusual modes seen in this stream.
 */
class ParameterSets(
    val codec: AnnexBCodec,
    val vps: ByteArray?,
    val sps: ByteArray,
    val pps: ByteArray,
    val codedWidth: Int,
    val codedHeight: Int,
    val ppsId: Int,
    val numExtraSliceHeaderBits: Int = 0,
    val unusual: List<Pair<String, Long>> = emptyList(),
) {
    /**
     * The codec-specific data buffers: H.264 → SPS and PPS as two buffers;
     * HEVC → VPS + SPS + PPS concatenated into one buffer.
     */
    fun csd(): List<ByteArray> = when (codec) {
        // H.264 takes SPS and PPS as two separate buffers, each prefixed with its own start code.
        AnnexBCodec.H264 -> listOf(
            AnnexB.withStartCode(sps),
            AnnexB.withStartCode(pps),
        )
        // HEVC packs all three sets into a single buffer, in VPS, SPS, PPS order.
        AnnexBCodec.HEVC -> listOf(
            AnnexB.withStartCode(vps ?: ByteArray(0)) +
                AnnexB.withStartCode(sps) + AnnexB.withStartCode(pps),
        )
    }

    /** Same codec and byte-identical parameter sets. */
    fun sameAs(other: ParameterSets?): Boolean =
        other != null && codec == other.codec &&
            matches(other.vps, other.sps, other.pps)

    fun matches(otherVps: ByteArray?, otherSps: ByteArray, otherPps: ByteArray): Boolean {
        // If this side has a VPS, the other must have byte-equal bytes (a missing one gives
        // false); if this side has none, the other must have none too.
        val vpsEqual = vps?.contentEquals(otherVps ?: return false) ?: (otherVps == null)
        // contentEquals compares bytes, not references, so separately parsed copies still match.
        return vpsEqual && sps.contentEquals(otherSps) && pps.contentEquals(otherPps)
    }
}
