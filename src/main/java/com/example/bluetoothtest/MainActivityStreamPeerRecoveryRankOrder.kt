/*
 * Extends a base comparator with a tie-breaker: only pairs the base calls equal are ordered, as
 * BleL2capPeer, by preferredRecoveryRank of each announcement's nodeIdPrefix against
 * preferredRecoveryParent.
 */
package com.example.bluetoothtest

import kotlin.comparisons.compareValues

internal class MainActivityStreamPeerRecoveryRankOrder<T>(
    private val baseComparator: Comparator<T>,
    private val activity: MainActivity
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val base = baseComparator.compare(a, b)
        if (base != 0) {
            return base
        }
        // preferredRecoveryParent is read on every comparison, so it should stay fixed for the
        // length of one sort to keep the ordering consistent.
        return compareValues(
            preferredRecoveryRank(
                (a as BleL2capPeer).announcement.nodeIdPrefix,
                activity.preferredRecoveryParent
            ),
            preferredRecoveryRank(
                (b as BleL2capPeer).announcement.nodeIdPrefix,
                activity.preferredRecoveryParent
            )
        )
    }
}
