package com.example.bluetoothtest

import android.bluetooth.BluetoothGatt
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.concurrent.ConcurrentHashMap

/** Requests a connection interval on registered child GATT links and logs the outcome. */
internal object LeChildInterval {

    /**
     * Keyed by address; registering the same address again replaces the earlier link.
     */
    private val gatts = ConcurrentHashMap<String, BluetoothGatt>()

    fun register(address: String?, gatt: BluetoothGatt) {
        if (address != null) gatts[address] = gatt
    }

    fun unregister(address: String?, gatt: BluetoothGatt) {
        // Removes only if the address still maps to this gatt, so a stale unregister cannot drop a
        // newer link.
        if (address != null) gatts.remove(address, gatt)
    }

    /** Test seam: how many child links are currently registered. */
    internal fun registeredCount(): Int = gatts.size

    /** Request the interval after [delayMs] on the main thread. */
    fun requestLater(address: String?, units: Int, delayMs: Long = 2000L) {
        // The link is looked up when the delay ends, so changes to the registry in between take
        // effect.
        Handler(Looper.getMainLooper()).postDelayed({ request(address, units) }, delayMs)
    }

    /** Request a connection interval of [units] (1.25 ms each) and log whether it was queued. */
    private fun request(address: String?, units: Int) {
        val child = address?.let { gatts[it] }
        var queued = false
        if (child != null) {
            // requestLeConnectionUpdate is a hidden API, so it is called by reflection.
            runCatching {
                BluetoothGatt::class.java
                    .getMethod(
                        "requestLeConnectionUpdate",
                        Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
                        Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
                        Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
                    )
                    .invoke(
                        child, units, units, 0,
                        500,
                        0,
                        0,
                    ) as Boolean
            }.onSuccess {
                // queued takes the call's own result; a missing method or any exception leaves it
                // false.
                queued = it
            }.onFailure { Log.w("BluetoothVideo", "BENCHMARK child_interval: hidden API unavailable", it) }
        }
        // Logged even when no child is registered, showing only the last five address characters;
        // units=6 logs ms=7.5.
        Log.i(
            "BluetoothVideo",
            "BENCHMARK child_interval: peer=..."
                + "${address?.takeLast(5)} | units=$units | ms=${units * 1.25} | queued=$queued",
        )
    }
}
