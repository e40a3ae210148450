/*
 * Persists scan start times, which the gate loads on attach and saves after each reserved start.
 */
package com.example.bluetoothtest

interface ScanStartStore {
    fun load(): List<Long>

    fun save(starts: List<Long>)
}
