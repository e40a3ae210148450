/*
 * Wraps another codec ordering and breaks its ties by comparing codec names, giving equal-ranked
 * codecs a fixed order.
 */
package com.example.bluetoothtest

import android.media.MediaCodecInfo

internal class CodecNameTieComparator(
    private val previous: Comparator<MediaCodecInfo>,
) : Comparator<MediaCodecInfo> {
    override fun compare(a: MediaCodecInfo, b: MediaCodecInfo): Int =
        previous.compare(a, b).takeIf { it != 0 } ?: compareValues(a.name, b.name)
}
