/*
 * Converts between little-endian 16-bit PCM bytes and sample arrays, and measures RMS loudness
 * over a sample range.
 */
package com.example.bluetoothtest

import kotlin.math.sqrt

internal fun pcm16ToShorts(bytes: ByteArray, size: Int = bytes.size): ShortArray {
    val samples = ShortArray(size / 2)
    for (i in samples.indices) {
        // The low byte is masked to unsigned and the high byte keeps its sign, so bytes 0x34, 0xFF
        // give 0xFF34 (-204); an odd trailing byte is ignored.
        samples[i] = ((bytes[i * 2].toInt() and 0xFF) or (bytes[i * 2 + 1].toInt() shl 8)).toShort()
    }
    return samples
}

internal fun shortsToPcm16(samples: ShortArray): ByteArray {
    val bytes = ByteArray(samples.size * 2)
    for (i in samples.indices) {
        val v = samples[i].toInt()
        // toByte keeps only the low 8 bits, and the arithmetic shr 8 then yields the high byte.
        bytes[i * 2] = v.toByte()
        bytes[i * 2 + 1] = (v shr 8).toByte()
    }
    return bytes
}

/** Root mean square over [samples] in [from, to); 0 for an empty range. */
internal fun rmsOf(samples: ShortArray, from: Int = 0, to: Int = samples.size): Double {
    if (to <= from) return 0.0
    var sum = 0.0
    for (i in from until to) {
        val v = samples[i].toDouble()
        sum += v * v
    }
    return sqrt(sum / (to - from))
}
