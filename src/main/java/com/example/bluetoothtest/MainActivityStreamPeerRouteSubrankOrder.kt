/*
 * Tie-breaks a base comparator using the second component of the pair streamRouteRank returns for
 * each peer's announcement and the activity's reconnectPreferredTransport; a nonzero base result
 * is returned unchanged.
 */
package com.example.bluetoothtest

import kotlin.comparisons.compareValues

internal class MainActivityStreamPeerRouteSubrankOrder<T>(
    private val baseComparator: Comparator<T>,
    private val activity: MainActivity
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val base = baseComparator.compare(a, b)
        if (base != 0) {
            return base
        }
        return compareValues(
            streamRouteRank((a as BleL2capPeer).announcement, activity.reconnectPreferredTransport).second,
            streamRouteRank((b as BleL2capPeer).announcement, activity.reconnectPreferredTransport).second
        )
    }
}
