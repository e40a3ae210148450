/*
 * Defines an attempt event that carries a generation number and whether a ticket matched.
 */
package com.example.bluetoothtest

internal data class ArmedIn(override val gen: Long, val ticketMatches: Boolean) : AttemptEvent
