/*
 * Wraps a Cmd as an AttemptEvent tagged with its generation number.
 */
package com.example.bluetoothtest

data class Command(override val gen: Long, val cmd: Cmd) : AttemptEvent
