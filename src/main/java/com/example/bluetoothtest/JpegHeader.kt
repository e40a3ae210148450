/*
 * Walks JPEG marker segments from the start-of-image marker to the first frame header and reads
 * the width and height from it. It returns null for anything it cannot follow. acceptableThumbnail
 * uses these dimensions to admit only small images.
 */
package com.example.bluetoothtest

internal object JpegHeader {
    /** Returns `(width, height)` from the first start-of-frame segment, or null. */
    fun dimensions(bytes: ByteArray): Pair<Int, Int>? {
        // Input must begin with the SOI marker FF D8.
        if (bytes.size < 4 || bytes[0] != 0xFF.toByte() || bytes[1] != 0xD8.toByte()) return null

        var index = 2
        while (index + 4 <= bytes.size) {
            if (bytes[index] != 0xFF.toByte()) return null
            val marker = bytes[index + 1].toInt() and 0xFF
            when {
                marker == 0xFF -> {
                    // Skip a fill byte before the marker code.
                    index += 1
                    continue
                }
                // Standalone markers (SOI, TEM and RST0 to RST7) carry no length field, so only
                // their two bytes are skipped.
                marker == 0xD8 || marker == 0x01 || marker in 0xD0..0xD7 -> {
                    index += 2
                    continue
                }
            }

            val segmentLength = ((bytes[index + 2].toInt() and 0xFF) shl 8) or
                (bytes[index + 3].toInt() and 0xFF)
            // The length counts its own two bytes, so the next marker sits at index + 2 + length.
            if (segmentLength < 2 || index + 2 + segmentLength > bytes.size) return null

            // C4, C8 and CC fall in the SOF range but are DHT, JPG and DAC, not frame headers.
            val isStartOfFrame = marker in 0xC0..0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC
            if (isStartOfFrame) {
                if (segmentLength < 8) return null
                // After the length and one precision byte, the SOF payload holds the height and
                // then the width as big-endian 16-bit values.
                val height = ((bytes[index + 5].toInt() and 0xFF) shl 8) or
                    (bytes[index + 6].toInt() and 0xFF)
                val width = ((bytes[index + 7].toInt() and 0xFF) shl 8) or
                    (bytes[index + 8].toInt() and 0xFF)
                return if (width > 0 && height > 0) width to height else null
            }

            if (marker == 0xD9 || marker == 0xDA) return null // No SOF was present before scan data.
            index += 2 + segmentLength
        }
        return null
    }

    /**
     * Accepts at most 16_384 bytes with both sides no larger than 320 pixels, so 320x240 passes
     * and 321x10 fails.
     */
    fun acceptableThumbnail(bytes: ByteArray): Boolean {
        if (bytes.isEmpty() || bytes.size > 16_384) return false
        val (width, height) = dimensions(bytes) ?: return false
        return width <= 320 &&
            height <= 320
    }
}
