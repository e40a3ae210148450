/*
 * Records one log event: a name plus ordered, possibly null field values.
 */
package com.example.bluetoothtest

import kotlin.Pair

data class LogEvent(val event: String, val fields: List<Pair<String, Any?>>) : AttemptEffect
