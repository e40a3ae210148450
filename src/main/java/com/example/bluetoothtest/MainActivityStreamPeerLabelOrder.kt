/*
 * Sorts items, cast to BleL2capPeer, by label in ascending order; other types fail the cast.
 */
package com.example.bluetoothtest

import kotlin.comparisons.compareValues

internal class MainActivityStreamPeerLabelOrder<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as BleL2capPeer).label, (b as BleL2capPeer).label)
}
