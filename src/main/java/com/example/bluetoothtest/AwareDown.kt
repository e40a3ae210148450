package com.example.bluetoothtest

/**
 * The Wi-Fi data-path network went away or Aware itself terminated, on
 * generation [gen], for [reason].
 */
data class AwareDown(
    override val gen: Long,
    val reason: AwareDownReason,
) : AttemptEvent
