/*
 * Host-ready event with frequency, port and IPv4 bytes; data-class equality compares the array by
 * reference.
 */
package com.example.bluetoothtest

data class BearerHostReady(override val gen: Long, val freqMhz: Int,
                           val port: Int, val ipv4: ByteArray) : AttemptEvent
