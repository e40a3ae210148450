package com.example.bluetoothtest

import java.io.IOException

/**
 * Thrown when a link was reached but the setup that follows failed. Wraps the
 * underlying [IOException] and keeps its message.
 */
class LinkReachedSetupFailure(cause: IOException) : IOException(cause.message, cause)
