/*
 * A global hook that reports each verification to one optional listener, with both hex strings
 * lowercased.
 */
package com.example.bluetoothtest

object VerificationEvents {
    @Volatile
    var listener: ((String, String) -> Unit)? = null

    fun verified(nodeIdHex: String, fingerprintHex: String) {
        // Any exception from the listener is swallowed, so reporting never fails the caller.
        runCatching {
            listener?.invoke(nodeIdHex.lowercase(), fingerprintHex.lowercase())
        }
    }
}
