package com.example.bluetoothtest

/**
 * Side channel for faults on the call-reachability path.
 *
 * A fault is forwarded to the installed [listener], if any; nothing is reported when no listener
 * is installed.
 */
object CallAvailabilityFaults {
    /** `@Volatile` publishes the installed listener to threads other than the installer. */
    @Volatile
    var listener: ((source: Any, error: Throwable) -> Unit)? = null

    /**
     * Reports [error] raised by [source] to the installed listener.
     *
     * The error is forwarded, never inspected.
     */
    fun report(source: Any, error: Throwable) {
        // The field is read once, so a listener cleared meanwhile is never invoked as null; with
        // none installed the fault is dropped.
        listener?.invoke(source, error)
    }
}
