package com.example.bluetoothtest

import java.io.IOException

/**
 * The peer broke the store-forward protocol: a malformed or unexpected record, or a limit
 * exceeded. The session answers with DONE(ERROR) and closes the link.
 */
open class StoreForwardProtocolException(message: String) : IOException(message)
