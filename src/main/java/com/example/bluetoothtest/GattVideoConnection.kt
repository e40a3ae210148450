/*
 * Bundles a link's two streams with callbacks for status and link tuning. Closing it closes both
 * streams, then runs the supplied close action once.
 */
package com.example.bluetoothtest

import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.atomic.AtomicBoolean

class GattVideoConnection(
    val inputStream: InputStream,
    val outputStream: OutputStream,
    val phySummary: () -> String,
    val receiveQueueState: () -> Pair<Int, Int>,
    val requestConnectionPriority: (BleConnectionPriority) -> Boolean = { false },
    val disconnectStatus: () -> Int = { -1 },
    val requestPhy: (BlePhyPreference) -> Boolean = { false },
    val readPhy: () -> Boolean = { false },
    private val closeAction: () -> Unit,
) : Closeable {
    private val closed = AtomicBoolean(false)

    override fun close() {
        // compareAndSet lets only the first close through; repeated or concurrent calls return
        // early.
        if (!closed.compareAndSet(false, true)) return
        // runCatching swallows stream close failures, so the close action still runs.
        runCatching { inputStream.close() }
        runCatching { outputStream.close() }
        closeAction()
    }
}
