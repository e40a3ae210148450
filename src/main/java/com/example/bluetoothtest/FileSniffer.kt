/*
 * Identifies a file's format from its leading bytes and looks for a ZIP archive ending at the
 * file's end. sniff reads up to HEAD_BYTES from the start of a SniffSource and passes them to
 * classify. classify tests the signatures in a fixed order and hands some formats on to helpers:
 * ftypType, ebmlType, mpegAudioType, zipType, looksLikeText and textType. sniff then calls
 * polyglotReason, which uses findEocd to locate a valid end-of-central-directory record in the
 * last TAIL_BYTES. That result can turn an unknown head into ZIP or add a warning. The object
 * keeps no mutable state; its lookup tables are fixed vals.
 */
package com.example.bluetoothtest

import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.CodingErrorAction

/**
 * Leichtgewichtige Magic-Byte-Erkennung fuer beliebige Binaerdateien.
 *
 * Bestimmt den Dateityp (JPEG/PNG/GIF/PDF/ZIP/APK/Office/A/V/Archiv/Executable/Text/...)
 * anhand des Dateianfangs und prueft am Dateiende auf ein angehaengtes ZIP-Archiv.
 */
object FileSniffer {

    /** Analysebereiche ab Dateistart und Dateiende fuer Polyglot-/Container-Checks. */
    const val HEAD_BYTES = 8192
    /**
     * findEocd reads at most this many bytes from the end of the file, or the whole file if it is
     * smaller.
     */
    const val TAIL_BYTES = 65557

    /** Ergebnis einer großenunabhängigen Analyse von Kopf- und Tailauszügen. */
    fun sniff(source: SniffSource): SniffResult {
        // A size of zero or less returns UNKNOWN before anything is read.
        val total = source.size
        if (total <= 0) return SniffResult(SniffedType.UNKNOWN)
        val head = source.read(0, HEAD_BYTES)
        // The source is passed on so that zipType can also search the central directory near the
        // end of the file, not just the head.
        var type = classify(head, total, source)
        var warning: String? = null
        // The trailing-ZIP check runs only for categories that allow opening, or for the UNKNOWN
        // category.
        if (type.category.openAllowed || type.category == SniffCategory.UNKNOWN) {
            polyglotReason(source, type)?.let { reason ->
                when {
                    // If the head matched nothing but the tail holds a valid EOCD record, the
                    // result becomes ZIP with no warning.
                    type == SniffedType.UNKNOWN && reason.startsWith("zip") -> {
                        type = SniffedType.ZIP
                        warning = null
                    }
                    // Any other recognised type keeps its classification and carries the reason
                    // text as its warning.
                    type != SniffedType.UNKNOWN -> {
                        warning = reason
                    }
                }
            }
        }
        return SniffResult(type, warning)
    }

    /** Bequeme Variante fuer bereits vollstaendig vorliegende Byte-Arrays. */
    fun sniff(bytes: ByteArray): SniffResult = sniff(BytesSniffSource(bytes))

    /**
     * Reine Klassifikation eines Puffers (test- und teilbar ohne Datei-I/O).
     * [totalSize] ist die Gesamtgroesse der Datei; sie steuert z.B. die Textpruefung.
     */
    fun classifyHead(head: ByteArray, totalSize: Long): SniffedType =
        classify(head, totalSize, null)

    /**
     * Returns the byte as 0..255, or -1 past the end of the buffer. A signature that runs past a
     * short buffer therefore just fails to match instead of throwing.
     */
    private fun byteAt(head: ByteArray, i: Int): Int = if (i < head.size) head[i].toInt() and 0xFF else -1

    private fun startsWith(
        head: ByteArray,
        values: IntArray,
        offset: Int = 0
    ): Boolean {
        // Every value must equal the unsigned byte at offset + index. An empty values array
        // matches trivially.
        return values.indices.all { index ->
            byteAt(head, offset + index) == values[index]
        }
    }

    /**
     * Compares each character code with the byte at the same position, so it only makes sense for
     * single-byte ASCII text.
     */
    private fun asciiAt(head: ByteArray, offset: Int, text: String): Boolean =
        text.indices.all { byteAt(head, offset + it) == text[it].code }

