package com.example.bluetoothtest

/**
 * One-shot scan probe: starts a scan through the [ScanStartGate], stops it
 * after [durationMs] and reports whether any result arrived.
 */
class UnfilteredScanProbe(
    private val gate: ScanStartGate,
    private val budget: () -> LeScanStartBudget,
    private val timer: ScanTimer,
    private val start: (() -> Unit) -> Boolean,
    private val stop: () -> Unit,
    private val durationMs: Long = DURATION_MS
) {
    @Volatile
    var running = false
        private set

    /**
     * @return false iff the probe was already running (concurrent refusal —
     * onDone untouched); true otherwise, with onDone fired exactly once via
     * the asynchronous timer stop (onResult = whether any result arrived) or
     * synchronously with null when the gate denies or the scan refuses to
     * start (no timer scheduled, onResult = null)
     */
    fun run(onDone: (onResult: Boolean?) -> Unit): Boolean {
        if (running) return false
        // A gate denial reports null without ever setting running.
        if (!gate.tryReserve(budget())) {
            onDone(null)
            return true
        }
        var resultSeen = false
        // Set before start so that a concurrent run is refused while the scan is starting.
        running = true
        // A start that throws counts as a refusal and is reported as null.
        val started = try {
            // Set by the result callback and read when the timer fires.
            start { resultSeen = true }
        } catch (e: Throwable) {
            false
        }
        if (!started) {
            running = false
            onDone(null)
            return true
        }
        timer.schedule(durationMs) {
            try {
                stop()
            } catch (e: Throwable) {
                // a failed stop still ends the probe
            }
            // Cleared before onDone so that onDone can start a new probe.
            running = false
            onDone(resultSeen)
        }
        return true
    }

    companion object {
        const val DURATION_MS = 3000L
    }
}
