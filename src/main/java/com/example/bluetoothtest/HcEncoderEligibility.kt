package com.example.bluetoothtest

object HcEncoderEligibility {

    /** Failure classes reported for a component. */
    const val BLOCK_CQ_ONLY = "cq_only"
    const val BLOCK_PROFILE = "profile"
    const val BLOCK_SOFTWARE = "software"
    const val BLOCK_SIZE = "size"
    const val BLOCK_FPS = "fps"
    val STATIC_BLOCKS = setOf(BLOCK_CQ_ONLY, BLOCK_PROFILE)

    private const val AVC_HIGH = 8
    private const val AVC_MAIN = 2
    private const val AVC_BASELINE = 1
    /**
     * This bit is distinct from baseline's 1, so profileFor can prefer constrained baseline over
     * plain baseline.
     */
    private const val AVC_CONSTRAINED_BASELINE = 1 shl 16

    /** Limits of one codec level, keyed by its profile-level constant. */
    private class LevelLimit(
        val constant: Int,
        val maxLumaSamples: Long,    // AVC: macroblocks/frame, HEVC: luma samples/picture
        val maxLumaRate: Long,       // AVC: macroblocks/s, HEVC: luma samples/s
        val maxKbps: Long,           // bit rate limit in kbit/s
        val idc: Int,                // wire value of the level
    )

    /** HEVC level limits, lowest level first. */
    private val HEVC_LEVELS = listOf(
        LevelLimit(1, 36_864, 552_960, 128, 30),
        LevelLimit(4, 122_880, 3_686_400, 1_500, 60),
        LevelLimit(16, 245_760, 7_372_800, 3_000, 63),
        LevelLimit(64, 552_960, 16_588_800, 6_000, 90),
        LevelLimit(256, 983_040, 33_177_600, 10_000, 93),
        LevelLimit(1024, 2_228_224, 66_846_720, 12_000, 120),
        LevelLimit(4096, 2_228_224, 133_693_440, 20_000, 123),
        LevelLimit(16384, 8_912_896, 267_386_880, 25_000, 150),
        LevelLimit(65536, 8_912_896, 534_773_760, 40_000, 153),
        LevelLimit(262144, 8_912_896, 1_069_547_520, 60_000, 156),
        LevelLimit(1048576, 35_651_584, 1_069_547_520, 60_000, 180),
        LevelLimit(4194304, 35_651_584, 2_139_095_040, 120_000, 183),
        LevelLimit(16777216, 35_651_584, 4_278_190_080, 240_000, 186),
    )

    /**
     * AVC level limits in macroblocks, lowest level first.
     */
    private val AVC_LEVELS = listOf(
        LevelLimit(1, 99, 1_485, 64, 10),
        LevelLimit(4, 396, 3_000, 192, 11),
        LevelLimit(8, 396, 6_000, 384, 12),
        LevelLimit(16, 396, 11_880, 768, 13),
        LevelLimit(32, 396, 11_880, 2_000, 20),
        LevelLimit(64, 792, 19_800, 4_000, 21),
        LevelLimit(128, 1_620, 20_250, 4_000, 22),
        LevelLimit(256, 1_620, 40_500, 10_000, 30),
        LevelLimit(512, 3_600, 108_000, 14_000, 31),
        LevelLimit(1024, 5_120, 216_000, 20_000, 32),
        LevelLimit(2048, 8_192, 245_760, 20_000, 40),
        LevelLimit(4096, 8_192, 245_760, 50_000, 41),
        LevelLimit(8192, 8_704, 522_240, 50_000, 42),
        LevelLimit(16384, 22_080, 589_824, 135_000, 50),
        LevelLimit(32768, 36_864, 983_040, 240_000, 51),
        LevelLimit(65536, 36_864, 2_073_600, 240_000, 52),
    )

    /**
     * Lowest level whose limits fit the session, never above listedMax.
     * Returns listedMax for unknown codecs or levels the table does not list.
     */
    fun levelFor(
        protocolId: Int,
        listedMax: Int,
        width: Int,
        height: Int,
        fps: Int,
        bitrateBps: Int,
    ): Int {
        val table = when (protocolId) {
            5 -> HEVC_LEVELS // HEVC
            4 -> AVC_LEVELS  // AVC
            else -> return listedMax
        }
        // A listedMax the table does not contain leaves nothing to compare against, so it is
        // returned as is.
        val cap = rank(table, protocolId, listedMax) ?: return listedMax
        // AVC's luma sample limit is measured in whole 16×16 macroblocks.
        val samples = if (protocolId == 5) {
            width.toLong() * height
        } else {
            (((width + 15) / 16).toLong()) * ((height + 15) / 16)
        }
        val need = table.indexOfFirst { l ->
            samples <= l.maxLumaSamples &&
                fps * samples <= l.maxLumaRate &&
                bitrateBps / 1000L <= l.maxKbps
        }.let { if (it >= 0) it else table.lastIndex }
        // Only a level strictly below the cap replaces listedMax. Otherwise listedMax is returned
        // unchanged, so a high-tier constant survives.
        return if (need < cap) table[need].constant else listedMax
    }