    /**
     * The first matching check wins, so the order matters. Specific binary signatures come first
     * and the text heuristic comes last. For example, a PNG whose bytes are not valid UTF-8 never
     * reaches looksLikeText.
     */
    private fun classify(head: ByteArray, total: Long, source: SniffSource?): SniffedType {
        // Buffers under four bytes can only end up as TEXT or UNKNOWN; no binary signature is
        // tested on them.
        if (head.size < 4) return if (looksLikeText(head, total)) SniffedType.TEXT else SniffedType.UNKNOWN

        // Bild-Formate
        // JPEG: SOI-Marker gefolgt von einem bekannten Segment-Marker.
        if (startsWith(head, intArrayOf(0xFF, 0xD8, 0xFF)) &&
            byteAt(head, 3) in JPEG_FOLLOWERS) {
            return SniffedType.JPEG
        }
        // PNG
        if (startsWith(head, intArrayOf(0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A)) &&
            byteAt(head, 11) == 0x0D && asciiAt(head, 12, "IHDR")
        ) {
            return SniffedType.PNG
        }
        // GIF (87a / 89a)
        if ((asciiAt(head, 0, "GIF87a") || asciiAt(head, 0, "GIF89a")) && head.size >= 10) {
            return SniffedType.GIF
        }
        // RIFF-Container
        if (asciiAt(head, 0, "RIFF") && head.size >= 12) {
            // A RIFF header with an unrecognised form type returns UNKNOWN at once and skips every
            // later check, including the text check.
            return when {
                asciiAt(head, 8, "WEBP") -> SniffedType.WEBP
                asciiAt(head, 8, "WAVE") -> SniffedType.WAV
                asciiAt(head, 8, "AVI ") -> SniffedType.AVI
                else -> SniffedType.UNKNOWN
            }
        }
        // BMP mit plausiblem Windows-/OS2-DIB-Header.
        if (asciiAt(head, 0, "BM") && head.size >= 30 &&
            byteAt(head, 6) == 0 && byteAt(head, 7) == 0 &&
            byteAt(head, 8) == 0 && byteAt(head, 9) == 0 &&
            le32(head, 14) in BMP_HEADER_SIZES) {
            // Bytes 6 to 9 must be zero, and the little-endian header length at offset 14 must be
            // one of BMP_HEADER_SIZES. A text file that merely starts with "BM" is therefore not
            // taken for a BMP.
            return SniffedType.BMP
        }
        // BMFF: ftyp an Offset 4.
        if (asciiAt(head, 4, "ftyp") && head.size >= 12) {
            val boxSize = be32(head, 0)
            // The big-endian size of the first box must lie within 12 to 4096. A size of 1 is also
            // accepted when at least 16 bytes are present.
            val validFtypBox = (boxSize in 12L..4096L) || (boxSize == 1L && head.size >= 16)
            if (validFtypBox) return ftypType(head)
        }
        // Matroska/WebM (EBML)
        if (startsWith(head,intArrayOf(0x1A, 0x45, 0xDF, 0xA3))) return ebmlType(head)

        // Audio
        if (asciiAt(head, 0, "OggS") && byteAt(head, 4) == 0) return SniffedType.OGG
        if (asciiAt(head, 0, "fLaC")) return SniffedType.FLAC
        // The MThd chunk length, read big-endian at offset 4, must be exactly 6.
        if (asciiAt(head, 0, "MThd") && head.size >= 8 && be32(head, 4) == 6L) return SniffedType.MIDI
        if (asciiAt(head, 0, "#!AMR\n") || asciiAt(head, 0, "#!AMR-WB\n") ||
            asciiAt(head, 0, "#!AMR_MC1.0\n") || asciiAt(head, 0, "#!AMR-WB_MC1.0\n")
        ) {
            return SniffedType.AMR
        }
        // ID3v2-Header: gueltige Hauptversion und plausible Codierte Syncsafe-Groesse.
        if (asciiAt(head, 0, "ID3") &&
            byteAt(head, 3) in 2..4 && byteAt(head, 4) != 0xFF &&
            (6..9).all { byteAt(head, it) in 0x00..0x7F }
        ) {
            return SniffedType.MP3
        }
        // Rohe MPEG-Frame-Synchronisation.
        mpegAudioType(head)?.let { return it }

        // Dokumente
        if (asciiAt(head, 0, "%PDF-") && byteAt(head, 5) in 0x31..0x32) return SniffedType.PDF
        if (startsWith(head, intArrayOf(0xD0, 0xCF, 0x11, 0xE0, 0xA1, 0xB1, 0x1A, 0xE1))) {
            return SniffedType.OFFICE_OLE
        }
        if (asciiAt(head, 0, "{\\rtf")) return SniffedType.RTF

        // ZIP-Familie inkl. APK-/JAR-Erkennung ueber Kopf und Central Directory.
        if (asciiAt(head, 0, "PK") && byteAt(head, 2) in intArrayOf(0x03, 0x05, 0x07) &&
            byteAt(head, 3) in intArrayOf(0x04, 0x06, 0x08)
        ) {
            // Bytes 2 and 3 are each checked against their own list, independently of each other.
            return zipType(head, source, total)
        }
        // After "dex\n" come three ASCII digits at offsets 4 to 6 and a zero byte at offset 7.
        if (asciiAt(head, 0, "dex\n") && byteAt(head, 7) == 0 &&
            (4..6).all { byteAt(head, it) in 0x30..0x39 }
        ) {
            return SniffedType.DEX
        }

        // Native/Executables
        if (startsWith(head, intArrayOf(0x7F, 0x45, 0x4C, 0x46))) return SniffedType.ELF
        // "MZ" alone is not enough; the PE signature must also be found where the offset at 60
        // points.
        if (asciiAt(head, 0, "MZ") && isPortableExecutable(head)) return SniffedType.PE
        if (startsWith(head, intArrayOf(0xCA, 0xFE, 0xBA, 0xBE))) {
            // Java-class vs. fat Mach-O: Bytes 4 bis 7 unterscheiden.
            val host = (byteAt(head, 4) shl 8) or byteAt(head, 5)
            val classVersion = (byteAt(head, 6) shl 8) or byteAt(head, 7)
            // Bytes 4 and 5 must be zero and the big-endian value of bytes 6 and 7 at least 45 for
            // JAVA_CLASS; everything else with this magic is reported as MACHO.
            val maybeClass = host == 0 && classVersion >= 45
            return if (maybeClass) SniffedType.JAVA_CLASS else SniffedType.MACHO
        }
        if (startsWith(head, intArrayOf(0xFE, 0xED, 0xFA, 0xCE)) ||
            startsWith(head, intArrayOf(0xFE, 0xED, 0xFA, 0xCF)) ||
            startsWith(head, intArrayOf(0xCE, 0xFA, 0xED, 0xFE)) ||
            startsWith(head, intArrayOf(0xCF, 0xFA, 0xED, 0xFE))
        ) {
            return SniffedType.MACHO
        }

        // Windows-Shortcut (.lnk)
        if (startsWith(head, intArrayOf(0x4C, 0x00, 0x00, 0x00, 0x01, 0x14, 0x02, 0x00))) {
            return SniffedType.WINDOWS_SHORTCUT
        }

        // Sonstige Kompressionen
        if (startsWith(head, intArrayOf(0x1F, 0x8B))) return SniffedType.GZIP
        if (asciiAt(head, 0, "BZh") && byteAt(head, 3) in 0x31..0x39) return SniffedType.BZIP2
        if (startsWith(head, intArrayOf(0xFD, 0x37, 0x7A, 0x58, 0x5A, 0x00))) return SniffedType.XZ
        if (startsWith(head, intArrayOf(0x37, 0x7A, 0xBC, 0xAF, 0x27, 0x1C))) return SniffedType.SEVEN_ZIP
        if (asciiAt(head, 0, "Rar!") && byteAt(head, 4) == 0x1A && byteAt(head, 5) == 0x07) return SniffedType.RAR
        if (startsWith(head, intArrayOf(0x28, 0xB5, 0x2F, 0xFD))) return SniffedType.ZSTD
        // The "ustar" marker sits at offset 257, so at least 262 bytes are needed.
        if (head.size >= 262 && asciiAt(head, 257, "ustar")) return SniffedType.TAR

        // Zuletzt: Textinhalt.
        if (looksLikeText(head, total)) return textType(head)
        // Reached when no signature matched and the bytes do not pass looksLikeText.
        return SniffedType.UNKNOWN
    }

