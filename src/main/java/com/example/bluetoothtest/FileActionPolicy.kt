/*
 * Derives a file row's actions from its sniff result, its presentation and whether the file is
 * complete.
 */
package com.example.bluetoothtest

/** Which actions a file row may offer. */
object FileActionPolicy {
    fun forFile(
        sniff: SniffResult,
        presentation: Presentation,
        complete: Boolean,
    ): FileActions {
        // Opening needs a complete file. An openable file saves with no warning; any other file,
        // including an incomplete one, takes the sniff's warning level.
        val openable = complete && sniff.openAllowed
        return FileActions(
            sniff = sniff,
            canOpen = openable,
            openMime = if (openable) sniff.mimeForOpen(presentation) else null,
            saveWarning = if (openable) WarnLevel.NONE else sniff.warn,
            canPreview = complete && sniff.decodable,
            iconCategory = sniff.category,
        )
    }
}
