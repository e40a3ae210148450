package com.example.bluetoothtest

/**
 * Whether the chat the call listener is on was open when an incoming call was accepted.
 */
object CallListenerViewing {
    /**
     * Set and read on different threads, so a newly set probe is seen at once.
     */
    @Volatile
    var probe: (() -> Boolean)? = null

    /** Whether it was viewing then. A missing or throwing probe means not viewing. */
    fun viewing(): Boolean = try {
        probe?.invoke() ?: false
    } catch (_: Throwable) {
        false
    }

    fun logLine(transport: String): String = "call_listener: event=accepted_while_viewing | transport=$transport"
}
