package com.example.bluetoothtest

import java.io.File

/**
 * Persists the newest seen-inbox timestamp in a single file. [write] only
 * moves the stored value forward; failures are swallowed and [read] falls
 * back to 0.
 */
class InboxSeenStore(private val file: File) {

    /**
     * A missing file, unreadable content or non-numeric content all read as 0.
     */
    fun read(): Long =
        runCatching { file.readText().trim().toLong() }.getOrDefault(0L)

    fun write(ms: Long) {
        // Older or equal values are ignored, so write never moves the stored timestamp backward.
        if (ms <= read()) return
        // Write a temp file and rename it over the target; fall back to a
        // direct write if the rename fails.
        runCatching {
            val tmp = File(file.parentFile, file.name + ".tmp")
            tmp.writeText(ms.toString())
            if (!tmp.renameTo(file)) {
                file.writeText(ms.toString())
                tmp.delete()
            }
        }
    }

    companion object {
        const val FILE_NAME = "inbox-seen.txt"

        fun forRoot(root: File): InboxSeenStore =
            InboxSeenStore(File(root, FILE_NAME))
    }
}
