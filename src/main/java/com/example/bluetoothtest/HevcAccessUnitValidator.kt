/*
 * Checks H.265 NAL units against a narrow profile and pulls out the fields that the access-unit
 * checks need. The type predicates sort NAL types into allowed, slice, IDR, stripped and trailing.
 * headerValid rejects any unit outside the base layer and the lowest temporal sub-layer. The parse
 * methods read the VPS, SPS, PPS and slice headers, and each throws RuleViolation at the first
 * unsupported value. parsePps returns the extra slice-header bit count, so a caller must parse the
 * PPS before it can hand that count to parseSlice.
 */
package com.example.bluetoothtest

/** H.265 syntax for the Annex B access-unit checks.
 *
 * A level above 6.2 (186) fails. A level above 4.1 (123) passes but is reported as
 * unusual. vps_max_layers_minus1 and vps_max_sub_layers_minus1 are read and must both be 0. */
object HevcAccessUnitValidator : AnnexBSyntax {
    override val codec = AnnexBCodec.HEVC
    override val headerBytes = 2
    override val vpsType = 32
    override val spsType = 33
    override val ppsType = 34

    override fun nalType(first: Byte): Int = AnnexB.nalType(AnnexBCodec.HEVC, first)

    override fun headerValid(nal: ByteArray): Boolean {
        if (nal.size < 2) return false
        val h0 = nal[0].toInt() and 0xFF
        val h1 = nal[1].toInt() and 0xFF
        val forbidden = h0 ushr 7
        // The two bytes hold the forbidden bit, a 6-bit type, a 6-bit layer id split across both
        // bytes, and a 3-bit temporal id plus 1; for example, 0x40 0x01 gives forbidden 0, layer 0
        // and tid+1 of 1, so it passes.
        val layerId = ((h0 and 0x01) shl 5) or (h1 ushr 3)
        val tidPlus1 = h1 and 0x07
        return forbidden == 0 && layerId == 0 && tidPlus1 == 1
    }

    const val TRAIL_N = 0
    const val TRAIL_R = 1
    const val IDR_W_RADL = 19
    const val IDR_N_LP = 20
    const val VPS = 32
    const val SPS = 33
    const val PPS = 34
    const val AUD = 35
    const val FILLER = 38
    const val PREFIX_SEI = 39
    const val SUFFIX_SEI = 40

    override fun isAllowed(type: Int): Boolean = type in intArrayOf(
        TRAIL_N, TRAIL_R, IDR_W_RADL, IDR_N_LP, VPS, SPS, PPS, AUD, FILLER, PREFIX_SEI, SUFFIX_SEI,
    )

    override fun isSlice(type: Int): Boolean = type == TRAIL_N || type == TRAIL_R || isIdr(type)

    override fun isIdr(type: Int): Boolean = type == IDR_W_RADL || type == IDR_N_LP

    override fun isStripped(type: Int): Boolean =
        type == AUD || type == FILLER || type == PREFIX_SEI || type == SUFFIX_SEI

    /**
     * Trailing types are a subset of the stripped ones: only filler and suffix SEI.
     */
    override fun isTrailing(type: Int): Boolean = type == FILLER || type == SUFFIX_SEI

    override fun parseVps(nal: ByteArray): Int {
        val r = AnnexB.parameterSetReader(nal, AnnexBCodec.HEVC, 7, VPS)
        val id = r.u(4)
        r.skip(2)
        // Only a stream with one layer and one sub-layer is accepted.
        if (r.u(6) != 0) throw RuleViolation(7, "vps_max_layers_minus1 not 0", VPS)
        if (r.u(3) != 0) throw RuleViolation(7, "vps_max_sub_layers_minus1 not 0", VPS)
        return id
    }

