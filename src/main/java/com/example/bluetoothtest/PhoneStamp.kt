package com.example.bluetoothtest

/** Identifies a firmware build (software image and platform security patch) together with the boot count seen with it. */
data class PhoneStamp(
    val fingerprint: String,
    val securityPatch: String,
    val bootCount: Int?,
)
