/*
 * IOException raised when call setup stalls, optionally wrapping a cause.
 */
package com.example.bluetoothtest

import java.io.IOException

internal class CallSetupStalledException(
    message: String,
    cause: Throwable? = null,
) : IOException(message, cause)
