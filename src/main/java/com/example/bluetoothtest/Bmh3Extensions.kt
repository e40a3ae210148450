package com.example.bluetoothtest

import java.io.ByteArrayOutputStream
import java.io.IOException

/**
 * The fixed 112-byte extension area: type-length-value entries in strictly ascending type order,
 * preceded by a zero-filled padding entry of type 0 when space remains.
 */
class Bmh3Extensions(
    /** Opening value: a count byte (at most 2) followed by 43 bytes per entry, when present. */
    val opening: ByteArray? = null,
    /** Single-byte intent, when present. */
    val intent: Int? = null,
    /** Build tag, when present. */
    val buildTag: BuildTag? = null,
    internal val buildTagSeen: Boolean = buildTag != null,
    /** Marks a pseudonymous advertisement. */
    val pseudonym: Boolean = false,
    /** Single-byte relay seek value, when present. */
    val relaySeek: Int? = null,
    /** Wi-Fi capability marker; set only when the marker carries [WIFI_VERSION]. */
    val wifi: Boolean = false,
    internal val wifiSeen: Boolean = wifi,
) {
    init {
        // Count byte n of 0 to 2 gives sizes 1, 44 or 87 bytes.
        require(
            opening == null || (opening.isNotEmpty() && (opening[0].toInt() and 0xff) <= 2 &&
                    opening.size == (opening[0].toInt() and 0xff) * 43 + 1)
        ) { "Invalid opening value" }
        require(intent == null || intent in 0..255)
        require(relaySeek == null || relaySeek in 0..255)
    }

    /**
     * Encodes the entries in ascending type order, prefixed with a padding entry that fills the
     * area to exactly 112 bytes.
     */
    @Throws(IOException::class)
    fun encodeArea(): ByteArray {
        val entries = ByteArrayOutputStream()
        opening?.let { value ->
            entries.write(TYPE_OPENING)
            // Lengths are two bytes big-endian; write(int) keeps only the low 8 bits, so the shift
            // supplies the high byte.
            entries.write(value.size ushr 8)
            entries.write(value.size)
            entries.write(value)
        }
        intent?.let { value ->
            entries.write(TYPE_INTENT)
            entries.write(0)
            entries.write(1)
            entries.write(value)
        }
        buildTag?.let { tag ->
            val value = tag.encode()
            entries.write(TYPE_BUILD_TAG)
            entries.write(0)
            entries.write(BUILD_TAG_BYTES)
            // The build tag goes out as a 16-bit big-endian value.
            entries.write(value ushr 8)
            entries.write(value)
        }
        if (pseudonym) {
            // Presence alone marks the advertisement; the value is empty.
            entries.write(TYPE_PSEUDONYM)
            entries.write(0)
            entries.write(0)
        }
        relaySeek?.let { value ->
            entries.write(TYPE_RELAY_SEEK)
            entries.write(0)
            entries.write(1)
            entries.write(value)
        }
        if (wifi) {
            entries.write(TYPE_WIFI)
            entries.write(0)
            entries.write(1)
            entries.write(WIFI_VERSION)
        }

        // Entries above are written in ascending type order; parse rejects any other order.
        val entryBytes = entries.size()
        val padding = 112 - entryBytes
        // A padding entry needs its own 3-byte header, so a gap of 1 or 2 bytes cannot be filled
        // and is rejected.
        require(padding >= 0 && (padding == 0 || padding >= 3)) { "Extensions do not fit the 112-byte area" }
        val output = ByteArrayOutputStream(112)
        // Padding has type 0, so it must come first to keep types ascending. Example: 5 entry
        // bytes leave 107, written as a 3-byte header plus 104 zero bytes.
        if (padding > 0) {
            output.write(TYPE_PAD)
            output.write((padding - 3) ushr 8)
            output.write(padding - 3)
            output.write(ByteArray(padding - 3))
        }
        output.write(entries.toByteArray())
        return output.toByteArray()
    }

    companion object {
        /** Typed empty extension set. */
        val NONE = Bmh3Extensions()
        const val TYPE_PAD = 0x00
        const val TYPE_OPENING = 0x01
        const val TYPE_INTENT = 0x02
        const val TYPE_BUILD_TAG = 0x03
        const val TYPE_PSEUDONYM = 0x04
        const val TYPE_RELAY_SEEK = 0x05

        /** Wi-Fi capability marker. */
        const val TYPE_WIFI = 0x08
        const val WIFI_VERSION = 0x01

        /** Set on types that must be understood; unknown critical types are rejected. */
        const val CRITICAL_BIT = 0x80
        const val BUILD_TAG_BYTES = 2

        /** Strict parser for the fixed extension area. */
        @Throws(Bmh3Failure::class)
        fun parse(area: ByteArray): Bmh3Extensions {
            // Every area is exactly 112 bytes, padding included.
            if (area.size != 112) throw Bmh3Failure("extension area length")
            var previous = -1
            var position = 0
            var opening: ByteArray? = null
            var intent: Int? = null
            var buildTag: BuildTag? = null
            var buildTagSeen = false
            var pseudonym = false
            var relaySeek: Int? = null
            var wifi = false
            var wifiSeen = false
            // Entries must tile the area exactly; a header or value running past its end fails.
            while (position < area.size) {
                if (position + 3 > area.size) throw Bmh3Failure("truncated extension")
                val type = area[position].toInt() and 0xff
                val length = ((area[position + 1].toInt() and 0xff) shl 8) or
                        (area[position + 2].toInt() and 0xff)
                // The two-byte length can reach 65535, so it is checked against the remaining area
                // before copying.
                if (position + 3 + length > area.size) throw Bmh3Failure("truncated extension value")
                // Strictly ascending also rejects a repeated type, including a second padding
                // entry.
                if (type <= previous) throw Bmh3Failure("extensions not ascending")
                previous = type
                val value = area.copyOfRange(position + 3, position + 3 + length)
                when (type) {
                    // Padding of any length, including zero, is accepted if every byte is zero.
                    TYPE_PAD -> if (value.any { it != 0.toByte() }) throw Bmh3Failure("non-zero padding")
                    TYPE_OPENING -> {
                        if (value.isEmpty() || (value[0].toInt() and 0xff) > 2 ||
                            value.size != 1 + (value[0].toInt() and 0xff) * 43
                        ) {
                            throw Bmh3Failure("opening malformed")
                        }
                        opening = value
                    }
                    TYPE_INTENT -> {
                        if (value.size != 1) throw Bmh3Failure("intent malformed")
                        intent = value[0].toInt() and 0xff
                    }
                    TYPE_BUILD_TAG -> {
                        if (value.size != BUILD_TAG_BYTES) throw Bmh3Failure("build tag malformed")
                        buildTagSeen = true
                        buildTag = BuildTag.decode(((value[0].toInt() and 0xff) shl 8) or
                                (value[1].toInt() and 0xff))
                    }
                    TYPE_PSEUDONYM -> {
                        if (value.isNotEmpty()) throw Bmh3Failure("pseudonym marker malformed")
                        pseudonym = true
                    }
                    TYPE_RELAY_SEEK -> {
                        if (value.size != 1) throw Bmh3Failure("relay seek malformed")
                        relaySeek = value[0].toInt() and 0xff
                    }
                    TYPE_WIFI -> {
                        if (value.size != 1) throw Bmh3Failure("wifi marker malformed")
                        wifiSeen = true
                        // Unknown versions are accepted but leave the marker unset.
                        wifi = value[0] == WIFI_VERSION.toByte()
                    }
                    // Unknown optional types are skipped; unknown critical types are rejected.
                    else -> if (type and CRITICAL_BIT != 0) throw Bmh3Failure("unknown critical extension")
                }
                position += 3 + length
            }
            // buildTagSeen and wifiSeen record that the entry was present, even when wifi stays
            // false for an unknown version.
            return Bmh3Extensions(opening, intent, buildTag, buildTagSeen, pseudonym, relaySeek, wifi, wifiSeen)
        }
    }
}
