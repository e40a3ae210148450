/*
 * Assigns each encoded video buffer an integer flag value and, for VP9 and AV1, inspects the
 * bitstream to find non-key frames that overwrite no reference slot. encodedBufferFlags sends
 * codec-config buffers to observeCodecConfig and all other buffers to isDroppable, which picks a
 * VP9 uncompressed-header check or an AV1 OBU walk by MIME type. The AV1 path keeps the last
 * parsed sequence header as state, so one must arrive, from codec config or inline in an access
 * unit, before any AV1 frame can be judged droppable. The VP9 path keeps a one-way latch, and both
 * paths update two running counters.
 */
package com.example.bluetoothtest

import android.media.MediaFormat

/**
 * The order of checks matters: a config buffer is never treated as a frame even if keyFrame is
 * also true, and a key frame is never flagged 128. With a null droppability the result is still 1
 * or 2 for config and key buffers, and 0 for the rest.
 */
fun encodedBufferFlags(
    droppability: BitstreamDroppability?,
    codecConfig: Boolean,
    keyFrame: Boolean,
    bytes: ByteArray,
): Int = when {
    codecConfig -> {
        // The result is unused; the call only captures an AV1 sequence header from codec-specific
        // data for later frames.
        droppability?.observeCodecConfig(bytes)
        1
    }
    keyFrame -> {
        // The verdict is discarded because key frames are never droppable, but for AV1 this still
        // stores any sequence header carried inline. Key frames do not add to examinedFrames.
        droppability?.isDroppable(bytes, keyFrame = true)
        2
    }
    else -> {
        // Frames not known to be droppable stay unflagged.
        val droppable = droppability?.isDroppable(bytes, keyFrame = false) == true
        if (droppable) 128 else 0
    }
}

/**
 * Decides from the codec bitstream whether an encoded frame refreshes no
 * reference buffers, so that dropping it leaves later frames decodable.
 * - AV1: derived purely from the bitstream's OBUs (see [isDroppable]).
 * - VP9: a heuristic: no VP9 superframe index (so one access unit is exactly
 *   one frame), every frame so far carries the error-resilient flag, and the
 *   frame is an inter frame whose refresh_frame_flags are 0 — only then is
 *   the frame treated as droppable.
 */
class BitstreamDroppability(private val mimeType: String) {
    /**
     * Replaced, not merged, each time a sequence header parses, and required before any AV1 frame
     * header can be decoded.
     */
    private var av1Sequence: Av1SequenceHeader? = null

    /** Reads the AV1 sequence header from codec-specific data (an av1C record
     *  or raw OBUs). Ignored for other codecs. */
    fun observeCodecConfig(bytes: ByteArray) {
        if (mimeType != MediaFormat.MIMETYPE_VIDEO_AV1 || bytes.isEmpty()) return
        // 0x81 is the first byte of an av1C record (marker bit plus version 1). Its fixed 4-byte
        // header comes before the config OBUs, and any other first byte is treated as a bare OBU
        // stream.
        val obus = if ((bytes[0].toInt() and 0xff) == AV1C_MARKER_VERSION_1) {
            if (bytes.size <= AV1C_HEADER_BYTES) return
            bytes.copyOfRange(AV1C_HEADER_BYTES, bytes.size)
        } else {
            bytes
        }
        // Parse errors are swallowed: a header parsed before the failure is kept; otherwise the
        // earlier av1Sequence stays.
        runCatching {
            forEachObu(obus) { type, _, _, payload ->
                if (type == OBU_SEQUENCE_HEADER) {
                    av1Sequence = parseAv1SequenceHeader(payload)
                }
            }
        }
    }

    /**
     * Key frames never add to this, because every branch of isDroppable returns false for them.
     */
    var droppableFrames = 0L
        private set
    /**
     * Counts only calls with keyFrame false, so droppableFrames divided by examinedFrames is the
     * droppable share of non-key frames.
     */
    var examinedFrames = 0L
        private set
    /**
     * Only ever set to false, so one non-resilient or unparsable VP9 frame disables droppability
     * for the rest of this instance's life.
     */
    private var vp9AllErrorResilient = true

