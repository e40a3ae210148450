/*
 * Attempt event for a failed session, carrying its generation, a reason and a local flag.
 */
package com.example.bluetoothtest

data class SessionFailed(override val gen: Long, val reason: String, val local: Boolean) : AttemptEvent
