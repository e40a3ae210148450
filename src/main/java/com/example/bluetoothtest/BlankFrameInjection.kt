package com.example.bluetoothtest

import java.nio.ByteBuffer

object BlankFrameInjection {
    /**
     * Requests are capped here, and negative requests inject nothing.
     */
    const val MAX_FRAMES = 60

    /** True while more blanks should follow. */
    fun shouldInject(injectedSoFar: Int, requested: Int): Boolean =
        injectedSoFar < requested.coerceIn(0, MAX_FRAMES)

    /** Returns true if blanked, false if there are fewer than three planes or any is read-only. */
    fun blank(planes: List<ByteBuffer>): Boolean {
        if (planes.size < 3 || planes.any { it.isReadOnly }) return false
        fill(planes[0], 0x00) // Y: black
        fill(planes[1], -128) // U: neutral (128 unsigned)
        fill(planes[2], -128) // V
        return true
    }

    private fun fill(buffer: ByteBuffer, value: Byte) {
        // Absolute put leaves position unchanged and writes only position until limit.
        for (i in buffer.position() until buffer.limit()) buffer.put(i, value)
    }
}