    fun isDroppable(bytes: ByteArray, keyFrame: Boolean): Boolean {
        val droppable = when (mimeType) {
            // VP9 key frames are not parsed at all, so they never touch the error-resilience
            // latch.
            MediaFormat.MIMETYPE_VIDEO_VP9 -> !keyFrame && vp9Droppable(bytes)
            MediaFormat.MIMETYPE_VIDEO_AV1 -> av1Droppable(bytes, keyFrame)
            else -> false
        }
        if (!keyFrame) examinedFrames++
        if (droppable) droppableFrames++
        return droppable
    }

    private fun vp9Droppable(bytes: ByteArray): Boolean {
        val frame = vp9Header(bytes)
        // A null header (empty buffer, bad frame marker, show_existing_frame or a truncated read)
        // clears the latch just like a frame without the error-resilient flag.
        if (frame == null || !frame.errorResilient) {
            vp9AllErrorResilient = false
        }
        // A superframe holds several frames but only the first header is parsed, so superframes
        // are refused as well as key and intra-only frames.
        return vp9AllErrorResilient &&
            frame != null &&
            !frame.keyFrame &&
            !frame.intraOnly &&
            !frame.superframe &&
            frame.refreshFrameFlags == 0
    }

    private fun av1Droppable(bytes: ByteArray, keyFrame: Boolean): Boolean {
        // Holds the raw refresh_frame_flags of every frame and frame-header OBU in the access
        // unit.
        val allRefreshNothing = mutableListOf<Int>()
        // Any exception (no sequence header yet, show_existing_frame, truncated data) makes
        // onFailure return false from av1Droppable itself, because runCatching is inline.
        runCatching {
            forEachObu(bytes) { type, temporalId, spatialId, payload ->
                when (type) {
                    // An inline sequence header replaces the stored one before later OBUs in the
                    // same buffer are parsed, so OBU order matters.
                    OBU_SEQUENCE_HEADER -> av1Sequence = parseAv1SequenceHeader(payload)
                    OBU_FRAME_HEADER, OBU_FRAME -> {
                        val sequence =
                            av1Sequence ?: error("No AV1 sequence header yet")
                        allRefreshNothing.add(
                            av1RefreshFrameFlags(sequence, payload, temporalId, spatialId),
                        )
                    }
                    else -> {}
                }
            }
        }.onFailure { return false }
        // A unit with no frame header, such as one holding only a temporal delimiter, yields an
        // empty list and is not droppable. A single nonzero entry blocks a multi-frame unit.
        return !keyFrame && allRefreshNothing.isNotEmpty() && allRefreshNothing.all { it == 0 }
    }

    /**
     * Holds only the sequence-header fields needed to walk an AV1 frame header as far as
     * refresh_frame_flags. The two arrays are indexed by operating point and are always built with
     * the same length.
     */
    data class Av1SequenceHeader(
        val reducedStillPictureHeader: Boolean,
        val decoderModelInfoPresent: Boolean,
        val equalPictureInterval: Boolean,
        val bufferRemovalTimeLength: Int,
        val framePresentationTimeLength: Int,
        val operatingPointIdc: IntArray,
        val decoderModelPresentForOp: BooleanArray,
        val frameIdNumbersPresent: Boolean,
        val frameIdLength: Int,
        val forceScreenContentTools: Int,
        val forceIntegerMv: Int,
        val orderHintBits: Int,
        val maxFrameWidth: Int = 0,
        val maxFrameHeight: Int = 0,
    )

    /**
     * refreshFrameFlags is set to 0xff for key and intra-only frames rather than read from the
     * header.
     */
    data class Vp9Header(
        val keyFrame: Boolean,
        val errorResilient: Boolean,
        val intraOnly: Boolean,
        val refreshFrameFlags: Int,
        val superframe: Boolean,
    )

