/*
 * Attempt event marking a session start, carrying only its generation.
 */
package com.example.bluetoothtest

data class SessionStarted(override val gen: Long) : AttemptEvent