    /**
     * Big-endian unsigned 32-bit read that returns -1 if the four bytes do not fit. Example: 00 00
     * 00 18 gives 24.
     */
    private fun be32(b: ByteArray, o: Int): Long {
        if (o + 4 > b.size) return -1L
        return ((b[o].toLong() and 0xFF) shl 24) or
            ((b[o + 1].toLong() and 0xFF) shl 16) or
            ((b[o + 2].toLong() and 0xFF) shl 8) or
            (b[o + 3].toLong() and 0xFF)
    }

    /**
     * Little-endian counterpart of be32. Example: 28 00 00 00 gives 40, which is one of
     * BMP_HEADER_SIZES.
     */
    private fun le32(b: ByteArray, o: Int): Long {
        if (o + 4 > b.size) return -1L
        return ((b[o + 3].toLong() and 0xFF) shl 24) or
            ((b[o + 2].toLong() and 0xFF) shl 16) or
            ((b[o + 1].toLong() and 0xFF) shl 8) or
            (b[o].toLong() and 0xFF)
    }

    private fun ftypType(head: ByteArray): SniffedType {
        // ISO-8859-1 maps each byte to exactly one char, so the four brand bytes at offsets 8 to
        // 11 become a four-character string.
        val brand = String(head, 8, 4, Charsets.ISO_8859_1)
        // The HEIF and AVIF brand sets are checked before the audio and QuickTime brands. Any
        // brand not listed falls back to MP4.
        return when {
            brand in HEIF_BRANDS -> SniffedType.HEIF
            brand in AVIF_BRANDS -> SniffedType.AVIF
            brand == "M4A " || brand == "M4B " || brand == "M4P " -> SniffedType.M4A
            brand == "qt  " -> SniffedType.QUICKTIME
            brand.startsWith("3gp") || brand.startsWith("3g2") -> SniffedType.THREEGPP
            else -> SniffedType.MP4 // mp41, mp42, isom, avc1, iso2...
        }
    }

