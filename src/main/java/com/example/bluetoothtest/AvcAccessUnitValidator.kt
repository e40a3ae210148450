/*
 * Implements the AnnexBSyntax contract for H.264. It sorts NAL unit types into allowed, slice,
 * IDR, strippable and trailing sets, and it parses SPS, PPS and slice headers strictly. The
 * parsers read each field in bitstream order through BitReaders from AnnexB. They throw
 * RuleViolation for anything outside 8-bit 4:2:0 frame-only coding in the three listed profiles,
 * for slice groups, redundant pictures, and slices that are not P or I. parseSps also checks the
 * coded size against a SizeEnvelope. It returns the ids, the coded and visible sizes, and any
 * legal but uncommon values.
 */
package com.example.bluetoothtest

/** AVC strict syntax (ITU-T H.264 §7): Baseline / Main / High, frame coding only. */
object AvcAccessUnitValidator : AnnexBSyntax {
    override val codec = AnnexBCodec.H264

    override fun nalType(first: Byte) = AnnexB.nalType(AnnexBCodec.H264, first)
    override val headerBytes = 1
    /**
     * -1 matches no NAL type because H.264 has no VPS; parseVps throws if it is ever reached.
     */
    override val vpsType = -1
    override val spsType = 7
    override val ppsType = 8

    const val SLICE = 1
    const val SLICE_IDR = 5
    const val SEI = 6
    const val SPS = 7
    const val PPS = 8
    const val AUD = 9
    const val FILLER = 12

    /**
     * The single header byte's top bit is forbidden_zero_bit and must be 0; an empty array is
     * rejected instead of being indexed.
     */
    override fun headerValid(nal: ByteArray): Boolean =
        nal.isNotEmpty() && (nal[0].toInt() and 0x80) == 0

    /**
     * Types outside these seven, such as the data partition types 2 to 4, are not allowed.
     */
    override fun isAllowed(type: Int) =
        type == SLICE || type == SLICE_IDR || type == SEI || type == SPS ||
            type == PPS || type == AUD || type == FILLER

    override fun isSlice(type: Int) = type == SLICE || type == SLICE_IDR
    override fun isIdr(type: Int) = type == SLICE_IDR

    /**
     * SEI, access unit delimiter and filler are reported as strippable; filler is also the only
     * trailing type.
     */
    override fun isStripped(type: Int) = type == SEI || type == AUD || type == FILLER

    override fun isTrailing(type: Int) = type == FILLER

    override fun parseVps(nal: ByteArray): Int = throw RuleViolation(3, "H.264 has no VPS", nalType(nal[0]))

    override fun parseSps(nal: ByteArray, env: SizeEnvelope): SpsInfo {
        // Fields must be read in exact seq_parameter_set_rbsp order, because skipping or
        // reordering any read shifts every later field.
        val r = AnnexB.parameterSetReader(nal, AnnexBCodec.H264, 9, SPS)
        val unusual = ArrayList<Pair<String, Long>>(2)
        val profileIdc = r.u(8)
        if (profileIdc != 66 && profileIdc != 77 && profileIdc != 100)
            throw RuleViolation(9, "profile_idc $profileIdc not 66, 77 or 100", SPS)
        r.skip(8)                                        // constraint_set0..5_flag + reserved_zero_2bits
        val levelIdc = r.u(8)
        if (levelIdc > 62) throw RuleViolation(9, "level_idc $levelIdc above 62", SPS)
        // Levels above 41, up to 62, are accepted but recorded; for example, level_idc 51 adds
        // ("level_idc", 51).
        if (levelIdc > 41) unusual.add("level_idc" to levelIdc.toLong())
        val spsId = r.ue(31)                             // seq_parameter_set_id
        // Only profile 100 carries these fields. Requiring 4:2:0 means no
        // separate_colour_plane_flag follows, and both bit_depth_minus8 values must be 0.
        if (profileIdc == 100) {
            if (r.ue() != 1L) throw RuleViolation(9, "chroma_format_idc not 1", SPS)
            if (r.ue() != 0L) throw RuleViolation(9, "bit_depth_luma not 8", SPS)
            if (r.ue() != 0L) throw RuleViolation(9, "bit_depth_chroma not 8", SPS)
            r.skip(1)                                    // qpprime_y_zero_transform_bypass_flag
            // With 4:2:0 there are 8 scaling lists: the first 6 are 4x4 with 16 entries and the
            // last 2 are 8x8 with 64. Present lists are parsed only to keep the reader aligned.
            if (r.flag()) repeat(8) { if (r.flag()) skipScalingList(r, if (it < 6) 16 else 64) }
        }
        r.ue(12)                                         // log2_max_frame_num_minus4
        val pocType = r.ue(2)                            // pic_order_cnt_type
        when (pocType) {
            0 -> r.ue(12)
            1 -> {
                r.skip(1)                                // delta_pic_order_always_zero_flag
                r.se(); r.se()
                repeat(r.ue(0xFF)) { r.se() }
            }
        }
        val maxRef = r.ue(16)                            // max_num_ref_frames
        if (maxRef > 4) unusual.add("max_num_ref_frames" to maxRef.toLong())
        r.skip(1)                                        // gaps_in_frame_num_value_allowed_flag
        // Sizes count 16-pixel macroblocks, so minus1 values of 119 and 67 give 120×68 MBs, which
        // is 1920×1088 coded.
        val mbW = r.ue() + 1; val mbH = r.ue() + 1       // pic_width/height_in_mbs_minus1 + 1
        if (!r.flag()) throw RuleViolation(9, "frame_mbs_only_flag not 1", SPS)
        r.skip(1)                                        // direct_8x8_inference_flag
        val codedW = mbW * 16; val codedH = mbH * 16     // coded size stays inside the profile envelope
        env.requireCoded(codedW, codedH)
        var l = 0L; var ro = 0L; var t = 0L; var b = 0L
        // Offsets stay 0 without cropping. With 4:2:0 frame coding each offset counts 2 samples,
        // so a bottom offset of 4 turns 1088 coded rows into 1080 visible ones.
        if (r.flag()) { l = r.ue(); ro = r.ue(); t = r.ue(); b = r.ue() }   // frame_cropping offsets
        if (pocType != 2) {
            // POC type 0/1 is accepted only without frame reordering
            if (!r.flag()) throw RuleViolation(9, "poc type $pocType without VUI", SPS)
            if (!vuiReorderZero(r))
                throw RuleViolation(9, "poc type $pocType without max_num_reorder_frames 0", SPS)
        }
        val visW = env.visible(codedW, l, ro, 2, "width")
        val visH = env.visible(codedH, t, b, 2, "height")
        return SpsInfo(spsId, -1, codedW.toInt(), codedH.toInt(), visW, visH, unusual)
    }

