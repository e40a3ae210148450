package com.example.bluetoothtest

/**
 * Record that bytes arrived on a live Bluetooth link only while the generation
 * is still current, so a late callback cannot advance the state of the
 * connection that replaced it. When [stampBeforeLock] is set, the stamp runs
 * before the record lock is taken; [underLock] runs under it. Returns whether
 * the generation was still current under the lock.
 */
internal fun heardOnBluetoothLink(
    stampBeforeLock: Boolean,
    recordLock: Any,
    generation: Int,
    currentGeneration: () -> Int,
    stamp: () -> Unit,
    underLock: () -> Unit,
): Boolean {
    // This check races with a generation change, so the stamp may still run for a replaced
    // connection. Only the check under the lock decides the result.
    if (stampBeforeLock && generation == currentGeneration()) stamp()
    synchronized(recordLock) {
        if (generation != currentGeneration()) return false
        underLock()
        return true
    }
}