    private fun ebmlType(head: ByteArray): SniffedType {
        // Searches at most the first 64 bytes for the doctype text. "webm" is tested before
        // "matroska", and finding neither returns UNKNOWN.
        val s = String(head, 0, minOf(head.size, 64), Charsets.ISO_8859_1)
        return when {
            "webm" in s -> SniffedType.WEBM
            "matroska" in s -> SniffedType.MATROSKA
            else -> SniffedType.UNKNOWN
        }
    }

    // MPEG-Audio-Synctabellen (Bitrate in kbit/s; 0 und 15 sind ungueltig).
    private val MP3_BITRATES_V1_L3 = intArrayOf(0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0)
    /**
     * Each table is indexed by the 4-bit bitrate field of the header. Indexes 0 and 15 are
     * rejected by mp3FrameLength before any lookup.
     */
    private val MP3_BITRATES_V1_L2 = intArrayOf(0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384, 0)
    private val MP3_BITRATES_V1_L1 = intArrayOf(0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448, 0)
    private val MP3_BITRATES_V2_L1 = intArrayOf(0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256, 0)
    private val MP3_BITRATES_V2_L23 = intArrayOf(0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0)
    /**
     * Keyed by the 2-bit version field. Version 1 has no entry, and mp3FrameLength returns before
     * getValue can be called with it.
     */
    private val MP3_RATES: Map<Int, IntArray> = mapOf(
        3 to intArrayOf(44100, 48000, 32000),   // MPEG 1
        2 to intArrayOf(22050, 24000, 16000),   // MPEG 2
        0 to intArrayOf(11025, 12000, 8000)     // MPEG 2.5
    )

