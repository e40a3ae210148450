/*
 * Codec-specific Annex B rules: how the NAL type is read, header checks, which types are slices,
 * IDR, stripped or allowed, the parameter set type codes, and parsers for VPS, SPS, PPS and slice
 * headers. of maps each codec to one shared implementation object.
 */
package com.example.bluetoothtest

interface AnnexBSyntax {
    val codec: AnnexBCodec
    fun nalType(first: Byte): Int
    fun headerValid(nal: ByteArray): Boolean
    val headerBytes: Int
    fun isStripped(type: Int): Boolean
    fun isAllowed(type: Int): Boolean
    fun isIdr(type: Int): Boolean
    fun isTrailing(type: Int): Boolean
    fun isSlice(type: Int): Boolean
    val vpsType: Int
    val spsType: Int
    val ppsType: Int
    fun parseVps(nal: ByteArray): Int
    fun parseSps(nal: ByteArray, env: SizeEnvelope): SpsInfo
    fun parsePps(nal: ByteArray): PpsInfo
    fun parseSlice(nal: ByteArray, type: Int, numExtraSliceHeaderBits: Int): SliceInfo

    companion object {
        fun of(codec: AnnexBCodec): AnnexBSyntax = when (codec) {
            AnnexBCodec.HEVC -> HevcAccessUnitValidator
            AnnexBCodec.H264 -> AvcAccessUnitValidator
        }
    }
}
