/*
 * Packs a discovery announcement into one 128-bit service UUID and unpacks it again, so scans can
 * spot peers by the 16-bit magic at the top. encode checks that the flags map to exactly one kind
 * (call offer, viewer request or stream offer) and that capabilities, route cost and token fit
 * their fields, then lays the bits out over two 64-bit halves. decode reverses that layout and
 * rebuilds the flags, the token's high bit and the stream fields. Video size and frame rate travel
 * as indices into RESOLUTIONS and FPS, and bitrate travels as 25 kbps units.
 */
package com.example.bluetoothtest

import java.util.UUID

/**
 * Compact discovery announcements packed into a single service UUID:
 *
 * `[16 magic][2 version][2 kind][48 node-id prefix][3 flags][3 codecs][4 route cost][31 token][19 stream-specific]`.
 */
object CompactDiscoveryAnnouncement {
    private const val SPECIFIC_MASK = 0x7FFFFL
    private const val TOKEN_FIELD_MASK = 0x7FFF_FFFFL
    private const val VIEWER_RESERVED_MASK = 0xFFF
    private const val HINT_FLAGS = 0x2A
    private const val CODEC_FIELD_MASK = 0b111
    private const val MAX_ROUTE_COST = 15
    const val MAGIC = 0xC8D6
    const val VERSION = 1
    const val ROTATING_VERSION = 2
    const val BITRATE_UNIT_KBPS = 25
    const val CALL_RELAY_CONSENT_BIT = 18
    const val CALL_RELAY_CONSENT_SUMMARY = 0x10
    const val KIND_PRIVATE_CALL_OFFER = 0
    const val KIND_VIEWER_REQUEST = 1
    const val KIND_STREAM_OFFER = 2

    val RESOLUTIONS = listOf(426 to 240, 640 to 360, 854 to 480)
    val FPS = listOf(15, 24, 30)
    /**
     * FILTER_MASK keeps only the top 16 bits, so FILTER_UUID matches any UUID whose magic equals
     * MAGIC, whatever version, kind or payload follows.
     */
    val FILTER_UUID = UUID(MAGIC.toLong() shl 48, 0L)
    val FILTER_MASK = UUID(-1L shl 48, 0L)
    private const val MAX_BITRATE_UNITS = 127
    private const val PREFIX_HIGH_BITS = 44
    private const val PREFIX_HIGH_MASK = (1L shl PREFIX_HIGH_BITS) - 1

