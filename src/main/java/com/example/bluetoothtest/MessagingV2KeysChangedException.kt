package com.example.bluetoothtest

/** Thrown when a peer's keys no longer match the saved ones. */
class MessagingV2KeysChangedException(message: String) : IllegalStateException(message)
