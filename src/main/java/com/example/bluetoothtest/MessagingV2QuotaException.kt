package com.example.bluetoothtest

/** V2 quota refusal. */
class MessagingV2QuotaException(message: String) : IllegalStateException(message)
