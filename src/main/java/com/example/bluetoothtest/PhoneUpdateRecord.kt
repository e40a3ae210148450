package com.example.bluetoothtest

/** What is remembered across runs: the last stamp seen and when an update / restart was last detected. */
data class PhoneUpdateRecord(
    val stamp: PhoneStamp?,
    val updatedAtMs: Long = 0L,
    val restartedAtMs: Long = 0L,
)
