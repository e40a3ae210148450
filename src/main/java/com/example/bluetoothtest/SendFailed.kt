/*
 * An attempt event that overrides gen and adds a what string.
 */
package com.example.bluetoothtest

internal data class SendFailed(
    override val gen: Long,
    val what: String,
) : AttemptEvent
