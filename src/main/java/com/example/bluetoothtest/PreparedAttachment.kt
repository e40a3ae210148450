package com.example.bluetoothtest

import java.io.Closeable
import java.io.InputStream

/**
 * Everything a send needs about one attachment. [open] supplies the body stream.
 */
class PreparedAttachment(
    val name: String,
    val mime: String,
    val presentation: Presentation,
    val size: Long,
    val width: Int,
    val height: Int,
    val durationMs: Long,
    val thumbnail: ByteArray,
    /** What to tell the user about how this file will travel. */
    val notes: List<PrepareNote>,
    val open: () -> InputStream,
    /** Releases whatever [open] reads from; a no-op by default. */
    private val release: () -> Unit = {},
) : Closeable {
    // Only runs release; streams returned by open must be closed by whoever opened them.
    override fun close() = release()
}
