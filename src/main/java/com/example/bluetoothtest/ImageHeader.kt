package com.example.bluetoothtest

/**
 * Picture dimensions read from a file's first bytes, without decoding it. JPEG goes through
 * [JpegHeader]; PNG, GIF, WebP and BMP are read from their fixed header fields. Other types,
 * and headers that are cut short or malformed, give null.
 */
internal object ImageHeader {
    /** The pixel-area ceiling that [checked] enforces: 40 megapixels. */
    const val MAX_PIXELS = 40_000_000L

    /** Returns `(width, height)` for [type] from [head], or null when it cannot be read. */
    fun dimensions(type: SniffedType, head: ByteArray): Pair<Int, Int>? {
        val dims = when (type) {
            SniffedType.JPEG -> JpegHeader.dimensions(head)
            SniffedType.PNG -> png(head)
            SniffedType.GIF -> gif(head)
            SniffedType.WEBP -> webp(head)
            SniffedType.BMP -> bmp(head)
            else -> null
        }
        return dims?.takeIf { it.first > 0 && it.second > 0 }
    }

    /** [dimensions], or null as well when the area is over [MAX_PIXELS]. */
    fun checked(type: SniffedType, head: ByteArray): Pair<Int, Int>? =
        dimensions(type, head)?.takeIf { it.first.toLong() * it.second.toLong() <= MAX_PIXELS }

    // The IHDR chunk must come first: its width and height follow the 8-byte signature and the
    // chunk's length and type.
    private fun png(b: ByteArray): Pair<Int, Int>? {
        if (b.size < 24 || String(b, 12, 4, Charsets.US_ASCII) != "IHDR") return null
        return be32(b, 16) to be32(b, 20)
    }

    // The logical screen size follows the 6-byte "GIF87a"/"GIF89a" signature, little-endian.
    private fun gif(b: ByteArray): Pair<Int, Int>? =
        if (b.size < 10) null else le16(b, 6) to le16(b, 8)

    private fun webp(b: ByteArray): Pair<Int, Int>? {
        if (b.size < 30) return null
        return when (String(b, 12, 4, Charsets.US_ASCII)) {
            // Lossy: 14-bit sizes after the frame start code 9D 01 2A.
            "VP8 " -> if (u8(b, 23) == 0x9D && u8(b, 24) == 0x01 && u8(b, 25) == 0x2A) {
                (le16(b, 26) and 0x3FFF) to (le16(b, 28) and 0x3FFF)
            } else {
                null
            }
            // Lossless: after the 0x2F signature, 14 bits each of width-1 and height-1.
            "VP8L" -> if (u8(b, 20) == 0x2F) {
                val bits = le32(b, 21)
                ((bits and 0x3FFF) + 1) to (((bits ushr 14) and 0x3FFF) + 1)
            } else {
                null
            }
            // Extended: 24-bit canvas width-1 and height-1.
            "VP8X" -> (le24(b, 24) + 1) to (le24(b, 27) + 1)
            else -> null
        }
    }

    // BITMAPINFOHEADER and later: signed 32-bit sizes; a negative height means top-down rows.
    private fun bmp(b: ByteArray): Pair<Int, Int>? {
        if (b.size < 26 || le32(b, 14) < 40) return null
        val height = le32(b, 22)
        return le32(b, 18) to if (height == Int.MIN_VALUE) 0 else kotlin.math.abs(height)
    }

    private fun u8(b: ByteArray, i: Int) = b[i].toInt() and 0xFF
    private fun le16(b: ByteArray, i: Int) = u8(b, i) or (u8(b, i + 1) shl 8)
    private fun le24(b: ByteArray, i: Int) = le16(b, i) or (u8(b, i + 2) shl 16)
    private fun le32(b: ByteArray, i: Int) = le24(b, i) or (u8(b, i + 3) shl 24)
    private fun be32(b: ByteArray, i: Int) = (u8(b, i) shl 24) or (u8(b, i + 1) shl 16) or (u8(b, i + 2) shl 8) or u8(b, i + 3)
}
