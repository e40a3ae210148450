/*
 * Counts renewal attempts and remembers when the last one happened; sinceLast stays null until
 * record is first called.
 */
package com.example.bluetoothtest

class RenewalAttempts {
    var count = 0
        private set
    private var lastAtMs: Long? = null

    fun sinceLast(nowMs: Long): Long? = lastAtMs?.let { nowMs - it }

    fun record(nowMs: Long) {
        count += 1
        lastAtMs = nowMs
    }

}
