/*
 * Failure event for one attempt generation, carrying reason, decline code and locality flag.
 */
package com.example.bluetoothtest

data class BearerFailed(override val gen: Long, val reason: String,
                        val decline: Int, val local: Boolean) : AttemptEvent
