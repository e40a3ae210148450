package com.example.bluetoothtest

import java.io.IOException

/**
 * No Classic candidate could be matched to the announced peer; [message] tells the user what to
 * do, and the last connect failure is kept as the cause.
 */
class ClassicPeerUnresolvedException(message: String, cause: Throwable?) : IOException(message, cause)