    /**
     * Validiert einen MPEG-Audio-Frame (MP3 oder AAC-ADTS) und, sofern der Puffer
     * reicht, auch den direkt folgenden Frame.
     */
    private fun mpegAudioType(head: ByteArray): SniffedType? {
        // Indexes the head directly, which relies on classify having already returned for buffers
        // under four bytes.
        if ((head[0].toInt() and 0xFF) != 0xFF ||
            ((head[1].toInt() and 0xFF) and 0xE0) != 0xE0) return null
        // An ADTS header needs a layer field of zero, which this mask tests together with the sync
        // bits.
        if (((head[1].toInt() and 0xFF) and 0xF6) == 0xF0) {
            if (head.size < 6) return null
            val index = ((head[2].toInt() and 0xFF) shr 2) and 0x0F
            // The 13-bit frame length spans bytes 3 to 5. Example: 01 00 20 gives 2048 + 0 + 1 =
            // 2049.
            val length = ((head[3].toInt() and 0xFF) and 0x03) shl 11 or
                ((head[4].toInt() and 0xFF) shl 3) or
                ((head[5].toInt() and 0xFF) shr 5)
            // Sampling index 13 or above, or a frame shorter than 7 bytes, is rejected.
            if (index >= 13 || length < 7) return null
            // If the buffer reaches past the first frame, the next frame must also start with an
            // ADTS sync; otherwise the first header alone is enough.
            return if (head.size >= length + 2) {
                val nextSync = (head[length].toInt() and 0xFF) == 0xFF &&
                    ((head[length + 1].toInt() and 0xFF) and 0xF6) == 0xF0
                if (nextSync) SniffedType.AAC else null
            } else SniffedType.AAC
        }

        // Same two-frame rule for MP3. A null here means the first header is invalid.
        val length = mp3FrameLength(head, 0) ?: return null
        // Needs four bytes at the next frame's offset, because mp3FrameLength reads a full header
        // there.
        val hasVerifiedHop = if (head.size >= length + 4) {
            mp3FrameLength(head, length) != null
        } else {
            true // Puffer zu kurz, um den zweiten Frame zu pruefen.
        }
        return if (hasVerifiedHop) SniffedType.MP3 else null
    }

    /** Framelaenge in Bytes oder null, falls [offset] kein gueltiger Frame-Header ist. */
    private fun mp3FrameLength(b: ByteArray, offset: Int): Int? {
        if (offset + 4 > b.size) return null
        val h0 = b[offset].toInt() and 0xFF
        val h1 = b[offset + 1].toInt() and 0xFF
        val h2 = b[offset + 2].toInt() and 0xFF
        if (h0 != 0xFF || (h1 and 0xE0) != 0xE0) return null
        val version = (h1 shr 3) and 0x03
        val layer = (h1 shr 1) and 0x03
        if (version == 0x01 || layer == 0x00) return null        // reserviert / ungueltig
        val bitrateIndex = (h2 shr 4) and 0x0F
        val sampleIndex = (h2 shr 2) and 0x03
        if (bitrateIndex == 0 || bitrateIndex == 15 || sampleIndex == 3) return null
        val bitrateKbps = when {
            version == 0x03 && layer == 0x03 -> MP3_BITRATES_V1_L1[bitrateIndex]   // V1 L1
            version == 0x03 && layer == 0x02 -> MP3_BITRATES_V1_L2[bitrateIndex]   // V1 L2
            version == 0x03 -> MP3_BITRATES_V1_L3[bitrateIndex]                    // V1 L3
            layer == 0x03 -> MP3_BITRATES_V2_L1[bitrateIndex]                      // V2 L1
            else -> MP3_BITRATES_V2_L23[bitrateIndex]                              // V2 L2/L3
        } * 1000
        val sampleRate = MP3_RATES.getValue(version)[sampleIndex]
        val padding = (h2 shr 1) and 0x01
        // Example: header FF FB 90 gives version 3, layer 1, bitrate index 9 (128 kbit/s), sample
        // index 0 (44100) and no padding. That yields 144 * 128000 / 44100 = 417 bytes.
        val length = if (layer == 0x03) {
            (12 * bitrateKbps / sampleRate + padding) * 4
        } else {
            val samples = if (version == 0x03) 144 else if (layer == 0x01) 72 else 144
            samples * bitrateKbps / sampleRate + padding
        }
        // Lengths outside 24 to 4096 bytes are treated as no frame.
        return length.takeIf { it in 24..4096 }
    }

