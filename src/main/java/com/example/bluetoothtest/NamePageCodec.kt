package com.example.bluetoothtest

import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.security.MessageDigest

/**
 * Wire codec for name-ready v7 Service Data pages.
 *
 * Page payload layout (big-endian):
 * - byte 0: `0x07` present-form version
 * - bytes 1..6: RDI bytes
 * - bytes 7..10: first 4 bytes of `SHA-256(UTF-8(name))`
 * - byte 11: high nibble = 0-based page `INDEX`, low nibble = `COUNT`
 * - bytes 12+: 1..10 bytes of UTF-8 name carried by this page
 *
 * A name of at most 32 bytes needs at most four pages.
 *
 * The four-byte `hash` commitment is **not** a secret handle: it is computed
 * from public BLE payload and is enumerable for guessable names. The
 * receiver-side [NamePageAssembler] binds pages to offers.
 */
object NamePageCodec {

    /**
     * Written as byte 0, and isNamePage rejects any other value.
     */
    const val VERSION = 7
    const val MAX_PAGES = 4

    /** How many bytes the commitment spends. */
    const val HASH_BYTES = 4

    /** Maximum UTF-8 bytes a single name-ready page can carry. */
    const val MAX_CHUNK_BYTES = 10

    /** Maximum UTF-8 byte length of a name this codec can pack. */
    const val MAX_NAME_BYTES = 32

    /** Fixed present-form header before each page chunk (v7). */
    const val HEADER_BYTES = 12

    /**
     * Only the first HASH_BYTES of the digest are kept, matching bytes 7..10 of a page.
     */
    fun nameHash(name: String): ByteArray =
        MessageDigest.getInstance("SHA-256")
            .digest(name.toByteArray(Charsets.UTF_8))
            .copyOf(HASH_BYTES)

    /** The hash read as a big-endian 32-bit int. */
    fun hashToToken(hash: ByteArray): Int = ByteBuffer.wrap(hash).int

    /**
     * Pack a name as chunks at codepoint boundaries, using the fewest pages.
     *
     * @return the chunks, or null when the name is empty or does not fit.
     */
    fun split(name: String): List<ByteArray>? {
        val bytes = name.toByteArray(Charsets.UTF_8)
        if (bytes.isEmpty() || bytes.size > MAX_NAME_BYTES) return null
        // Byte length of each codepoint so chunks never split one in half.
        val cpLens = ArrayList<Int>()
        // codePoints keeps surrogate pairs together, so each entry is 1 to 4 bytes.
        name.codePoints().toArray().forEach { cp ->
            cpLens.add(String(Character.toChars(cp)).toByteArray(Charsets.UTF_8).size)
        }
        val n = cpLens.size
        // DP over codepoint boundaries: best[i] = pages packing codepoints
        // i..n-1; take[i] = codepoints used by that first chunk.
        val best = IntArray(n + 1) { Int.MAX_VALUE }
        val take = IntArray(n + 1)
        // No codepoints left need zero pages. Each best[i] builds on best[j] for j > i.
        best[n] = 0
        for (i in n - 1 downTo 0) {
            var bytesInChunk = 0
            var j = i
            // Every codepoint is at most 4 bytes and under MAX_CHUNK_BYTES, so at least one always
            // fits.
            while (j < n && bytesInChunk + cpLens[j] <= MAX_CHUNK_BYTES) {
                bytesInChunk += cpLens[j]
                j++
                if (best[j] != Int.MAX_VALUE && best[j] + 1 < best[i]) {
                    best[i] = best[j] + 1
                    take[i] = j - i
                }
            }
        }
        // Even 32 bytes can need more than MAX_PAGES pages when codepoint sizes pack badly.
        if (best[0] == Int.MAX_VALUE || best[0] > MAX_PAGES) return null
        val chunks = ArrayList<ByteArray>()
        var off = 0
        var i = 0
        while (i < n) {
            val used = take[i]
            // Chunk byte length is the sum of its codepoints' UTF-8 lengths, keeping offsets on
            // codepoint boundaries.
            val chunkLen = cpLens.subList(i, i + used).sum()
            chunks.add(bytes.copyOfRange(off, off + chunkLen))
            off += chunkLen
            i += used
        }
        return chunks
    }

    fun fits(name: String): Boolean = split(name) != null

    /** Build the page payloads for [rdi] + [name], or null when it cannot fit. */
    fun pages(rdi: ByteArray, name: String): List<ByteArray>? {
        require(rdi.size == 6)
        val chunks = split(name) ?: return null
        val hash = nameHash(name)
        return chunks.mapIndexed { index, chunk ->
            ByteBuffer.allocate(HEADER_BYTES + chunk.size).apply {
                put(VERSION.toByte())
                put(rdi)
                put(hash)
                // Index in the high nibble, count in the low one. For example, index 2 of 3 gives
                // 0x23. Both stay below 16 since count ≤ MAX_PAGES.
                val control = (index shl 4) or chunks.size
                put(control.toByte())
                put(chunk)
            }.array()
        }
    }

    /** True for one of our present-form v7 pages. */
    fun isNamePage(bytes: ByteArray?): Boolean =
        bytes != null &&
            bytes.size in (HEADER_BYTES + 1)..(HEADER_BYTES + MAX_CHUNK_BYTES) &&
            bytes[0].toInt() == VERSION

    /** Decode, or null when [bytes] is not a well-formed name page. */
    fun decode(bytes: ByteArray): NamePage? {
        if (!isNamePage(bytes)) return null
        // Masking with 0xFF keeps a high index nibble from sign-extending.
        val control = bytes[HEADER_BYTES - 1].toInt() and 0xFF
        val index = control ushr 4
        val count = control and 0x0F
        // Rejecting index ≥ count keeps the index inside the assembler's chunks array.
        if (count !in 1..MAX_PAGES || index >= count) return null
        return NamePage(
            rdi = bytes.copyOfRange(1, 7),
            hash = bytes.copyOfRange(7, 11),
            index = index,
            count = count,
            chunk = bytes.copyOfRange(HEADER_BYTES, bytes.size),
        )
    }

    /**
     * Strict UTF-8: malformed or unmappable input yields null instead of
     * replacement characters.
     */
    internal fun strictUtf8(bytes: ByteArray): String? = runCatching {
        // A new decoder on every call, because CharsetDecoder holds state. A
        // CharacterCodingException becomes null.
        Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes))
            .toString()
    }.getOrNull()
}
