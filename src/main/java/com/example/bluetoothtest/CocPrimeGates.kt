package com.example.bluetoothtest

import android.bluetooth.BluetoothSocket
import java.util.Collections
import java.util.WeakHashMap

/**
 * Pending coc_prime gates keyed by the socket whose writer they gate. The writer
 * has only the socket, so it looks its gate up here. Keys are weak, so entries
 * go away with their socket.
 */
internal object CocPrimeGates {
    /**
     * Synchronized so that register, remove and lookups may come from different threads.
     */
    private val gates: MutableMap<BluetoothSocket, CocPrimeGate> =
        Collections.synchronizedMap(WeakHashMap<BluetoothSocket, CocPrimeGate>())

    fun register(socket: BluetoothSocket, gate: CocPrimeGate) { gates[socket] = gate }
    fun remove(socket: BluetoothSocket) { gates.remove(socket) }
    /**
     * Returns null once the gate is released, though the entry stays until it is removed or its
     * socket is collected.
     */
    fun pending(socket: BluetoothSocket): CocPrimeGate? =
        gates[socket]?.takeIf { !it.released }
}
