/*
 * Adds a tie-breaker to a base comparator: when the base returns zero, peers are compared by the
 * first component of streamRouteRank, computed from each announcement and the activity's
 * reconnectPreferredTransport.
 */
package com.example.bluetoothtest

import kotlin.comparisons.compareValues

internal class MainActivityStreamPeerRouteRankOrder<T>(
    private val baseComparator: Comparator<T>,
    private val activity: MainActivity
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val base = baseComparator.compare(a, b)
        if (base != 0) {
            return base
        }
        return compareValues(
            streamRouteRank((a as BleL2capPeer).announcement, activity.reconnectPreferredTransport).first,
            streamRouteRank((b as BleL2capPeer).announcement, activity.reconnectPreferredTransport).first
        )
    }
}
