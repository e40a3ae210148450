/*
 * Immutable event recording one bind attempt's ordinal, BindCode result and stage, tagged with
 * gen.
 */
package com.example.bluetoothtest

data class BindFinished(override val gen: Long, val ordinal: Int, val code: BindCode, val stage: String) : AttemptEvent
