package com.example.bluetoothtest

/**
 * The aggregated state of our own message.
 */
enum class OwnMessageState { WAITING, SENDING, DELIVERED, DOWNLOADED, READ, NOT_SENT }
