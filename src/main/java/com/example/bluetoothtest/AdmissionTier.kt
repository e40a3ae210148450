package com.example.bluetoothtest

/**
 * The byte and bundle budgets one peer can be granted.
 */
class AdmissionTier(
    val sessionBytes: Long,
    val dailyBytes: Long,
    val dailyBundles: Int,
    val senderDailyBundles: Int,
    val sessionBytesOut: Long,
    val dailyBytesOut: Long,
    val contact: Boolean,
    val v2: Boolean,
)
