package com.example.bluetoothtest

import java.security.SecureRandom

/**
 * Store-forward v2 construction bundle: the limits, the [freeSpace] source
 * and the CSPRNG.
 */
class MessagingV2Setup(
    val limits: MessagingV2Limits = MessagingV2Limits(),
    val freeSpace: () -> Long = { Long.MAX_VALUE },
    val random: SecureRandom = SecureRandom(),
)