    private fun zipType(head: ByteArray, source: SniffSource?, total: Long): SniffedType {
        // ISO-8859-1 keeps one char per byte, so substring searches below match raw byte
        // sequences.
        val scan = StringBuilder(String(head, Charsets.ISO_8859_1))
        // Without a source (classifyHead), or when the whole file fits in the head, only the head
        // bytes are searched.
        if (source != null && total > head.size) {
            findEocd(source)?.let { info ->
                scan.append(String(source.read(info.cdStart, 16 * 1024), Charsets.ISO_8859_1))
            }
        }
        val s = scan.toString()
        // APK markers take precedence over the JAR manifest, since an APK may contain both.
        return when {
            "AndroidManifest.xml" in s || "classes.dex" in s -> SniffedType.APK
            "META-INF/MANIFEST.MF" in s -> SniffedType.JAR
            else -> SniffedType.ZIP
        }
    }

    private fun isPortableExecutable(head: ByteArray): Boolean {
        if (head.size < 64) return false
        val peHeaderOffset = le32(head, 60)
        // The PE offset must be at least 64 and leave room for the four signature bytes inside the
        // head.
        if (peHeaderOffset < 64 || peHeaderOffset > head.size - 4) return false
        val offset = peHeaderOffset.toInt()
        return head[offset] == 'P'.code.toByte() && head[offset + 1] == 'E'.code.toByte() &&
            head[offset + 2] == 0.toByte() && head[offset + 3] == 0.toByte()
    }

    /**
     * Unterscheidet Skript, Markup und Klartext anhand der ersten
     * 256 Zeichen des Textes (ohne BOM und fuehrende Leerzeichen).
     */
    private fun textType(head: ByteArray): SniffedType {
        val slice = stripBom(head)
        // The String constructor does not report malformed bytes, so this path never fails. Only
        // the first 256 characters after leading whitespace are compared, in lower case.
        val lower = String(slice, Charsets.UTF_8).trimStart().take(256).lowercase()
        return when {
            lower.startsWith("#!") -> SniffedType.SCRIPT
            lower.startsWith("<!doctype") || lower.startsWith("<html") ||
                lower.startsWith("<?xml") || lower.startsWith("<svg") ||
                lower.startsWith("<script") || lower.startsWith("<body") || lower.startsWith("<head") ||
                lower.startsWith("<iframe") || lower.startsWith("<meta") || lower.startsWith("<!--") ||
                lower.startsWith("<?php") || lower.startsWith("<math") -> SniffedType.MARKUP
            else -> SniffedType.TEXT
        }
    }

    private fun polyglotReason(source: SniffSource, type: SniffedType): String? {
        // Returns null when no valid EOCD record is found. The text of the reason depends only on
        // whether the type is UNKNOWN.
        findEocd(source) ?: return null
        return if (type == SniffedType.UNKNOWN) "zip archive with prefixed data"
        else "zip archive appended to the ${type.name.lowercase()} file"
    }

    private class Eocd(val cdStart: Long, val cdSize: Long)

