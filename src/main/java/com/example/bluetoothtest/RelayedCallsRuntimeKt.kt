@file:JvmName("RelayedCallsRuntimeKt")

package com.example.bluetoothtest

/**
 * Reads the first record of [link] with store-and-forward and relay-setup
 * acceptance set as given, then resets both to false.
 */
fun readFirstRecordForDispatch(
    link: SecureBluetoothSession,
    acceptStoreForward: Boolean,
    acceptRelaySetup: Boolean,
): SecureRecord {
    link.reader.acceptStoreForward = acceptStoreForward
    link.reader.acceptRelaySetup = acceptRelaySetup
    return try {
        link.reader.read()
    } finally {
        link.reader.acceptStoreForward = false
        link.reader.acceptRelaySetup = false
    }
}
