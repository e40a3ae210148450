package com.example.bluetoothtest

/**
 * Reads the app-ops mode of an operation for a uid and package; the result
 * may be null.
 */
fun interface AppOpsReader {
    /**
     * Declared as a fun interface so callers can pass a lambda.
     */
    fun mode(op: Int, uid: Int, packageName: String): Int?
}
