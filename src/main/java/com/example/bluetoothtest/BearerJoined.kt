/*
 * Joined event tagged with its attempt generation and an optional frequency in MHz.
 */
package com.example.bluetoothtest

data class BearerJoined(override val gen: Long, val freqMhz: Int?) : AttemptEvent
