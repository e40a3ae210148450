package com.example.bluetoothtest

import java.io.IOException
import java.io.InputStream

/**
 * Decodes the EXIF Orientation tag from a JPEG byte stream and generates the
 * same tag as a standalone APP1 segment. A failed or missing parse decodes as
 * NORMAL.
 */
object ExifOrientation {

    const val NORMAL = 1

    /** True when the orientation swaps the output's width and height. */
    fun swapsAxes(orientation: Int): Boolean = orientation in 5..8

    fun rotationDegrees(orientation: Int): Int = when (orientation) {
        3, 4 -> 180
        6, 7 -> 90
        5, 8 -> 270
        else -> 0
    }

    /** True when the orientation includes a horizontal mirror. */
    fun mirrored(orientation: Int): Boolean = orientation == 2 || orientation == 4 ||
        orientation == 5 || orientation == 7

    /**
     * Maps a point given in the NORMAL-oriented pixel space (width x height)
     * into this orientation's stored-pixel space: mirror first, then rotate.
     */
    fun mapPoint(
        orientation: Int,
        x: Int,
        y: Int,
        width: Int,
        height: Int,
    ): Pair<Int, Int> {
        // Mirror first, then rotate. For orientation 6 with width 4 and height 3, point (0,0) maps
        // to (2,0).
        var px = if (mirrored(orientation)) width - 1 - x else x
        var py = y
        when (rotationDegrees(orientation)) {
            90 -> {
                val nx = height - 1 - py
                py = px
                px = nx
            }
            180 -> {
                px = width - 1 - px
                py = height - 1 - py
            }
            270 -> {
                val nx = py
                py = width - 1 - px
                px = nx
            }
        }
        return px to py
    }

    /** True for the EXIF orientation values 1..8. */
    fun valid(orientation: Int): Boolean = orientation in NORMAL..8

    /**
     * Reads the Orientation value from a JPEG's APP1/EXIF segment. Returns
     * NORMAL for every malformed or unrecognized case.
     */
    fun readFromJpeg(input: InputStream): Int {
        return try {
            val reader = JpegSegments(input)
            reader.expectSoi()
            // Caps how many segments are read, so a malformed stream cannot keep the scan going
            // indefinitely.
            repeat(20_000) {
                val marker = reader.nextMarker() ?: return NORMAL
                // Metadata segments come before start-of-scan (0xDA) and end-of-image (0xD9), so
                // the search stops at either.
                if (marker == 0xDA || marker == 0xD9) return NORMAL
                // Standalone markers have no length field, so no payload is read for them.
                if (JpegSegments.standalone(marker)) return@repeat
                val payload = reader.readPayload()
                // An APP1 that is not EXIF or has no orientation returns null here, and scanning
                // moves on to the next segment.
                if (marker == 0xE1) parseExif(payload)?.let { return it }
            }
            NORMAL
        } catch (_: IOException) {
            NORMAL
        }
    }

    /** Reads a valid Orientation value, or null when the TIFF block lacks one. */
    fun parseExif(payload: ByteArray): Int? {
        if (payload.size < 14) return null
        if (String(payload, 0, 4, Charsets.ISO_8859_1) != "Exif") return null
        // The TIFF header follows the identifier and two zero bytes, which puts it at offset 6.
        if (payload[4].toInt() != 0 || payload[5].toInt() != 0) return null
        val tiff = 6
        val big = when {
            payload[tiff].toInt() == 0x4D && payload[tiff + 1].toInt() == 0x4D -> true
            payload[tiff].toInt() == 0x49 && payload[tiff + 1].toInt() == 0x49 -> false
            else -> return null
        }
        fun u16(offset: Int): Int? {
            if (offset < 0 || offset + 2 > payload.size) return null
            val a = payload[offset].toInt() and 0xFF
            val b = payload[offset + 1].toInt() and 0xFF
            return if (big) (a shl 8) or b else (b shl 8) or a
        }
        fun u32(offset: Int): Long? {
            val hi = u16(offset) ?: return null
            // In little-endian order the low 16 bits come first.
            val lo = u16(offset + 2) ?: return null
            return if (big) {
                (hi.toLong() shl 16) or lo.toLong()
            } else {
                (lo.toLong() shl 16) or hi.toLong()
            }
        }
        if (u16(tiff + 2) != 42) return null
        val ifd = u32(tiff + 4) ?: return null
        // The IFD offset is relative to the TIFF header. Anything below 8 would overlap the header
        // itself.
        if (ifd < 8 || ifd > payload.size) return null
        val dir = ifd.toInt() + tiff
        val count = u16(dir) ?: return null
        // Bounds the loop. An entry that runs past the payload makes u16 return null.
        if (count > 512) return null
        repeat(count) {
            val entry = dir + 2 + it * 12
            val tagId = u16(entry) ?: return null
            if (tagId != 0x0112) return@repeat
            // The orientation entry must have type 3 and count 1. Any other form returns null
            // instead of scanning on.
            if (u16(entry + 2) != 3 || u32(entry + 4) != 1L) return null
            val value = u16(entry + 8) ?: return null
            return if (valid(value)) value else null
        }
        return null
    }

    /**
     * Builds a complete APP1 segment (marker included) carrying a big-endian
     * EXIF block with a single Orientation IFD entry.
     */
    fun orientationSegment(orientation: Int): ByteArray {
        require(valid(orientation))
        fun u16(value: Int) = byteArrayOf((value ushr 8).toByte(), value.toByte())
        fun u32(value: Int) = u16(value ushr 16) + u16(value)
        val tiff = byteArrayOf(0x4D, 0x4D) +
            u16(42) + u32(8) + // TIFF header, IFD0 at offset 8
            u16(1) + // 1 entry
            u16(0x0112) + u16(3) + u32(1) + u16(orientation) + u16(0) + // tag
            u32(0) // next IFD: none
        val body = "Exif".toByteArray(Charsets.ISO_8859_1) + byteArrayOf(0, 0) + tiff
        // The length counts its own 2 bytes but not the marker. For example, a 32-byte body gives
        // 34, and the whole segment is 36 bytes.
        val length = body.size + 2
        return byteArrayOf(0xFF.toByte(), 0xE1.toByte()) + u16(length) + body
    }
}
