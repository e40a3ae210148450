/*
 * Encodes a title into pages, each an 8-byte header (version, route token, 16-bit digest,
 * index/count byte) plus a fragment of at most 19 bytes. It also decodes a single page back into a
 * TitlePage for reassembly.
 */
package com.example.bluetoothtest

import java.nio.ByteBuffer
import java.security.MessageDigest

/** Codec for the version-3 stream-title page. */
object TitlePageCodec {
    const val VERSION = 3
    const val HEADER_BYTES = 8
    const val MAX_PAGES = 3
    const val MAX_FRAGMENT_BYTES = 19

    fun pages(routeToken: Int, title: String): List<ByteArray> {
        val bytes = title.toByteArray(Charsets.UTF_8)
        require(bytes.isNotEmpty() && bytes.size <= LabelKind.STREAM_TITLE.maxBytes) { "Title length" }
        val pieces = mutableListOf<ByteArray>()
        var offset = 0
        while (offset < bytes.size) {
            var end = minOf(bytes.size, offset + MAX_FRAGMENT_BYTES)
            // Steps end back over UTF-8 continuation bytes (10xxxxxx) so a multi-byte character
            // never straddles two fragments.
            while (end < bytes.size && end > offset && (bytes[end].toInt() and 0xc0) == 0x80) end--
            pieces += bytes.copyOfRange(offset, end)
            offset = end
        }
        // Backing off can leave fragments shorter than 19 bytes, so the page count is checked only
        // after splitting.
        require(pieces.size <= MAX_PAGES) { "Title needs more than $MAX_PAGES pages" }
        val digest = digest(bytes)
        // Index goes in the high nibble and count in the low one, so index 1 of 3 gives 0x13.
        return pieces.mapIndexed { index, fragment ->
            ByteBuffer.allocate(HEADER_BYTES + fragment.size)
                .put(VERSION.toByte())
                .putInt(routeToken)
                .putShort(digest.toShort())
                .put(((index shl 4) or pieces.size).toByte())
                .put(fragment)
                .array()
        }
    }

    fun isTitlePage(bytes: ByteArray?) = bytes != null && bytes.isNotEmpty() && (bytes[0].toInt() and 0xff) == VERSION

    fun digest(titleBytes: ByteArray): Int {
        val hash = MessageDigest.getInstance("SHA-256").digest(titleBytes)
        // Keeps the first two hash bytes as an unsigned 16-bit value; for example, 0x12 and 0x34
        // give 0x1234.
        return ((hash[0].toInt() and 0xff) shl 8) or (hash[1].toInt() and 0xff)
    }

    fun decode(bytes: ByteArray): TitlePage {
        // Nine bytes is the header plus at least one fragment byte.
        require(bytes.size in 9..HEADER_BYTES + MAX_FRAGMENT_BYTES) { "Title page length" }
        val input = ByteBuffer.wrap(bytes)
        require(input.get().toInt() and 0xff == VERSION) { "Title page version" }
        val routeToken = input.int
        // Masked to 0..65535 so it equals the value digest() returns.
        val digest = input.short.toInt() and 0xffff
        val indexAndCount = input.get().toInt() and 0xff
        val index = indexAndCount ushr 4
        val count = indexAndCount and 0x0f
        require(count in 1..MAX_PAGES && index < count) { "Title page index" }
        val fragment = ByteArray(input.remaining())
        input.get(fragment)
        return TitlePage(routeToken, digest, index, count, fragment)
    }
}