    // Flag bits: 0x01 viewer request, 0x04 stream offer, 0x40 call offer, 0x20 paused, 0x02 and 0x08 transport hints.
    internal fun encode(value: DiscoveryAnnouncement): UUID {
        // Flags 0x10 and 0x80 have no bit in the layout, so an announcement that uses them is
        // rejected rather than losing them.
        require(value.flags and 0x90 == 0) {
            "Classic and route recovery are not representable"
        }
        val callOffer = value.flags and 0x04 == 0 &&
            value.flags and 0x40 != 0
        // An audio-only stream offer carries no codec bits; a call offer may
        // also carry the relay-consent summary bit.
        val audioOnlyOffer = value.flags and 0x04 != 0 &&
            value.capabilitySummary == 64
        // A call offer may also keep the relay-consent summary bit 0x10, which is stored as bit 18
        // of the stream-specific field; every other kind may use only the three codec bits.
        val representableCodecMask = (if (callOffer) CALL_RELAY_CONSENT_SUMMARY else 0) or CODEC_FIELD_MASK
        require(audioOnlyOffer || value.capabilitySummary and representableCodecMask.inv() == 0) {
            "Only codec bits are representable"
        }
        require(!audioOnlyOffer || value.streamWidth == 0 && value.streamHeight == 0 && value.streamFps == 0) {
            "An audio-only offer has no video geometry"
        }
        require(value.routeCost in 0..MAX_ROUTE_COST) { "Route cost above $MAX_ROUTE_COST is not representable" }

        val kind = when {
            value.flags and 0x04 != 0 -> KIND_STREAM_OFFER
            value.flags and 0x40 != 0 -> KIND_PRIVATE_CALL_OFFER
            value.flags and 0x01 != 0 -> KIND_VIEWER_REQUEST
            else -> throw IllegalArgumentException("Not a call offer, viewer request or stream offer")
        }
        // Every flag of the chosen kind must be set, and nothing else beyond the hint flags 0x02,
        // 0x08 and 0x20; a call offer needs 0x41, so 0x40 on its own fails.
        require(value.flags and kindFlags(kind) == kindFlags(kind) &&
            (kindFlags(kind) or HINT_FLAGS).inv() and value.flags == 0
        ) { "Flags do not map to one compact kind" }
        val interruptedStream = value.flags and 0x20 != 0
        require(!interruptedStream || kind == KIND_STREAM_OFFER) {
            "Only stream offers can be paused"
        }
        // Only the low 31 token bits are stored, and decode ORs bit 31 back in for viewer requests
        // and stream offers, so those kinds need a negative token.
        when (kind) {
            KIND_PRIVATE_CALL_OFFER -> require(value.streamToken == 0) { "Private-call offers carry token 0" }
            else -> require(value.streamToken < 0) { "Route tokens always have bit 31 set" }
        }

        val specific = when (kind) {
            KIND_STREAM_OFFER -> {
                // A size or rate missing from the lists is coded as index 3, which decode turns
                // into 0. For example, 640x360 at 24 fps and 1000 kbps gives resolution 1, fps 1
                // and 40 units, so specific is sequence*2048 + 680.
                val resolution = RESOLUTIONS.indexOf(value.streamWidth to value.streamHeight).takeIf { it >= 0 } ?: 3
                val fps = FPS.indexOf(value.streamFps).takeIf { it >= 0 } ?: 3
                (value.sequence shl 11) or (resolution shl 9) or (fps shl 7) or bitrateUnits(value.streamBitrateKbps)
            }
            // Viewer requests put the 7-bit bitrate in bits 12-18 and leave bits 0-11 zero, which
            // decode checks.
            KIND_VIEWER_REQUEST -> bitrateUnits(value.streamBitrateKbps) shl 12
            else -> if (value.capabilitySummary and CALL_RELAY_CONSENT_SUMMARY != 0) 1 shl CALL_RELAY_CONSENT_BIT else 0
        }
        // Folds the prefix bytes big-endian into one value; its top 44 bits go to the high half
        // and its last 4 bits to the top of the low half.
        val node = value.nodeIdPrefix.fold(0L) { bits, byte -> (bits shl 8) or (byte.toLong() and 0xFF) }
        val compactVersion = if (value.rotating) ROTATING_VERSION else VERSION
        // High half: magic in bits 48-63, compact version in 46-47, kind in 44-45, node prefix in
        // 0-43.
        val high = (compactVersion.toLong() shl 46) or
            (MAGIC.toLong() shl 48) or
            (kind.toLong() shl PREFIX_HIGH_BITS) or
            (node ushr 4)
        // Low half: prefix tail in 60-63, hint flags 0x08 and 0x02 at 59 and 58, pause at 57,
        // codec bits in 54-56, route cost in 50-53, token in 19-49, kind-specific field in 0-18.
        val low =
            ((node and 0xF) shl 60) or
                (if (value.flags and 0x08 != 0) 1L shl 59 else 0L) or
                (if (value.flags and 0x02 != 0) 1L shl 58 else 0L) or
                (if (interruptedStream) 1L shl 57 else 0L) or
                ((if (audioOnlyOffer) 0 else value.capabilitySummary and CODEC_FIELD_MASK).toLong() shl 54) or
                (value.routeCost.toLong() shl 50) or
                ((value.streamToken.toLong() and TOKEN_FIELD_MASK) shl 19) or
                specific.toLong()
        return UUID(high, low)
    }

    /**
     * Rounds down to 25 kbps units and clamps to 0..127, so 3210 kbps becomes 127 units and
     * decodes as 3175 kbps.
     */
    private fun bitrateUnits(kbps: Int): Int = (kbps / BITRATE_UNIT_KBPS).coerceIn(0, MAX_BITRATE_UNITS)

    fun hasMagic(uuid: UUID): Boolean =
        (uuid.mostSignificantBits ushr 48).toInt() == MAGIC

    /**
     * Returns null for a null list or when no UUID carries the magic.
     */
    fun firstCandidate(serviceUuids: List<UUID>?): UUID? = serviceUuids?.firstOrNull(::hasMagic)

