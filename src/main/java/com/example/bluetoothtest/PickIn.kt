/*
 * Attempt event carrying its generation, a ticket-match result and challenge bytes.
 */
package com.example.bluetoothtest

data class PickIn(override val gen: Long, val ticketMatches: Boolean, val challenge: ByteArray) : AttemptEvent
