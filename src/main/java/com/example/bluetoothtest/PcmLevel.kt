package com.example.bluetoothtest

object PcmLevel {
    /**
     * Peak absolute amplitude of a buffer of 16-bit little-endian PCM bytes, considering only the
     * first [length] bytes. Zero means total digital silence.
     */
    fun peak(bytes: ByteArray, length: Int = bytes.size): Int {
        var peak = 0
        // Stops one byte short so bytes[i + 1] stays in bounds; a trailing odd byte is ignored,
        // and a length of 0 or 1 returns 0.
        val limit = minOf(length, bytes.size) - 1
        var i = 0
        while (i < limit) {
            val sample = ((bytes[i + 1].toInt() shl 8) or (bytes[i].toInt() and 0xFF)).toShort().toInt()
            // The sample is taken as Int before negation, so -32768 yields 32768 rather than
            // overflowing.
            val magnitude = if (sample < 0) -sample else sample
            if (magnitude > peak) peak = magnitude
            i += 2
        }
        return peak
    }
}
