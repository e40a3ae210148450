@file:JvmName("RelayedCallsKt")

package com.example.bluetoothtest

/** Lowercase hex of the bytes; for logs and labels. */
fun ByteArray.prefixHex(): String = joinToString("") { "%02x".format(it) }

/** [prefixHex] in the plain-call form the relay-seek and reach files use. */
@JvmName("prefixHexOf")
fun prefixHex(bytes: ByteArray): String = bytes.prefixHex()
