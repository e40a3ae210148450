/*
 * Event pairing an attempt generation with an ordinal.
 */
package com.example.bluetoothtest

data class PeerDiscovered(override val gen: Long, val ordinal: Int) : AttemptEvent
