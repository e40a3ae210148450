package com.example.bluetoothtest

import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.RandomAccessFile

/**
 * Finds privacy-bearing metadata in an MP4/MOV by walking its box tree, and
 * can overwrite those boxes in place.
 *
 * Only a box whose TYPE is privacy-bearing counts.
 *
 * Overwriting needs no container rebuild: a removed box becomes a `free`
 * box of the same total length, which players skip. Its payload is zeroed
 * as well.
 */
object Mp4Scrubber {

    class Report(val found: List<String>, val bytesZeroed: Long, val parsed: Boolean) {
        /**
         * A failed parse is never clean, even with nothing found, because boxes past the failure
         * were never inspected.
         */
        val clean get() = found.isEmpty() && parsed
    }

    fun scan(access: Mp4Access) = walk(access, scrub = false)
    fun scrub(access: Mp4Access) = walk(access, scrub = true)

    @Throws(IOException::class)
    fun scrub(file: File) = RandomAccessFile(file, "rw").use {
        val report = scrub(FileMp4Access(it))
        // This syncs before the file closes so the overwrite is on storage by the time the report
        // is returned.
        it.fd.sync()
        report
    }

    @Throws(FileNotFoundException::class)
    fun scan(file: File) = RandomAccessFile(file, "r").use {
        scan(FileMp4Access(it))
    }

    private fun walk(access: Mp4Access, scrub: Boolean): Report {
        val found = mutableListOf<String>()
        var zeroed = 0L
        var parsed = true
        var budget = MAX_BOXES

        try {
            // Sixteen bytes are requested so a 64-bit length is at hand; near the end of the file
            // fewer may come back.
            fun readHeader(offset: Long, end: Long): Head {
                val b = access.read(offset, 16)
                if (b.size < 8) throw IOException("Truncated box")
                val small = be(b, 0, 4)
                val type = String(b, 4, 4, Charsets.ISO_8859_1)
                return when (small) {
                    // A size of 1 means a 64-bit length follows the type, making the header 16
                    // bytes.
                    1L -> {
                        if (b.size < 16) throw IOException("Truncated large box")
                        Head(type, be(b, 8, 8), 16)
                    }
                    0L -> Head(type, end - offset, 8) // runs to the end of its container
                    else -> Head(type, small, 8)
                }
            }

            fun walkInto(start: Long, end: Long, depth: Int) {
                var cursor = start
                // Fewer than 8 bytes left cannot hold a header, so trailing bytes are ignored.
                while (cursor + 8 <= end) {
                    // One budget is shared across all depths, capping total work for the whole
                    // file.
                    if (--budget < 0) throw IOException("Too many boxes")
                    val head = readHeader(cursor, end)
                    // A length of at least the header size moves the cursor forward at least 8
                    // bytes, so the loop ends.
                    if (head.length < head.headerLength || cursor + head.length > end) {
                        // A box we cannot account for fails the whole parse
                        throw IOException("Box ${head.type} runs past its container")
                    }
                    // Private boxes are tested first and never descended into; the whole box is
                    // blanked, children included.
                    if (head.type in PRIVATE_TYPES) {
                        found += head.type
                        if (scrub) {
                            // Keep the length, rename the type to `free`.
                            access.write(cursor + 4, "free".toByteArray(Charsets.ISO_8859_1))
                            // Then zero the payload, whatever the type.
                            val payload = cursor + head.headerLength
                            val payloadEnd = cursor + head.length
                            var o = payload
                            while (o < payloadEnd) {
                                // A 150000-byte payload is written as 65536, 65536 and 18928 zero
                                // bytes.
                                val n = minOf(ZERO_CHUNK.toLong(), payloadEnd - o).toInt()
                                access.write(o, ByteArray(n))
                                o += n
                            }
                            // Only payload bytes are counted; the header keeps its length and now
                            // reads `free`.
                            zeroed += payloadEnd - payload
                        }
                    } else if (head.type in CONTAINERS) {
                        // The walk descends only into moov and trak, and only to a limited depth.
                        if (depth >= 4) throw IOException("Containers nested too deeply")
                        walkInto(cursor + head.headerLength, cursor + head.length, depth + 1)
                    }
                    // The length is unchanged by scrubbing, so the walk continues at the same
                    // offset.
                    cursor += head.length
                }
            }
            walkInto(0, access.size, 0)
        } catch (e: IOException) {
            parsed = false
        } catch (e: RuntimeException) {
            parsed = false
        }
        return Report(found, zeroed, parsed)
    }

    // Big-endian unsigned value of n bytes
    private fun be(b: ByteArray, offset: Int, n: Int): Long {
        var v = 0L
        // Masking with 0xff stops negative bytes from sign-extending into the high bits.
        for (i in 0 until n) v = (v shl 8) or (b[offset + i].toLong() and 0xff)
        return v
    }

    private class Head(val type: String, val length: Long, val headerLength: Int)

    // Boxes that can identify the device or locate the user. When scrubbing,
    // they become `free` and their payloads are zeroed in place.
    private val PRIVATE_TYPES = setOf(
        "udta", "meta", "uuid",
        "\u00a9xyz", "loci", // location
        "gps ", "GPS ", "smta", // vendor GPS and metadata
        "\u00a9mak", "\u00a9mod", "\u00a9swr", // make / model / software
        "\u00a9day", "\u00a9too", "\u00a9nam", "\u00a9cmt", "\u00a9ART", "\u00a9alb", "\u00a9gen",
        "\u00a9wrt",
        "Xtra", "ilst", "keys", // vendor extras, iTunes metadata
        "xml ", "XMP_",
    )
    private val CONTAINERS = setOf("moov", "trak")
    private const val MAX_BOXES = 200_000 // malformed inputs fail quickly
    private const val ZERO_CHUNK = 64 * 1024 // zeroes are written in chunks of this size
}
