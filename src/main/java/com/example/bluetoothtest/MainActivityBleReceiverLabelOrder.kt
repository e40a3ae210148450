/*
 * Orders items, cast to BleL2capPeer, by label; non-peer items throw ClassCastException.
 */
package com.example.bluetoothtest

import kotlin.comparisons.compareValues

internal class MainActivityBleReceiverLabelOrder<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as BleL2capPeer).label, (b as BleL2capPeer).label)
}
