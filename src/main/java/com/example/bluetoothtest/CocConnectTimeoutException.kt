package com.example.bluetoothtest

import java.io.IOException

/** Thrown when [CocConnectBound]'s watchdog closes the connecting socket before `connect()`
 * returns; carries the effective bound. */
class CocConnectTimeoutException(val boundMs: Long, cause: Throwable? = null) :
    IOException("LE CoC connect timed out after $boundMs ms (app-side bound)", cause)
