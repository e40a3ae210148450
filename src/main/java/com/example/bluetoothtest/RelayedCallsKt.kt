@file:JvmName("RelayedCallsKt")

package com.example.bluetoothtest

/** Lowercase hex of the bytes; for logs and labels. */
fun ByteArray.prefixHex(): String = joinToString("") { "%02x".format(it) }
