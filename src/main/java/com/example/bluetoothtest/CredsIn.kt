/*
 * Carries one attempt event's credentials: generation, ticket-match flag, port and IPv4 bytes.
 */
package com.example.bluetoothtest

data class CredsIn(override val gen: Long, val ticketMatches: Boolean,
                   val port: Int, val ipv4: ByteArray) : AttemptEvent
