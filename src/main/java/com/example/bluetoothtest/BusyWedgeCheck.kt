package com.example.bluetoothtest

/**
 * The busy-wedge signal: nothing is outstanding on our side AND no other local
 * holder exists => wedged. Both facts are observable.
 */
class BusyWedgeCheck(val ownOutstanding: () -> Boolean, val otherLocalHolder: () -> Boolean) {
    /**
     * If ownOutstanding() is true, otherLocalHolder() is not called.
     */
    fun wedged(): Boolean = !ownOutstanding() && !otherLocalHolder()
}
