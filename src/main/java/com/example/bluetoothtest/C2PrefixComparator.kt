/*
 * Orders codecs so names beginning with c2.android. come before all others; codecs within each
 * group compare equal.
 */
package com.example.bluetoothtest

import android.media.MediaCodecInfo

internal class C2PrefixComparator : Comparator<MediaCodecInfo> {
    override fun compare(a: MediaCodecInfo, b: MediaCodecInfo): Int =
        c2Rank(a).compareTo(c2Rank(b))

    /** Codecs named c2.android.* sort first. */
    private fun c2Rank(info: MediaCodecInfo): Int =
        if (info.name.startsWith("c2.android.")) 0 else 1
}