    private fun skipScalingList(r: BitReader, size: Int) {
        // Both start at 8, as in scaling_list(). Once next becomes 0, no more deltas are read and
        // the rest of the list repeats last. For example, last 8 with delta -8 gives
        // (-8+8+256)%256 = 0.
        var last = 8; var next = 8
        repeat(size) {
            if (next != 0) { val delta = r.se(); if (delta < -128 || delta > 127) throw RuleViolation(9, "delta_scale $delta out of range", SPS); next = (delta.toInt() + last + 256) % 256 }
            last = if (next == 0) last else next
        }
    }

    private fun BitReader.skipHrd() {
        val cpbCnt = ue(31) + 1                          // cpb_cnt_minus1 + 1
        skip(8)                                          // bit_rate_scale, cpb_size_scale
        repeat(cpbCnt) { ue(); ue(); skip(1) }
        // These 20 bits are the four 5-bit length fields that close hrd_parameters().
        skip(20)
    }

    /** vui_parameters() prefix up to and including max_num_reorder_frames; true iff it is 0. */
    private fun vuiReorderZero(r: BitReader): Boolean {
        if (r.flag()) {
            // aspect_ratio_idc 255 (Extended_SAR) is followed by a 16-bit sar_width and a 16-bit
            // sar_height.
            if (r.u(8) == 255) r.skip(32)
        }
        if (r.flag()) r.skip(1)                          // overscan_appropriate_flag
        // Skips video_format (3 bits) and video_full_range_flag (1 bit), then 24 bits of colour
        // primaries, transfer and matrix when colour description is present.
        if (r.flag()) { r.skip(4); if (r.flag()) r.skip(24) }
        if (r.flag()) { r.ue(); r.ue() }                 // chroma_loc_info
        if (r.flag()) r.skip(65)                         // timing_info
        val nalHrd = r.flag(); if (nalHrd) r.skipHrd()
        val vclHrd = r.flag(); if (vclHrd) r.skipHrd()
        if (nalHrd || vclHrd) r.skip(1)                  // low_delay_hrd_flag
        r.skip(1)                                        // pic_struct_present_flag
        if (!r.flag()) return false                      // no bitstream restriction
        r.skip(1)                                        // motion_vectors_over_pic_boundaries_flag
        r.ue(); r.ue(); r.ue(); r.ue()                   // max_bytes_per_pic_denom, max_bits_per_mb_denom, log2_max_mv_length_h/v
        return r.ue() == 0L                              // max_num_reorder_frames
    }

    override fun parsePps(nal: ByteArray): PpsInfo {
        // Reads pic_parameter_set_rbsp only up to redundant_pic_cnt_present_flag; later optional
        // fields such as transform_8x8_mode_flag are not read.
        val r = AnnexB.parameterSetReader(nal, AnnexBCodec.H264, 10, PPS)
        val id = r.ue(255); val spsId = r.ue(31)
        r.skip(1)                                        // entropy_coding_mode_flag
        r.skip(1)                                        // bottom_field_pic_order_in_frame_present_flag
        if (r.ue() != 0L) throw RuleViolation(10, "num_slice_groups_minus1 not 0", PPS)
        r.ue(); r.ue()                                   // num_ref_idx_l0/l1_default_active_minus1
        r.skip(1)                                        // weighted_pred_flag
        r.skip(2)                                        // weighted_bipred_idc
        r.se(); r.se(); r.se()                           // pic_init_qp/qs_minus26, chroma_qp_index_offset
        r.skip(1)                                        // deblocking_filter_control_present_flag
        r.skip(1)                                        // constrained_intra_pred_flag
        if (r.flag()) throw RuleViolation(10, "redundant_pic_cnt_present_flag not 0", PPS)
        return PpsInfo(id, spsId, 0)
    }

    override fun parseSlice(nal: ByteArray, type: Int, numExtraSliceHeaderBits: Int): SliceInfo {
        val r = AnnexB.sliceReader(nal, AnnexBCodec.H264, type)
        if (r.ue() != 0L) throw RuleViolation(4, "first_mb_in_slice not 0", type)
        val t = r.ue()                                   // slice_type % 5: 0 = P, 2 = I
        // Values 5 to 9 repeat 0 to 4 for the whole picture. B (1, 6), SP and SI are rejected.
        val intra = when (t) { 0L, 5L -> false; 2L, 7L -> true; else -> throw RuleViolation(4, "slice_type $t not P or I", type) }
        if (isIdr(type) != intra)
            throw RuleViolation(4, "slice_type $t does not fit NAL type $type", type)
        return SliceInfo(r.ue(255), intra)               // slice_pic_parameter_set_id
    }
}
