package com.example.bluetoothtest

import java.io.IOException

/**
 * A call-handshake socket closed before the expected message arrived.
 */
class CallHandshakeClosedException(message: String, cause: Throwable? = null) : IOException(message, cause)
