package com.example.bluetoothtest

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Registered carrier listeners. Notification goes out in registration order over
 * [CopyOnWriteArrayList]'s snapshot, so re-entrant adds/removes affect only later
 * notifications; a failing listener is reported by its exception's class name and
 * does not stop delivery to the rest.
 */
class CarrierListeners {
    private val list = CopyOnWriteArrayList<CarrierListener>()

    fun add(l: CarrierListener) {
        // Registering the same listener twice still delivers each change once.
        list.addIfAbsent(l)
    }

    fun remove(l: CarrierListener) {
        // Matches by equals, so pass the same instance that was added.
        list.remove(l)
    }

    fun notify(change: CarrierChange, onFailure: (String) -> Unit = {}) {
        // runCatching catches any Throwable; only the class name reaches onFailure, and the
        // message is dropped.
        for (l in list) runCatching { l.onCarrierChange(change) }
            .onFailure { onFailure(it::class.java.simpleName) }
    }
}
