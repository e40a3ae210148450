/*
 * AttemptEvent value holding a generation, ticket-match flag and integer reason.
 */
package com.example.bluetoothtest

data class DeclineIn(
    override val gen: Long,
    val ticketMatches: Boolean,
    val reason: Int,
) : AttemptEvent
