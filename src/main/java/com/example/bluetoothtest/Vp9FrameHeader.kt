/*
 * Reads just enough of a VP9 uncompressed frame header, bit by bit, to reach base_q_idx and the
 * frame-type flags. frames splits a packet into frame units, using the superframe index only when
 * it checks out. parse runs parseHeader over one unit through a bounded Reader. accessUnit
 * combines the two to pick one representative frame per packet. A truncated or malformed header
 * makes parse return null instead of throwing.
 */
package com.example.bluetoothtest

/**
 * Enough VP9 uncompressed-header parsing to follow the active quantisation index.
 */
object Vp9FrameHeader {
    private const val FRAME_MARKER = 2
    private const val REFS_PER_FRAME = 3
    private const val ALL_REFERENCES = 0xFF
    private const val CS_RGB = 7
    const val MAX_Q_IDX = 255

    /**
     * Reads bits most significant first from the window start until start+length, with its own
     * cursor, so each Reader serves one pass over one frame; reading past the window throws, which
     * parse turns into null.
     */
    private class Reader(
        private val bytes: ByteArray,
        private val start: Int,
        private val length: Int,
    ) {
        private var bit = 0

        fun bits(count: Int): Int {
            var value = 0
            repeat(count) {
                require(bit < length * 8) { "VP9 header truncated" }
                val byte = bytes[start + (bit ushr 3)].toInt() and 0xFF
                // Example: reading 3 bits from a byte whose top bits are 1,0,1 gives binary 101 =
                // 5.
                value = (value shl 1) or ((byte ushr (7 - (bit and 7))) and 1)
                bit++
            }
            return value
        }
    }

    fun parse(
        bytes: ByteArray,
        offset: Int = 0,
        length: Int = bytes.size - offset,
    ): Vp9FrameInfo? {
        // Rejects windows outside the array so Reader never indexes out of bounds; a zero length
        // returns null here instead of failing later.
        if (offset < 0 || length <= 0 || offset + length > bytes.size) return null
        val reader = Reader(bytes, offset, length)
        return runCatching { parseHeader(reader) }.getOrNull()
    }

    /**
     * Frame units inside one packet. VP9 superframes concatenate several frame units and finish
     * with an index.
     *
     * Returns `(offset, length)` pairs.
     */
    fun frames(bytes: ByteArray): List<Pair<Int, Int>> {
        // Sizes are laid out back to back from offset 0; the trailing index is never included
        // because superframeSizes requires the sizes to sum to the index offset.
        superframeSizes(bytes)?.let { sizes ->
            var offset = 0
            return sizes.map { size -> (offset to size).also { offset += size } }
        }
        return if (bytes.isEmpty()) emptyList() else listOf(0 to bytes.size)
    }

    /**
     * The representative frame of one access unit: the last shown frame that is not a
     * show-existing-frame, or, when none is shown, the parsed frame with the highest base_q_idx.
     */
    fun accessUnit(bytes: ByteArray): Vp9FrameInfo? {
        // Show-existing units carry baseQIdx -1, so they are dropped before either choice below.
        val parsed =
            frames(bytes)
                .mapNotNull { (offset, length) -> parse(bytes, offset, length) }
                .filter { !it.showExistingFrame }
        // Example: a hidden frame with q 60 followed by a shown frame with q 40 gives the q 40
        // frame; two hidden frames with q 60 and q 90 give the q 90 one.
        return parsed.lastOrNull { it.showFrame } ?: parsed.maxByOrNull { it.baseQIdx }
    }

    private fun superframeSizes(bytes: ByteArray): List<Int>? {
        if (bytes.isEmpty()) return null
        val marker = bytes.last().toInt() and 0xFF
        if ((marker and 0xE0) != 0xC0) return null
        // The low three marker bits are the frame count minus one, and bits 3 and 4 are the byte
        // width of each size minus one.
        val frames = (marker and 0x07) + 1
        val magnitude = ((marker ushr 3) and 0x03) + 1
        // Example: two frames with one-byte sizes give an index of 2 + 2 × 1 = 4 bytes, with the
        // marker byte at both of its ends.
        val indexSize = 2 + frames * magnitude
        if (bytes.size < indexSize) return null
        val indexOffset = bytes.size - indexSize
        if ((bytes[indexOffset].toInt() and 0xFF) != marker) return null

        val sizes = ArrayList<Int>(frames)
        var cursor = indexOffset + 1
        repeat(frames) {
            var size = 0L
            // Each size is little-endian, lowest byte first.
            repeat(magnitude) { slot ->
                size = size or ((bytes[cursor + slot].toLong() and 0xFFL) shl (slot * 8))
            }
            cursor += magnitude
            sizes += size.toInt()
        }
        val total = sizes.sumOf { it.toLong() }
        // Example: in a 34-byte packet with that 4-byte index, sizes 10 and 20 must sum to
        // indexOffset 30; otherwise the packet is treated as a single frame.
        if (sizes.any { it <= 0 } || total != indexOffset.toLong()) return null
        return sizes
    }

