package com.example.bluetoothtest

/**
 * Whether a contact has accepted or is still pending.
 */
internal enum class ContactState { ACCEPTED, PENDING }
