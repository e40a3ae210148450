/*
 * Reports whether a press or release took effect and the new muted value, or null when it is
 * unchanged.
 */
package com.example.bluetoothtest

data class PushToTalkResult(
    val accepted: Boolean,
    val mutedChange: Boolean?
)
