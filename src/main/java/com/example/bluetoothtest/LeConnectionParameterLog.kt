/*
 * Keeps, per peer address, the latest LE connection parameters and the monotonic millisecond time
 * they arrived, and logs every report. record writes both maps together, latest and latestAtMs
 * read them, and forget clears both. A null address is logged but never stored.
 */
package com.example.bluetoothtest

import android.util.Log
import java.util.concurrent.ConcurrentHashMap

/**
 * Per-peer latest observed LE connection parameters and when they were recorded. Backed by
 * concurrent maps so readers on other threads see the latest values.
 */
internal object LeConnectionParameterLog {
    private val latest = ConcurrentHashMap<String, LeConnectionParameters>()
    private val updatedAtMs = ConcurrentHashMap<String, Long>()

    fun record(
        link: String,
        role: LeLinkRole,
        address: String?,
        interval: Int,
        latency: Int,
        timeout: Int,
        status: Int,
    ) {
        val parameters = LeConnectionParameters(
            intervalUnits = interval,
            peripheralLatency = latency,
            supervisionTimeoutUnits = timeout,
            status = status,
        )
        address?.let { key ->
            latest[key] = parameters
            // nanoTime is monotonic, so this stamp compares only with other nanoTime-based values;
            // for example, 3_500_000_000 ns becomes 3500 ms.
            updatedAtMs[key] = System.nanoTime() / 1_000_000L
        }
        Log.i("BluetoothVideo", leConnectionParametersLine(link, role, address, parameters))
    }

    fun latest(address: String?): LeConnectionParameters? = address?.let { latest[it] }

    fun latestAtMs(address: String?): Long? = address?.let { updatedAtMs[it] }

    fun forget(address: String?) {
        address?.let {
            latest.remove(it)
            updatedAtMs.remove(it)
        }
    }
}
