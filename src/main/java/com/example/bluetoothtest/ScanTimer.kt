package com.example.bluetoothtest

/**
 * Runs a task after a delay; the scan renewal and the adapter epoch schedule through it so tests
 * can drive them with a virtual clock. [HandlerScanTimer] is the production timer.
 */
interface ScanTimer {
    /** Runs [task] after [delayMs]; the returned function cancels it if it has not run yet. */
    fun schedule(delayMs: Long, task: () -> Unit): () -> Unit
}
