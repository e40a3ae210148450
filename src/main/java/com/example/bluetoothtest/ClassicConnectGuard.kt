package com.example.bluetoothtest

import java.io.IOException

/**
 * Bluetooth Classic RFCOMM connection guard.
 *
 * A `RuntimeException` thrown from inside the framework's connect is logged and
 * converted into an [IOException] (with the original kept as the cause), so callers
 * treat it as a failed attempt instead of crashing.
 *
 * [IOException] is rethrown as-is, preserving the contract of `connect` that already
 * declares `throws IOException`.
 */
internal object ClassicConnectGuard {
    /**
     * Declares the checked IOException for Java callers.
     */
    @Throws(IOException::class)
    fun connect(
        owner: String,
        log: (String) -> Unit = {},
        connect: () -> Unit
    ) {
        try {
            connect()
        } catch (error: IOException) {
            // Rethrown unwrapped so callers keep the framework's own failure.
            throw error
        } catch (error: RuntimeException) {
            // Errors that are not RuntimeExceptions are not caught here and still propagate.
            log("Classic connect threw ${error.javaClass.simpleName} inside the framework | owner=$owner | message=${error.message}")
            // The message may be null, as with many NPEs, so the class name is included.
            throw IOException("Classic connect failed inside the Bluetooth framework (${error.javaClass.simpleName}): ${error.message}", error)
        }
    }
}