    /**
     * Inside this class this nested type shadows the package-level BitReader. It has no bounds
     * check of its own, so a read past the end throws ArrayIndexOutOfBoundsException, which the
     * runCatching wrappers in this class turn into a failed parse.
     */
    private class BitReader(private val bytes: ByteArray) {
        private var position = 0

        /**
         * Gathers bits MSB-first into a Long. For example, bits(3) at position 0 of byte 0xB4
         * (1011 0100) returns 0b101 = 5. Counts above 31 lose high bits on toInt, which is
         * harmless only where the value is discarded.
         */
        fun bits(count: Int): Int {
            var value = 0L
            repeat(count) {
                val byte = bytes[position shr 3].toInt() and 0xff
                value = (value shl 1) or ((byte shr (7 - (position and 7))) and 1).toLong()
                position++
            }
            return value.toInt()
        }

        /**
         * Skips a uvlc value: it counts zeros up to the terminating 1, then drops that many suffix
         * bits. For example, 0 0 1 1 0 consumes five bits. A run of 32 zeros throws.
         */
        fun uvlc() {
            var leadingZeros = 0
            while (bits(1) == 0) {
                leadingZeros++
                require(leadingZeros < 32) { "AV1 uvlc too long" }
            }
            if (leadingZeros > 0) bits(leadingZeros)
        }
    }

