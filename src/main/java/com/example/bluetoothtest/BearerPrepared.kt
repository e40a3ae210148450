/*
 * Event carrying only the attempt generation, marking the bearer as prepared.
 */
package com.example.bluetoothtest

data class BearerPrepared(override val gen: Long) : AttemptEvent
