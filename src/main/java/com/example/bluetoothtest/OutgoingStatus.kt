package com.example.bluetoothtest

import androidx.annotation.StringRes

/**
 * Localizable description of an outgoing message's status: a string resource and its format
 * arguments. While the message is queued, the outbox status and attempt count explain how many
 * automatic attempts it has gone through.
 */
data class OutgoingStatus(
    @StringRes val stringRes: Int,
    val args: List<Any> = emptyList(),
)