    companion object {
        /**
         * AV1 frame_type values; SELECT is the AV1 value meaning a setting is chosen per frame.
         */
        private const val KEY_FRAME = 0
        private const val INTRA_ONLY_FRAME = 2
        private const val SWITCH_FRAME = 3
        private const val SELECT = 2

        const val OBU_SEQUENCE_HEADER = 1
        const val OBU_FRAME_HEADER = 3
        const val OBU_FRAME = 6

        private const val AV1C_MARKER_VERSION_1 = 0x81
        private const val AV1C_HEADER_BYTES = 4

        /** VP9 uncompressed-header fields this heuristic needs. */
        internal fun vp9Header(bytes: ByteArray): Vp9Header? {
            if (bytes.isEmpty()) return null
            // VP9 superframe index marker: the last byte's top three bits are
            // 0b110. The first frame's uncompressed header is still parsed
            // below even when a superframe index is present.
            val superframe = hasVp9SuperframeIndex(bytes)
            val reader = BitReader(bytes)
            return runCatching {
                // These returns leave vp9Header directly because runCatching is inline. Only
                // exceptions from over-reads become null through getOrNull.
                if (reader.bits(2) != 2) return null // frame_marker
                // VP9 sends profile_low_bit before profile_high_bit, so the second bit is shifted
                // up. Profile 3 has one extra reserved bit to skip.
                val profile = reader.bits(1) or (reader.bits(1) shl 1)
                if (profile == 3) reader.bits(1)
                if (reader.bits(1) == 1) return null // show_existing_frame
                val keyFrame = reader.bits(1) == 0
                val shown = reader.bits(1) == 1
                val errorResilient = reader.bits(1) == 1
                // Key frames refresh all eight slots, which 0xff encodes as a bitmask.
                if (keyFrame) return Vp9Header(true, errorResilient, false, 0xff, superframe)
                // intra_only is sent only for frames that are not shown; for shown frames it is 0.
                val intraOnly = !shown && reader.bits(1) == 1
                // reset_frame_context is absent in error-resilient mode; skipping it only
                // otherwise keeps the reader aligned on refresh_frame_flags.
                if (!errorResilient) reader.bits(2) // reset_frame_context
                if (intraOnly) {
                    return Vp9Header(false, errorResilient, true, 0xff, superframe)
                }
                Vp9Header(keyFrame, errorResilient, intraOnly, reader.bits(8), superframe)
            }.getOrNull()
        }

        /** VP9 superframe index: trailing byte `0b110xxxxx` and an index of
         *  `2 + frames * magnitude` bytes that starts with the same marker
         *  byte (magnitude in 1-4). */
        private fun hasVp9SuperframeIndex(bytes: ByteArray): Boolean {
            // For a last byte of 0xC9 (0b11001001), frames = 2, magnitude = 2 and indexSize = 6,
            // so the byte six from the end must also be 0xC9.
            val last = bytes.last().toInt() and 0xff
            if (last and 0xe0 != 0xc0) return false
            val frames = (last and 0x07) + 1
            val magnitude = ((last shr 3) and 0x03) + 1
            val indexSize = 2 + frames * magnitude
            return bytes.size >= indexSize && (bytes[bytes.size - indexSize].toInt() and 0xff) == last
        }

        internal fun forEachObu(bytes: ByteArray, onObu: (type: Int, temporalId: Int, spatialId: Int, payload: ByteArray) -> Unit) {
            // A truncated header or size field indexes past the array and throws, just as the
            // require checks do, so callers must catch.
            var offset = 0
            var payloadStart = 0
            var payloadSize = 0
            while (offset < bytes.size) {
                val header = bytes[offset].toInt() and 0xff
                require(header and 0x80 == 0) { "AV1 forbidden bit" }
                // Header byte layout: forbidden bit, 4-bit obu_type, extension flag, has_size
                // flag, reserved bit.
                val type = (header shr 3) and 0x0f
                val hasExtension = header and 0x04 != 0
                val hasSize = header and 0x02 != 0
                offset++
                var temporalId = 0
                var spatialId = 0
                if (hasExtension) {
                    val extension = bytes[offset++].toInt() and 0xff
                    // Extension byte: the top 3 bits are temporal_id and the next 2 are
                    // spatial_id.
                    temporalId = extension shr 5
                    spatialId = (extension shr 3) and 0x03
                }
                if (hasSize) {
                    // leb128 is little-endian 7-bit groups, with bit 7 as the continuation flag.
                    // For example, 0x85 0x01 gives 5 + (1 shl 7) = 133. A continuation bit on the
                    // 8th byte throws.
                    var size = 0L
                    var shift = 0
                    while (true) {
                        val b = bytes[offset++].toInt() and 0xff
                        size = size or ((b and 0x7f).toLong() shl shift)
                        if (b and 0x80 == 0) break
                        shift += 7
                        require(shift < 56) { "AV1 leb128 too long" }
                    }
                    payloadSize = size.toInt()
                    payloadStart = offset
                } else {
                    // With the obu_has_size_field bit clear, the size is
                    // implicit: the payload is everything left in the buffer.
                    payloadSize = bytes.size - offset
                    payloadStart = offset
                }
                // A declared size larger than what remains throws here instead of copying out of
                // range.
                require(payloadSize >= 0 && payloadStart + payloadSize <= bytes.size) {
                    "AV1 OBU overruns access unit"
                }
                onObu(type, temporalId, spatialId, bytes.copyOfRange(payloadStart, payloadStart + payloadSize))
                // Because a sizeless OBU takes the rest of the buffer, it always ends the walk.
                offset = payloadStart + payloadSize
            }
        }

        /**
         * Reads sequence_header_obu fields in bitstream order, stopping after order_hint_bits;
         * color config and later fields stay unread. Every field before that point must be
         * consumed, even if unused, or later reads misalign.
         */
        internal fun parseAv1SequenceHeader(payload: ByteArray): Av1SequenceHeader {
            val reader = BitReader(payload)
            reader.bits(3) // seq_profile
            reader.bits(1) // still_picture
            val reduced = reader.bits(1) == 1
            var decoderModelInfoPresent = false
            var equalPictureInterval = false
            var bufferDelayLength = 0
            var bufferRemovalTimeLength = 0
            var framePresentationTimeLength = 0
            val idc: IntArray
            val decoderModelPresent: BooleanArray
            // A reduced still-picture header has no timing info and a single operating point with
            // idc 0.
            if (reduced) {
                reader.bits(5) // seq_level_idx
                idc = intArrayOf(0)
                decoderModelPresent = booleanArrayOf(false)
            } else {
                val timingInfoPresent = reader.bits(1) == 1
                if (timingInfoPresent) {
                    reader.bits(32) // num_units_in_display_tick
                    reader.bits(32) // time_scale
                    equalPictureInterval = reader.bits(1) == 1
                    if (equalPictureInterval) reader.uvlc()
                    decoderModelInfoPresent = reader.bits(1) == 1
                    if (decoderModelInfoPresent) {
                        bufferDelayLength = reader.bits(5) + 1
                        reader.bits(32) // num_units_in_decoding_tick
                        bufferRemovalTimeLength = reader.bits(5) + 1
                        framePresentationTimeLength = reader.bits(5) + 1
                    }
                }
                val initialDisplayDelayPresent = reader.bits(1) == 1
                // operating_points_cnt_minus_1 allows 1 to 32 operating points; seq_tier is
                // present only when seq_level_idx exceeds 7.
                val count = reader.bits(5) + 1
                idc = IntArray(count)
                decoderModelPresent = BooleanArray(count)
                repeat(count) { op ->
                    idc[op] = reader.bits(12)
                    if (reader.bits(5) > 7) reader.bits(1) // seq_tier
                    if (decoderModelInfoPresent) {
                        decoderModelPresent[op] = reader.bits(1) == 1
                        if (decoderModelPresent[op]) {
                            reader.bits(bufferDelayLength) // decoder_buffer_delay
                            reader.bits(bufferDelayLength) // encoder_buffer_delay
                            reader.bits(1) // low_delay_mode_flag
                        }
                    }
                    if (initialDisplayDelayPresent && reader.bits(1) == 1) {
                        reader.bits(4) // initial_display_delay_minus_1
                    }
                }
            }
            val widthBits = reader.bits(4) + 1
            val heightBits = reader.bits(4) + 1
            val maxFrameWidth = reader.bits(widthBits) + 1
            val maxFrameHeight = reader.bits(heightBits) + 1
            // Reduced headers never carry frame IDs. For example, a 4-bit value 5 gives 7 and a
            // 3-bit value 2 gives 3, so frameIdLength is 10.
            val frameIdNumbersPresent = !reduced && reader.bits(1) == 1
            var frameIdLength = 0
            if (frameIdNumbersPresent) {
                val deltaBits = reader.bits(4) + 2
                frameIdLength = deltaBits + (reader.bits(3) + 1)
            }
            reader.bits(1) // use_128x128_superblock
            reader.bits(1) // enable_filter_intra
            reader.bits(1) // enable_intra_edge_filter
            var forceScreenContentTools = SELECT
            var forceIntegerMv = SELECT
            var orderHintBits = 0
            if (!reduced) {
                reader.bits(1) // enable_interintra_compound
                reader.bits(1) // enable_masked_compound
                reader.bits(1) // enable_warped_motion
                reader.bits(1) // enable_dual_filter
                val enableOrderHint = reader.bits(1) == 1
                if (enableOrderHint) {
                    reader.bits(1) // enable_jnt_comp
                    reader.bits(1) // enable_ref_frame_mvs
                }
                // A set choose bit yields SELECT; otherwise the next bit is the forced 0 or 1.
                // Integer MV is signalled only when screen content tools may be on.
                forceScreenContentTools = if (reader.bits(1) == 1) SELECT else reader.bits(1)
                forceIntegerMv = if (forceScreenContentTools > 0) {
                    if (reader.bits(1) == 1) SELECT else reader.bits(1)
                } else {
                    SELECT
                }
                // Without order hints orderHintBits stays 0, so the frame header's order_hint read
                // consumes nothing.
                if (enableOrderHint) orderHintBits = reader.bits(3) + 1 // order_hint_bits_minus_1
            }
            return Av1SequenceHeader(
                reducedStillPictureHeader = reduced,
                decoderModelInfoPresent = decoderModelInfoPresent,
                equalPictureInterval = equalPictureInterval,
                bufferRemovalTimeLength = bufferRemovalTimeLength,
                framePresentationTimeLength = framePresentationTimeLength,
                operatingPointIdc = idc,
                decoderModelPresentForOp = decoderModelPresent,
                frameIdNumbersPresent = frameIdNumbersPresent,
                frameIdLength = frameIdLength,
                forceScreenContentTools = forceScreenContentTools,
                forceIntegerMv = forceIntegerMv,
                orderHintBits = orderHintBits,
                maxFrameWidth = maxFrameWidth,
                maxFrameHeight = maxFrameHeight,
            )
        }

        internal fun av1RefreshFrameFlags(sequence: Av1SequenceHeader, payload: ByteArray, temporalId: Int, spatialId: Int): Int {
            // Reduced still-picture streams hold only shown key frames, reported as refreshing
            // every slot.
            if (sequence.reducedStillPictureHeader) return 0xff
            val reader = BitReader(payload)
            // A shown existing frame has no refresh field; this throws so av1Droppable reports
            // false.
            require(reader.bits(1) == 0) { "show_existing_frame is not a droppable frame" }
            val frameType = reader.bits(2)
            val frameIsIntra = frameType == INTRA_ONLY_FRAME || frameType == KEY_FRAME
            val showFrame = reader.bits(1) == 1
            if (showFrame && sequence.decoderModelInfoPresent && !sequence.equalPictureInterval) {
                reader.bits(sequence.framePresentationTimeLength)
            }
            if (!showFrame) reader.bits(1) // showable_frame
            // Switch frames and shown key frames refresh all slots by definition, so 0xff is
            // returned without reading further. Unshown key frames go on to read their flags.
            val droppableFrame = frameType == SWITCH_FRAME || (frameType == KEY_FRAME && showFrame)
            if (droppableFrame) return 0xff
            val errorResilient = reader.bits(1) == 1
            reader.bits(1) // disable_cdf_update
            val allowScreenContentTools = if (sequence.forceScreenContentTools == SELECT) {
                reader.bits(1)
            } else {
                sequence.forceScreenContentTools
            }
            if (allowScreenContentTools == 1 && sequence.forceIntegerMv == SELECT) {
                reader.bits(1) // force_integer_mv
            }
            if (sequence.frameIdNumbersPresent) reader.bits(sequence.frameIdLength)
            reader.bits(1) // frame_size_override_flag
            reader.bits(sequence.orderHintBits) // order_hint
            // primary_ref_frame exists only for inter frames outside error-resilient mode.
            if (!frameIsIntra && !errorResilient) reader.bits(3) // primary_ref_frame
            // For example, idc 0x103 with temporalId 1 and spatialId 0 has bits 1 and 8 set, so
            // that operating point's removal time is read. idc 0 always reads it.
            if (sequence.decoderModelInfoPresent && reader.bits(1) == 1) {
                for (op in sequence.operatingPointIdc.indices) {
                    if (sequence.decoderModelPresentForOp[op]) {
                        val idc = sequence.operatingPointIdc[op]
                        val inTemporal = ((idc shr temporalId) and 1) == 1
                        val inSpatial = ((idc shr (spatialId + 8)) and 1) == 1
                        if (idc == 0 || (inTemporal && inSpatial)) {
                            reader.bits(sequence.bufferRemovalTimeLength)
                        }
                    }
                }
            }
            // Each of the 8 bits marks a reference slot this frame overwrites; av1Droppable needs
            // 0.
            return reader.bits(8) // refresh_frame_flags
        }
    }
}