    fun decode(
        uuid: UUID,
        acceptRotating: Boolean = false,
    ): DiscoveryAnnouncement {
        require(hasMagic(uuid)) { "Not a compact discovery announcement" }
        val high = uuid.mostSignificantBits
        val low = uuid.leastSignificantBits
        val compactVersion = (high ushr 46 and 0b11).toInt()
        // Rotating-version UUIDs are refused unless the caller opts in with acceptRotating.
        require(
            compactVersion == VERSION ||
                acceptRotating && compactVersion == ROTATING_VERSION,
        ) { "Unsupported compact announcement version" }
        val announcementVersion = if (compactVersion == ROTATING_VERSION) 5 else 2
        val kind = (high ushr PREFIX_HIGH_BITS and 0b11).toInt()
        require(kind != 3) { "Reserved compact announcement kind" }
        val prefixBits = ((high and PREFIX_HIGH_MASK) shl 4) or (low ushr 60)
        // Splits the 48-bit prefix into six bytes, most significant first, which mirrors the fold
        // in encode.
        val prefix = ByteArray(6) { i -> (prefixBits ushr (5 - i) * 8).toByte() }
        val interrupted = low ushr 57 and 1L != 0L
        require(!interrupted || kind == KIND_STREAM_OFFER) {
            "Only stream offers can be paused"
        }
        val flags = (if (low ushr 58 and 1L != 0L) 0x02 else 0) or
            (if (low ushr 59 and 1L != 0L) 0x08 else 0) or
            (if (interrupted) 0x20 else 0)
        val capabilities = (low ushr 54 and CODEC_FIELD_MASK.toLong()).toInt()
        val cost = (low ushr 50 and 0b1111).toInt()
        val token = (low ushr 19 and TOKEN_FIELD_MASK).toInt()
        val specific = (low and SPECIFIC_MASK).toInt()
        return when (kind) {
            KIND_PRIVATE_CALL_OFFER -> {
                // Only the relay-consent bit may be set here; it maps back to summary bit 0x10,
                // and 0x41 restores both call-offer flag bits.
                require(token == 0 && specific and (1 shl CALL_RELAY_CONSENT_BIT).inv() == 0) {
                    "Private-call offers carry no token or stream fields"
                }
                DiscoveryAnnouncement(
                    prefix, flags or 0x41,
                    capabilities or if (specific != 0) CALL_RELAY_CONSENT_SUMMARY else 0,
                    0, cost, 0,
                    version = announcementVersion,
                )
            }
            KIND_VIEWER_REQUEST -> {
                require(specific and VIEWER_RESERVED_MASK == 0) {
                    "Reserved viewer-request bits are set"
                }
                DiscoveryAnnouncement(
                    prefix, flags or 0x01, capabilities, token or 0x8000_0000.toInt(),
                    cost, 0,
                    streamBitrateKbps = (specific ushr 12) * BITRATE_UNIT_KBPS,
                    version = announcementVersion,
                )
            }
            else -> {
                val resolution = RESOLUTIONS.getOrNull((specific ushr 9) and 0b11)
                // An encoded audio-only offer has no codec bits and index 3 for both resolution
                // and fps, so this pattern decodes back to capability summary 64 with zero
                // geometry.
                val audioOnly = capabilities == 0 &&
                    (specific ushr 9) and 0b11 == 0b11 &&
                    (specific ushr 7) and 0b11 == 0b11
                DiscoveryAnnouncement(
                    prefix, flags or 0x04,
                    // 64 marks an audio-only stream offer.
                    if (audioOnly) 64 else capabilities,
                    token or 0x8000_0000.toInt(),
                    cost, (specific ushr 11) and 0xFF, resolution?.first ?: 0, resolution?.second ?: 0,
                    FPS.getOrNull((specific ushr 7) and 0b11) ?: 0,
                    (specific and 0b111_1111) * BITRATE_UNIT_KBPS,
                    version = announcementVersion,
                )
            }
        }
    }

    private fun kindFlags(kind: Int): Int = when (kind) {
        KIND_PRIVATE_CALL_OFFER -> 0x41
        KIND_VIEWER_REQUEST -> 0x01
        else -> 0x04
    }
}