    private fun parseHeader(reader: Reader): Vp9FrameInfo? {
        if (reader.bits(2) != FRAME_MARKER) return null
        val low = reader.bits(1)
        val high = reader.bits(1)
        // The two profile bits arrive low bit first, so bits 1,0 give profile 1; profile 3 has one
        // extra bit, which is skipped.
        val profile = (high shl 1) or low
        if (profile == 3) reader.bits(1)

        if (reader.bits(1) == 1) {
            // show_existing_frame: no further header follows.
            reader.bits(3)
            return Vp9FrameInfo(
                keyFrame = false,
                intraOnly = false,
                showFrame = true,
                showExistingFrame = true,
                errorResilient = false,
                refreshFrameFlags = 0,
                baseQIdx = -1,
            )
        }

        // A zero frame-type bit marks a key frame.
        val keyFrame = reader.bits(1) == 0
        val showFrame = reader.bits(1) == 1
        val errorResilient = reader.bits(1) == 1
        var intraOnly = false
        // Key frames keep ALL_REFERENCES; every other frame overwrites it with the 8-bit field
        // read below.
        var refreshFrameFlags = ALL_REFERENCES
        var width = 0
        var height = 0

        if (keyFrame) {
            if (!syncCode(reader)) return null
            colorConfig(reader, profile)
            width = reader.bits(16) + 1
            height = reader.bits(16) + 1
            renderSize(reader)
        } else {
            // The intra-only bit is present only for hidden non-key frames, so the short-circuit
            // keeps the reader aligned.
            intraOnly = !showFrame && reader.bits(1) == 1
            if (!errorResilient) reader.bits(2) // reset_frame_context
            if (intraOnly) {
                if (!syncCode(reader)) return null
                if (profile > 0) colorConfig(reader, profile)
                refreshFrameFlags = reader.bits(8)
                width = reader.bits(16) + 1
                height = reader.bits(16) + 1
                renderSize(reader)
            } else {
                refreshFrameFlags = reader.bits(8)
                repeat(REFS_PER_FRAME) {
                    reader.bits(3) // ref frame index
                    reader.bits(1) // sign bias
                }
                var foundRef = false
                // The loop stops at the first set flag, so later flags are not read. An explicit
                // 16+16-bit size follows only when no flag was set, and width and height stay 0
                // for inter frames either way.
                for (i in 0 until REFS_PER_FRAME) {
                    if (reader.bits(1) == 1) {
                        foundRef = true
                        break
                    }
                }
                if (!foundRef) {
                    reader.bits(16)
                    reader.bits(16)
                }
                renderSize(reader)
                reader.bits(1) // allow_high_precision_mv
                if (reader.bits(1) == 0) reader.bits(2) // interpolation_filter
            }
        }

        if (!errorResilient) {
            reader.bits(1) // refresh_frame_context
            reader.bits(1) // frame_parallel_decoding_mode
        }
        reader.bits(2) // frame_context_idx
        reader.bits(6) // loop filter level
        reader.bits(3) // loop filter sharpness
        // The second bit is read only when the first is 1, following the header's order; each
        // delta read after it takes 7 bits.
        if (reader.bits(1) == 1 && reader.bits(1) == 1) {
            repeat(4) { if (reader.bits(1) == 1) reader.bits(7) }
            repeat(2) { if (reader.bits(1) == 1) reader.bits(7) }
        }
        // Every field skipped above must be consumed exactly, or base_q_idx is read from the wrong
        // bits.
        val baseQIdx = reader.bits(8)
        return Vp9FrameInfo(
            keyFrame = keyFrame,
            intraOnly = intraOnly,
            showFrame = showFrame,
            showExistingFrame = false,
            errorResilient = errorResilient,
            refreshFrameFlags = refreshFrameFlags,
            baseQIdx = baseQIdx,
            width = width,
            height = height,
        )
    }

    /**
     * The && stops at the first mismatched byte; parseHeader then returns null for the whole
     * frame.
     */
    private fun syncCode(reader: Reader): Boolean =
        reader.bits(8) == 0x49 && reader.bits(8) == 0x83 && reader.bits(8) == 0x42

    /**
     * Only skips bits and keeps no colour settings; profiles 1 and 3 add three bits for non-RGB
     * and one for RGB.
     */
    private fun colorConfig(
        reader: Reader,
        profile: Int,
    ) {
        if (profile >= 2) reader.bits(1) // ten or twelve bit
        val colorSpace = reader.bits(3)
        if (colorSpace != CS_RGB) {
            reader.bits(1) // color range
            if (profile == 1 || profile == 3) {
                reader.bits(1)
                reader.bits(1)
                reader.bits(1)
            }
        } else if (profile == 1 || profile == 3) {
            reader.bits(1)
        }
    }

    /**
     * Skips the optional render size: a flag, then two 16-bit values when the flag is set.
     */
    private fun renderSize(reader: Reader) {
        if (reader.bits(1) == 1) {
            reader.bits(16)
            reader.bits(16)
        }
    }
}