    override fun parseSps(nal: ByteArray, env: SizeEnvelope): SpsInfo {
        val r = AnnexB.parameterSetReader(nal, AnnexBCodec.HEVC, 8, SPS)
        val tight = ArrayList<Pair<String, Long>>(2)
        val vpsId = r.u(4)
        if (r.u(3) != 0) throw RuleViolation(8, "sps_max_sub_layers_minus1 not 0", SPS)
        r.skip(1)
        // profile_tier_level, general part.
        if (r.u(2) != 0) throw RuleViolation(8, "general_profile_space not 0", SPS)
        r.skip(1)
        val idc = r.u(5)
        // The 32 compatibility flags are read with the first flag in the highest bit, so bit 30 is
        // flag 1 (Main); a stream with idc 2 that sets this flag still passes.
        val compat = r.bits(32) and (1L shl 30) != 0L
        if (idc != 1 && !compat) throw RuleViolation(8, "not Main profile (idc=$idc)", SPS)
        r.skip(48)  // interlaced/progressive/non_packed/frame_only + 44 reserved flags
        val level = r.u(8)
        if (level > 186) throw RuleViolation(8, "general_level_idc $level above 186", SPS)
        // Example: level 150 is below the 186 limit, so it passes, but it is recorded in tight
        // with the value 150.
        if (level > 123) tight += "general_level_idc" to level.toLong()

        val spsId = r.ue(15)
        if (r.ue() != 1L) throw RuleViolation(8, "chroma_format_idc not 1", SPS)

        val width = r.ue()
        val height = r.ue()
        var confLeft = 0L
        var confRight = 0L
        var confTop = 0L
        var confBottom = 0L
        if (r.flag()) { confLeft = r.ue(); confRight = r.ue(); confTop = r.ue(); confBottom = r.ue() }

        // These values are bit_depth_minus8, so 0 means 8 bits.
        if (r.ue() != 0L) throw RuleViolation(8, "bit_depth_luma not 8", SPS)
        if (r.ue() != 0L) throw RuleViolation(8, "bit_depth_chroma not 8", SPS)
        r.ue(12)                        // log2_max_pic_order_cnt_lsb_minus4
        // Max sub-layers is fixed at 0 above, so exactly one set of ordering values follows,
        // whether or not this flag is set.
        r.flag()                        // sps_sub_layer_ordering_info_present_flag
        val maxDecPicBufferingMinus1 = r.ue(15)
        if (maxDecPicBufferingMinus1 > 5) tight += "sps_max_dec_pic_buffering_minus1" to maxDecPicBufferingMinus1.toLong()
        if (r.ue() != 0L) throw RuleViolation(8, "sps_max_num_reorder_pics not 0", SPS)

        // The 2 matches the 4:2:0 crop unit that the chroma_format_idc check requires.
        val visW = env.visible(width, confLeft, confRight, 2, "width")
        val visH = env.visible(height, confTop, confBottom, 2, "height")
        env.requireHevc(width, height, visW, visH)
        return SpsInfo(spsId, vpsId, width.toInt(), height.toInt(), visW, visH, tight)
    }

    override fun parsePps(nal: ByteArray): PpsInfo {
        val r = AnnexB.parameterSetReader(nal, AnnexBCodec.HEVC, 10, PPS)
        val ppsId = r.ue(63)
        val spsId = r.ue(15)
        r.skip(1)                       // dependent_slice_segments_enabled_flag
        r.skip(1)                       // output_flag_present_flag
        // The 3-bit value is num_extra_slice_header_bits, which callers pass to parseSlice.
        return PpsInfo(ppsId, spsId, r.u(3))
    }

    override fun parseSlice(nal: ByteArray, type: Int, numExtraSliceHeaderBits: Int): SliceInfo {
        val r = AnnexB.sliceReader(nal, AnnexBCodec.HEVC, type)
        // Each slice NAL must be the first segment of its picture.
        if (!r.flag()) throw RuleViolation(4, "first_slice_segment_in_pic_flag not 1", type)
        // Types 16 to 23 are IRAP units, and only their headers carry this flag.
        if (type in 16..23) r.skip(1)   // no_output_of_prior_pics_flag
        val ppsId = r.ue(63)
        r.skip(numExtraSliceHeaderBits) // slice_reserved_flags
        val sliceType = r.ue()
        // Only P (1) and I (2) are accepted; B (0) fails.
        val isIntra = when (sliceType) {
            1L -> false
            2L -> true
            else -> throw RuleViolation(4, "slice_type $sliceType not P or I", type)
        }
        if (isIdr(type) && !isIntra) throw RuleViolation(4, "IDR slice_type not I", type)
        return SliceInfo(ppsId, isIntra)
    }
}