    /** Wire idc of a level constant, or null if the table does not list it. */
    fun levelIdc(protocolId: Int, constant: Int): Int? {
        val table = when (protocolId) {
            5 -> HEVC_LEVELS // HEVC
            4 -> AVC_LEVELS  // AVC
            else -> return null
        }
        val i = rank(table, protocolId, constant) ?: return null
        return table[i].idc
    }

    /** Index of a level constant in the table, or null if it is not listed. */
    private fun rank(table: List<LevelLimit>, protocolId: Int, constant: Int): Int? {
        // HEVC high-tier constants are single bits at odd positions, one above the main-tier level
        // they share limits with. For example, 8 (three trailing zeros) becomes 4.
        val named = if (protocolId == 5 && constant.countOneBits() == 1 &&
            constant.countTrailingZeroBits() % 2 == 1
        ) constant shr 1 else constant // HEVC high tier maps to the main-tier level of the same number
        val i = table.indexOfFirst { it.constant == named }
        return if (i >= 0) i else null
    }

    /**
     * First profile in preference order that the codec lists, paired with its highest
     * listed level; null if none is listed or the codec is unknown.
     */
    fun profileFor(
        protocolId: Int,
        profileLevels: List<Pair<Int, Int>>,
    ): Pair<Int, Int>? {
        val preferred = when (protocolId) {
            5 -> listOf(HEVC_MAIN) // HEVC
            4 -> listOf(AVC_HIGH, AVC_MAIN, AVC_CONSTRAINED_BASELINE, AVC_BASELINE) // AVC
            else -> return null
        }
        return preferred.firstNotNullOfOrNull { profile ->
            profileLevels.filter { it.first == profile }.maxOfOrNull { it.second }
                ?.let { profile to it }
        }
    }

    private const val HEVC_MAIN = 1

    /** Static-capability failure class. Size and frame rate are checked per session. */
    fun staticBlock(hardware: Boolean, modes: HcBitrateModes, hasProfile: Boolean): String? =
        when {
            // Checks run in this order, so a CQ-only component reports cq_only even when it also
            // lacks a profile or is software.
            modes.cqOnly -> BLOCK_CQ_ONLY
            !hasProfile -> BLOCK_PROFILE
            !hardware -> BLOCK_SOFTWARE
            else -> null
        }

    /**
     * Failure class for one session. Null means the component remains eligible. A component
     * with an automatic block keeps that class.
     */
    fun sessionBlock(codec: VideoCodec, width: Int, height: Int, fps: Int): String? {
        if (!codec.isHcCodec) return null
        codec.automaticBlock?.let { return it }
        // Without an envelope, size cannot be checked, so the component counts as a size failure.
        val envelope = codec.envelope ?: return BLOCK_SIZE
        if (!envelope.sizeSupported(width, height)) return BLOCK_SIZE

        val achievable = envelope.fpsAt(width, height) ?: return BLOCK_FPS
        // A half-frame tolerance lets an achievable 29.6 fps pass a 30 fps request.
        if (achievable + 0.5 < fps) return BLOCK_FPS
        return null
    }

    /**
     * Reorders HC components of each codec within the positions they already hold:
     * hardware-direct first, then blocked hardware, then software.
     */
    fun componentOrder(all: List<VideoCodec>): List<VideoCodec> {
        fun tier(c: VideoCodec) = when {
            c.hardwareAccelerated && c.automaticBlock == null -> 0 // immediately usable
            c.hardwareAccelerated -> 1                             // blocked in hardware
            else -> 2                                              // software fallback
        }
        // Within a tier, higher achievable rate at the reference size ranks first.
        fun rate(c: VideoCodec) = c.envelope?.fpsAt(REFERENCE_WIDTH, REFERENCE_HEIGHT) ?: 0.0
        val result = all.toMutableList()
        for ((_, members) in all.filter { it.isHcCodec }.groupBy { it.protocolId }) {
            // Non-HC components and other codecs keep their slots. Only the slots already held by
            // this codec's HC members are refilled.
            val positions = all.indices.filter { all[it] in members }
            // The sort is stable, so ties in tier and rate keep their original relative order.
            val sorted = members.sortedWith(compareBy(::tier).thenByDescending(::rate))
            positions.forEachIndexed { i, position -> result[position] = sorted[i] }
        }
        return result
    }

    // Reference size used to rank components by achievable rate.
    const val REFERENCE_WIDTH = 854
    const val REFERENCE_HEIGHT = 480

    /**
     * First usable hardware component and first software component of one codec.
     */
    fun bestPerCodec(components: List<VideoCodec>): List<VideoCodec> {
        val firstHeadsetCompatible = components.firstOrNull() ?: return emptyList()
        // When the first component is not HC, it alone is returned.
        if (!firstHeadsetCompatible.isHcCodec) return listOf(firstHeadsetCompatible)

        val firstHardware = components.firstOrNull { it.hardwareAccelerated && it.automaticBlock == null }
        val firstSoftware = components.firstOrNull { !it.hardwareAccelerated }

        // Either entry may be absent, so the result can be empty even when components is not.
        return listOfNotNull(firstHardware, firstSoftware)
    }
}
