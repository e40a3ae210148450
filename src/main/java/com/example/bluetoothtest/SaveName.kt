/*
 * Proposes a file name for saving data so that its extension agrees with the sniffed content type.
 * suggest keeps the sanitized label when its extension already matches the sniffed extension or
 * one of its accepted aliases. Otherwise it appends the sniffed extension. When nothing was
 * sniffed but the label names a common type, it appends ".bin" instead.
 */
package com.example.bluetoothtest

object SaveName {
    fun suggest(label: String, sniff: SniffResult): String {
        val clean = V2Text.sanitizeName(label)
        // The extension is empty when the label has no dot, and it is lowercased, so "Archive.ZIP"
        // gives "zip".
        val ext = clean.substringAfterLast('.', "").lowercase()
        val expectedRaw = sniff.type.extension

        // The old extension stays in the stem: "photo.png" sniffed as jpg becomes "photo.png.jpg",
        // and "notes.pdf" with no sniffed extension becomes "notes.pdf.bin".
        val suffix = if (expectedRaw == null) {
            if (ext in CLAIMED_EXTENSIONS) ".bin" else return clean
        } else {
            if (ext in equivalents(expectedRaw)) return clean
            ".${expectedRaw}"
        }

        var stem = clean
        // Trims whole code points from the end so a surrogate pair is never split, until stem plus
        // suffix fit in 96 UTF-8 bytes; only the stem shrinks, never the suffix.
        while ((stem + suffix).toByteArray(Charsets.UTF_8).size > 96 && stem.isNotEmpty()) {
            val cut = stem.offsetByCodePoints(stem.length, -1)
            stem = stem.substring(0, cut)
        }
        return stem + suffix
    }

    /**
     * Any sniffed extension not listed here matches only itself.
     */
    private fun equivalents(ext: String): Set<String> = when (ext) {
        "jpg" -> setOf("jpg", "jpeg", "jpe")
        "tar" -> setOf("tar")
        "zip" -> setOf("zip", "docx", "xlsx", "pptx", "odt", "ods", "odp", "epub", "aar", "cbz")
        "sh" -> setOf("sh", "bash", "py", "pl", "rb")
        "txt" -> setOf(
            "txt", "text", "log", "md", "csv", "json", "ini", "cfg", "conf", "yml", "yaml",
            "srt", "tsv", "c", "h", "kt", "java",
        )
        "mp4" -> setOf("mp4", "m4v")
        "m4a" -> setOf("m4a", "m4b", "mp4", "aac")
        "mov" -> setOf("mov", "qt")
        "3gp" -> setOf("3gp", "3g2", "3gpp")
        "mid" -> setOf("mid", "midi")
        "exe" -> setOf("exe", "dll", "scr", "sys")
        "jar" -> setOf("jar", "war")
        "heic" -> setOf("heic", "heif")
        "so" -> setOf("so", "elf", "bin", "o")
        else -> setOf(ext)
    }

    private val CLAIMED_EXTENSIONS = setOf(
        "jpg", "jpeg", "png", "gif", "webp", "heic", "bmp",
        "mp3", "m4a", "aac", "wav", "ogg", "flac",
        "mp4", "mov", "mkv", "webm", "avi", "3gp",
        "pdf", "txt", "apk", "exe", "dll", "sh", "jar", "zip",
        "doc", "docx", "xls", "xlsx", "html", "htm", "svg",
    )
}
