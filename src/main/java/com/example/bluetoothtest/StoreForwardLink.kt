package com.example.bluetoothtest

/**
 * Reads the first record of a session with store-forward records temporarily
 * accepted, then switches the reader back to rejecting them.
 */
internal fun readFirstRecordForStoreForwardDispatch(link: SecureBluetoothSession): SecureRecord {
    link.reader.acceptStoreForward = true
    try {
        return link.reader.read()
    } finally {
        // Reset in finally so a failed read cannot leave store-forward acceptance on.
        link.reader.acceptStoreForward = false
    }
}
