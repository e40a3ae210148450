package com.example.bluetoothtest

import java.io.IOException

/**
 * Thrown when the LE CoC listen side does not finish within its deadline: the Bluetooth stack is still
 * blocked in the listen call for [role] after [waitedMs] milliseconds.
 */
class ListenStalledException(val role: String, val waitedMs: Long) :
    IOException("LE CoC listen stalled in the Bluetooth stack (role=$role, waited $waitedMs ms)")
