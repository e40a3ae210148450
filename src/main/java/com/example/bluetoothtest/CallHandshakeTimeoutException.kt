package com.example.bluetoothtest

import java.io.IOException

/** A call-handshake socket read timed out. */
class CallHandshakeTimeoutException(message: String, cause: Throwable? = null) : IOException(message, cause)