    private fun findEocd(source: SniffSource): Eocd? {
        val size = source.size
        /**
         * The EOCD record spans 22 bytes before its comment, so smaller tails cannot contain one.
         */
        val tailSize = minOf(size, TAIL_BYTES.toLong()).toInt()
        if (tailSize < 22) return null
        val tailOffset = size - tailSize
        val tail = source.read(tailOffset, tailSize)
        /**
         * Scans backwards, so the match nearest the file end is tried first.
         */
        for (pos in tail.size - 22 downTo 0) {
            if (tail[pos] != 0x50.toByte() || tail[pos + 1] != 0x4B.toByte() ||
                tail[pos + 2] != 0x05.toByte() || tail[pos + 3] != 0x06.toByte()
            ) {
                continue
            }
            val commentLength = (tail[pos + 20].toInt() and 0xff) or
                ((tail[pos + 21].toInt() and 0xff) shl 8)
            // The comment length must reach exactly to the end of the file. This rejects stray
            // signature bytes found earlier in the tail.
            if (pos + 22 + commentLength != tail.size) continue
            val cdSize = le32(tail, pos + 12)
            val eocdOffset = tailOffset + pos
            // Assumes the central directory ends right at the EOCD record. Example: EOCD at offset
            // 978 with cdSize 100 gives cdStart 878.
            val cdStart = eocdOffset - cdSize
            if (cdSize in 1..eocdOffset &&
                cdStart >= 0
            ) {
                // A short read fails the size check, and a missing central-directory signature
                // continues the scan with earlier positions.
                val header = source.read(cdStart, 4)
                if (header.size == 4 && header[0] == 0x50.toByte() &&
                    header[1] == 0x4B.toByte() && header[2] == 0x01.toByte() &&
                    header[3] == 0x02.toByte()
                ) {
                    return Eocd(cdStart, cdSize)
                }
            }
        }
        return null
    }

    /**
     * UTF-8-Validierung fuer Textdateien.
     * Nur fehlerfrei dekodierbares UTF-8 ohne Steuerzeichen (ausser
     * Tab/LF/CR/FF) wird als Text akzeptiert.
     *
     * Randfall: Enthaelt der Puffer die ganze Datei ([total] nicht groesser
     * als der Puffer), darf keine Resteingabe uebrig bleiben. Ist die Datei
     * groesser, wird eine am Pufferende abgeschnittene Mehrbyte-Sequenz von
     * hoechstens drei Bytes toleriert.
     */
    fun looksLikeText(head: ByteArray, total: Long): Boolean {
        // A buffer that is only a BOM, or empty, counts as not text.
        val sample = stripBom(head)
        if (sample.isEmpty()) return false
        val decoder = Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
        val input = ByteBuffer.wrap(sample)
        // UTF-8 never yields more chars than input bytes, so this capacity cannot overflow.
        val output = CharBuffer.allocate(sample.size + 1)
        // endOfInput nur, wenn der Puffer die ganze Datei enthaelt.
        val result = decoder.decode(input, output, total <= head.size)
        if (result.isError) return false
        // If the whole file is in the buffer, leftover bytes mean a truncated sequence, and the
        // result is false.
        if (result.isUnderflow && input.hasRemaining() && total <= head.size) return false
        // Otherwise at most three unconsumed bytes are tolerated; more means the decoder stopped
        // early.
        if (result.isUnderflow && input.remaining() > 3) return false
        // Binarzeichen unter 0x20 (ausser Tab/LF/CR/FF) sind eher Binaerinhalt.
        output.flip()
        // Rejects C0 controls other than tab, LF, CR and FF, and also DEL and C1 controls.
        for (i in 0 until output.length) {
            val c = output[i]
            if (c < ' ' && c != '\t' && c != '\n' && c != '\r' && c != '\u000C') return false
            if (c == '\u007F' || c in '\u0080'..'\u009F') return false
        }
        return true
    }

    /**
     * Returns the input array itself when there is no UTF-8 BOM, and a copy without the BOM
     * otherwise.
     */
    private fun stripBom(bytes: ByteArray): ByteArray =
        if (bytes.size >= 3 && bytes[0] == 0xEF.toByte() && bytes[1] == 0xBB.toByte() && bytes[2] == 0xBF.toByte()) {
            bytes.copyOfRange(3, bytes.size)
        } else {
            bytes
        }

    /**
     * Marker bytes accepted right after FF D8 FF: the whole E0 to EF range plus the listed values.
     */
    private val JPEG_FOLLOWERS = (0xE0..0xEF).toSet() + setOf(0xDB, 0xC0, 0xC1, 0xC2, 0xC4, 0xDD, 0xFE)
    private val BMP_HEADER_SIZES = setOf<Long>(12, 40, 52, 56, 64, 108, 124)
    private val HEIF_BRANDS = setOf("heic", "heix", "hevc", "hevx", "heim", "heis", "mif1", "msf1")
    private val AVIF_BRANDS = setOf("avif", "avis")
}
