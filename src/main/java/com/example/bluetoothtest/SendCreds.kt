/*
 * An attempt effect that carries a port number and IPv4 address bytes.
 */
package com.example.bluetoothtest

internal data class SendCreds(val port: Int, val ipv4: ByteArray) : AttemptEffect
