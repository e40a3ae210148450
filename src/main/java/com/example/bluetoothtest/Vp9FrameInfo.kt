/*
 * Holds the fields Vp9FrameHeader reads from one frame header. Width and height stay 0 unless the
 * header carried an explicit size, and label checks show-existing before key and intra-only.
 */
package com.example.bluetoothtest

data class Vp9FrameInfo(
    val keyFrame: Boolean,
    val intraOnly: Boolean,
    val showFrame: Boolean,
    val showExistingFrame: Boolean,
    val errorResilient: Boolean,
    val refreshFrameFlags: Int,
    /** -1 for show-existing units, which carry no quantisation index. */
    val baseQIdx: Int,
    val width: Int = 0,
    val height: Int = 0,
) {
    val label: String
        get() =
            when {
                showExistingFrame -> "show_existing"
                keyFrame -> "key"
                intraOnly -> "intra_only"
                else -> "inter"
            }
}
