package com.example.bluetoothtest

/**
 * The 9-byte PC announcement payload.
 *
 * Byte layout:
 * - b0: version (high nibble) and kind (low nibble).
 * - b1–6: the random device id.
 * - b7: flags — FLAG_GATT (required), FLAG_RELAY_CAPABLE, FLAG_RELAY_CONSENT;
 *   bits 3–7 are reserved.
 * - b8: bits 0–2 = supported codec bitmask, bits 3–6 = cost 0…15,
 *   bit 7 reserved.
 *
 * Reserved bits are written as 0 and decode() rejects payloads that set any
 * of them.
 */
class PcAnnouncement(
    val rdi: ByteArray,
    val relayCapable: Boolean,
    val relayConsent: Boolean,
    val codecs: Int,
    val cost: Int,
) {

    init {
        // Enforce the field widths: 6 id bytes, a 3-bit codec mask and a 4-bit cost, so encode()
        // never spills into neighbouring or reserved bits.
        require(rdi.size == 6)
        require(codecs in 0..7)
        require(cost in 0..15)
    }

    /**
     * rdi is copied so the result shares no array with this instance.
     */
    fun toDiscoveryAnnouncement(): DiscoveryAnnouncement =
        DiscoveryAnnouncement(
            rdi.copyOf(),
            0x49 or (if (relayCapable) 0x02 else 0),
            codecs or (if (relayConsent) 0x10 else 0),
            0,
            cost,
            0,
            version = 5,
        )

    fun encode(): ByteArray {
        val out = ByteArray(LENGTH)
        // With version 1 and kind 0, byte 0 is 0x10.
        out[0] = ((VERSION shl 4) or KIND_CALL_OFFER).toByte()
        rdi.copyInto(out, 1)
        out[7] = (FLAG_GATT or
            (if (relayCapable) FLAG_RELAY_CAPABLE else 0) or
            (if (relayConsent) FLAG_RELAY_CONSENT else 0)).toByte()
        // Example: codecs 0b101 and cost 9 give 5 or 72 = 0x4D; cost at most 15 keeps bit 7 clear.
        out[8] = (codecs or (cost shl 3)).toByte()
        return out
    }

    companion object {
        const val VERSION = 1
        const val LENGTH = 9
        val UUID: java.util.UUID =
            java.util.UUID.fromString("c8d5a10a-9f88-4f65-a03d-7f5a2fb921fa")

        // Kind nibble for a call offer; the only kind decode() accepts.
        const val KIND_CALL_OFFER = 0x0

        const val FLAG_GATT = 0x01
        const val FLAG_RELAY_CAPABLE = 0x02
        const val FLAG_RELAY_CONSENT = 0x04

        // Flag and byte-8 bits that are reserved.
        private const val RESERVED_FLAGS = 0xF8
        private const val RESERVED_BYTE8 = 0x80
        private const val CODEC_MASK = 0x07
        private const val MAX_COST = 15

        fun decode(bytes: ByteArray?): PcAnnouncement {
            // A null payload is reported as a length error, just like a wrong size.
            if (bytes == null || bytes.size != LENGTH) {
                throw PcAnnouncementException(PcAnnouncementError.Length,
                    "PC announcement must be exactly $LENGTH bytes")
            }
            // Infix calls bind left to right, so this is (b0 and 0xFF) ushr 4; masking first stops
            // a negative byte from sign-extending.
            val version = bytes[0].toInt() and 0xFF ushr 4
            if (version != VERSION) {
                throw PcAnnouncementException(PcAnnouncementError.Version,
                    "Unsupported PC announcement version")
            }
            val kind = bytes[0].toInt() and 0x0F
            if (kind != KIND_CALL_OFFER) {
                throw PcAnnouncementException(PcAnnouncementError.Kind,
                    "Unsupported PC announcement kind")
            }
            val flags = bytes[7].toInt() and 0xFF
            val byte8 = bytes[8].toInt() and 0xFF
            // Checks run in order: length, version, kind, GATT, then reserved bits. A payload with
            // several faults reports only the first.
            if ((flags and FLAG_GATT) == 0) {
                throw PcAnnouncementException(PcAnnouncementError.Fields,
                    "GATT bit is required")
            }
            // Reserved bits rule: a v1 payload setting any reserved bit is dropped.
            if ((flags and RESERVED_FLAGS) != 0) {
                throw PcAnnouncementException(PcAnnouncementError.Fields,
                    "Reserved flag bits are set")
            }
            if ((byte8 and RESERVED_BYTE8) != 0) {
                throw PcAnnouncementException(PcAnnouncementError.Fields,
                    "Reserved codec/cost bit is set")
            }
            // copyOfRange excludes its end, giving bytes 1 to 6; masked fields always pass the
            // constructor's checks.
            return PcAnnouncement(
                rdi = bytes.copyOfRange(1, 7),
                relayCapable = (flags and FLAG_RELAY_CAPABLE) != 0,
                relayConsent = (flags and FLAG_RELAY_CONSENT) != 0,
                codecs = byte8 and CODEC_MASK,
                cost = (byte8 ushr 3) and MAX_COST,
            )
        }

        /**
         * runCatching catches any Throwable, so every decode failure comes back as a failed Result
         * instead of a throw.
         */
        fun tryDecode(bytes: ByteArray?): Result<PcAnnouncement> =
            runCatching { decode(bytes) }
    }
}
