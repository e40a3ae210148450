package com.example.bluetoothtest

import java.util.Collections
import java.util.IdentityHashMap

/**
 * Keeps track of open listeners by identity: a `BluetoothServerSocket` is a distinct live object, not a
 * value. [openedTotal] counts every open, [openCount] only those not yet closed.
 */
internal class ListenerLedger {
    /**
     * Identity-based, so equal-comparing listeners are tracked apart; adding one object twice
     * raises openedTotal but not openCount.
     */
    private val openListeners = Collections.newSetFromMap(IdentityHashMap<Any, Boolean>())

    var openedTotal: Int = 0
        private set

    val openCount: Int get() = synchronized(this) { openListeners.size }

    @Synchronized
    fun opened(listener: Any): Int {
        openListeners.add(listener)
        openedTotal++
        return openListeners.size
    }

    /**
     * False when the listener was not open, for example after a second close.
     */
    @Synchronized
    fun closed(listener: Any): Boolean = openListeners.remove(listener)
}
