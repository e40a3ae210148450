/*
 * Derives the starting bitrate for an unknown peer as a share of the measured link, minus audio.
 */
package com.example.bluetoothtest

object CallStartRate {
    const val MEASURED_LINK_SHARE = 0.425
    const val UNMEASURED_LINK_KBPS = 400

    /**
     * 1000 kbps gives 425000 minus audioBps; null or non-positive input uses 400000 minus
     * audioBps.
     */
    fun unknownPeerStartBps(measuredLinkKbps: Int?, audioBps: Int): Int =
        measuredLinkKbps
            ?.takeIf { it > 0 }
            ?.let { (it * 1_000L * MEASURED_LINK_SHARE).toInt() - audioBps }
            ?: (UNMEASURED_LINK_KBPS * 1_000 - audioBps)
}
