package com.example.bluetoothtest

/**
 * Replaceable seam for reading the device name.
 */
object DirectNameSource {
    /** Reads the device name and hands it to the callback. Null means
     *  unresolved; the default reader always reports null. */
    @Volatile
    var read: ((String?) -> Unit) -> Unit = { then -> then(null) }
}
