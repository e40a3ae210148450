package com.example.bluetoothtest

import kotlin.math.max
import kotlin.math.min

class SizeEnvelope(
    headerMaxWidth: Int,
    headerMaxHeight: Int,
) {
    /** Rounds up to a multiple of 16; a non-positive value gives 0. */
    private fun roundUp16(v: Long): Long = if (v <= 0) 0 else (v + 15) / 16 * 16

    /**
     * The unrounded header sizes bound the cropped visible size, not the coded size.
     */
    private val headerBig = max(headerMaxWidth, headerMaxHeight).toLong()
    private val headerSmall = min(headerMaxWidth, headerMaxHeight).toLong()

    /**
     * The envelope uses 16-rounded header sizes so padded coded sizes fit. For example, header
     * 1920x1080 gives big 1920 and small 1088. Rounding is done in Long, so Int.MAX_VALUE rounds
     * to 2147483648 without overflow.
     */
    private val big = roundUp16(headerMaxWidth.toLong()).let { w ->
        roundUp16(headerMaxHeight.toLong()).let { h -> max(w, h) }
    }
    private val small = roundUp16(headerMaxWidth.toLong()).let { w ->
        roundUp16(headerMaxHeight.toLong()).let { h -> min(w, h) }
    }

    /**
     * Checks the HEVC coded size's alignment and padding, and the cropped
     * visible size against the header size.
     */
    fun requireHevc(codedWidth: Long, codedHeight: Long, visibleWidth: Int, visibleHeight: Int) {
        if (codedWidth % HEVC_MIN_CB != 0L || codedHeight % HEVC_MIN_CB != 0L) {
            throw RuleViolation(6,
                "HEVC coded size ${codedWidth}x$codedHeight not a multiple of $HEVC_MIN_CB")
        }
        // Padding must stay under 64 per dimension. Visible 1080 in coded 1088 pads 8 and passes;
        // coded 1144 pads 64 and is rejected.
        if (codedWidth - visibleWidth >= HEVC_MAX_CTB ||
            codedHeight - visibleHeight >= HEVC_MAX_CTB) {
            throw RuleViolation(6,
                "HEVC coded size ${codedWidth}x$codedHeight pads ${visibleWidth}x$visibleHeight by $HEVC_MAX_CTB or more")
        }
        // the cropped visible size must fit within the header size
        if (max(visibleWidth, visibleHeight) > headerBig ||
            min(visibleWidth, visibleHeight) > headerSmall) {
            throw RuleViolation(6,
                "cropped size ${visibleWidth}x$visibleHeight outside the header size")
        }
    }

    /**
     * Whether a coded size is positive and fits the envelope in either
     * orientation.
     */
    fun accepts(codedWidth: Long, codedHeight: Long): Boolean {
        // Comparing max and min accepts either orientation, so 1088x1920 fits a 1920x1080 header.
        if (codedWidth <= 0 || codedHeight <= 0) return false
        if (max(codedWidth, codedHeight) > big) return false
        if (min(codedWidth, codedHeight) > small) return false
        return true
    }

    /**
     * @throws RuleViolation when the visible size after cropping is below
     *   [MIN_VISIBLE].
     */
    fun visible(
        coded: Long,
        cropA: Long,
        cropB: Long,
        unit: Int,
        what: String,
    ): Int {
        // Crop offsets count in units. For example, coded 1088, unit 2 and crops 0 and 4 give
        // visible 1080.
        val visible = coded - unit * (cropA + cropB)
        if (visible < MIN_VISIBLE) {
            throw RuleViolation(6, "$what visible size $visible below $MIN_VISIBLE")
        }
        return visible.toInt()
    }

    fun requireCoded(codedWidth: Long, codedHeight: Long) {
        if (!accepts(codedWidth, codedHeight)) {
            throw RuleViolation(6,
                "coded size ${codedWidth}x$codedHeight outside the session envelope")
        }
    }

    companion object {
        /**
         * An envelope built from the largest possible header size.
         */
        val UNBOUNDED = SizeEnvelope(Int.MAX_VALUE, Int.MAX_VALUE)

        // rounding a dimension UP to a multiple always pads by less than the unit,
        // so the detectable violation is an EXTRA unit of padding
        const val HEVC_MAX_CTB = 64L
        const val HEVC_MIN_CB = 8L
        const val MIN_VISIBLE = 16L
    }
}
