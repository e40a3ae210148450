package com.example.bluetoothtest

/**
 * Extracts the coded video size from a key frame's own bitstream headers:
 * VP9 frame header, AV1 sequence header OBU, or Annex B parameter sets.
 */
object CodedVideoSize {
    /**
     * `codecConfig` is consulted only when an AV1 access unit carries no
     * sequence header of its own; the newest entry is tried first.
     */
    // Codec ids: 2 = VP9, 3 = AV1, 4 and 5 = Annex B codecs.
    fun ofKeyFrame(codecId: Int, accessUnit: ByteArray, codecConfig: List<ByteArray> = emptyList()): Pair<Int, Int>? = when (codecId) {
        2 -> vp9(accessUnit)
        // The sequence header in the access unit wins; otherwise the newest `codecConfig` entry
        // that yields a size is used.
        3 -> av1(accessUnit) ?: codecConfig.asReversed().firstNotNullOfOrNull(::av1Config)
        // 4096 caps both width and height when parsing the Annex B key-frame parameter sets.
        4, 5 ->
            AnnexBCodec.of(codecId)
                ?.let { AccessUnitGate.keyFrameSets(it, accessUnit, MAX_HEADER_SIDE, MAX_HEADER_SIDE) }
                ?.let { it.codedWidth to it.codedHeight }
        else -> null
    }

    /**
     * Empty for codec ids other than 4 and 5, or when no key-frame parameter sets parse.
     */
    fun inBandCodecSpecificData(codecId: Int, accessUnit: ByteArray): List<ByteArray> =
        AnnexBCodec.of(codecId)?.let { AccessUnitGate.keyFrameSets(it, accessUnit, MAX_HEADER_SIDE, MAX_HEADER_SIDE) }?.csd()
            ?: emptyList()

    fun ofCodecConfig(codecId: Int, codecConfig: List<ByteArray>): Pair<Int, Int>? =
        if (codecId != 3) null else codecConfig.asReversed().firstNotNullOfOrNull(::av1Config)

    private fun vp9(accessUnit: ByteArray): Pair<Int, Int>? {
        if (accessUnit.isEmpty()) return null
        // Every frame packed in the access unit is checked; the first key frame with positive
        // dimensions wins.
        for ((offset, size) in Vp9FrameHeader.frames(accessUnit)) {
            val header = Vp9FrameHeader.parse(accessUnit, offset, size) ?: continue
            if (header.keyFrame && header.width > 0 && header.height > 0) return header.width to header.height
        }
        return null
    }

    private fun av1(obus: ByteArray): Pair<Int, Int>? {
        if (obus.isEmpty()) return null
        var size: Pair<Int, Int>? = null
        // A malformed OBU stream ends the walk but keeps any size already found.
        runCatching {
            BitstreamDroppability.forEachObu(obus) { type, _, _, payload ->
                // OBU type 1: sequence header.
                if (size == null && type == 1) {
                    val header = BitstreamDroppability.parseAv1SequenceHeader(payload)
                    // This is the sequence's maximum frame size, not the size of this frame.
                    if (header.maxFrameWidth > 0 && header.maxFrameHeight > 0) {
                        size = header.maxFrameWidth to header.maxFrameHeight
                    }
                }
            }
        }
        return size
    }

    /**
     * An `av1C` record starts with a 4-byte header (marker/version byte
     * `0x81`) followed by the config OBUs; anything else is treated as bare
     * OBUs.
     */
    private fun av1Config(bytes: ByteArray): Pair<Int, Int>? {
        if (bytes.isEmpty()) return null
        val obus = if ((bytes[0].toInt() and 0xFF) == AV1C_MARKER_VERSION_1) {
            // A record of 4 bytes or fewer holds only the header and carries no OBUs.
            if (bytes.size <= AV1C_HEADER_BYTES) return null
            bytes.copyOfRange(AV1C_HEADER_BYTES, bytes.size)
        } else {
            bytes
        }
        return av1(obus)
    }

    private const val AV1C_MARKER_VERSION_1 = 0x81
    private const val AV1C_HEADER_BYTES = 4
    private const val MAX_HEADER_SIDE = 4096
}
