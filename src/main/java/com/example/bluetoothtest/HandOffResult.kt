/*
 * Attempt event carrying gen and whether the hand-off was accepted.
 */
package com.example.bluetoothtest

data class HandOffResult(
    override val gen: Long,
    val accepted: Boolean,
) : AttemptEvent
