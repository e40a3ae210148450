/*
 * Lets callers take and give back a proximity lock and ask whether it is held.
 */
package com.example.bluetoothtest

interface ProximityLock {
    val held: Boolean
    fun acquire()
    fun release()
}
