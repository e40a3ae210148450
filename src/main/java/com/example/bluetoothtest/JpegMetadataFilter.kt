package com.example.bluetoothtest

import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.EOFException
import java.io.InputStream
import java.io.OutputStream

/**
 * Copies a JPEG without the metadata that can identify the sender or the place: EXIF and XMP
 * (APP1), comments (COM) and the other application segments. JFIF (APP0), the ICC colour
 * profile (APP2 "ICC_PROFILE") and Adobe's colour transform (APP14) are kept because decoders
 * need them. Everything from the start of scan on is copied unchanged. A stream that is not a
 * well-formed JPEG up to its scan raises [JpegFormatException].
 */
internal object JpegMetadataFilter {
    private const val SOI = 0xD8
    private const val SOS = 0xDA
    private const val EOI = 0xD9
    private const val COM = 0xFE
    private const val APP0 = 0xE0
    private const val APP2 = 0xE2
    private const val APP14 = 0xEE
    private val ICC = "ICC_PROFILE".toByteArray(Charsets.US_ASCII)

    fun filter(open: () -> InputStream, out: OutputStream) {
        open().use { raw ->
            val input = DataInputStream(BufferedInputStream(raw))
            try {
                if (input.readUnsignedByte() != 0xFF || input.readUnsignedByte() != SOI) {
                    throw JpegFormatException("Not a JPEG")
                }
                out.write(0xFF)
                out.write(SOI)
                while (true) {
                    if (input.readUnsignedByte() != 0xFF) throw JpegFormatException("Marker expected")
                    var marker = input.readUnsignedByte()
                    // Fill bytes before a marker code are dropped.
                    while (marker == 0xFF) marker = input.readUnsignedByte()
                    if (marker == EOI) throw JpegFormatException("No scan before the end of image")
                    val length = input.readUnsignedShort()
                    if (length < 2) throw JpegFormatException("Bad segment length")
                    val body = ByteArray(length - 2).also(input::readFully)
                    if (keep(marker, body)) {
                        out.write(0xFF)
                        out.write(marker)
                        out.write(length ushr 8)
                        out.write(length and 0xFF)
                        out.write(body)
                    }
                    if (marker == SOS) break
                }
                input.copyTo(out)
            } catch (e: EOFException) {
                throw JpegFormatException("Truncated JPEG")
            }
        }
    }

    private fun keep(marker: Int, body: ByteArray): Boolean = when {
        marker == COM -> false
        marker == APP0 || marker == APP14 -> true
        marker == APP2 -> body.size >= ICC.size && body.copyOf(ICC.size).contentEquals(ICC)
        marker in 0xE1..0xEF -> false
        else -> true
    }
}
