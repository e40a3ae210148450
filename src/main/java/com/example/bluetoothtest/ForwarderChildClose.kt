package com.example.bluetoothtest

/** Shutdown policy for the forwarder child-socket writer. */
object ForwarderChildClose {
    fun writerWaitMs(withdrawing: Boolean, terminalForwarded: Boolean, withdrawalAckMs: Long, gracefulMs: Long): Long =
        when {
            // Withdrawal wins over a graceful wait; with neither set the writer does not wait.
            withdrawing -> withdrawalAckMs
            terminalForwarded -> gracefulMs
            else -> 0L
        }
}
