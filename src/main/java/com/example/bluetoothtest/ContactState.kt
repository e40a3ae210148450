package com.example.bluetoothtest

/**
 * Whether a contact has accepted or is still pending.
 */
enum class ContactState { ACCEPTED, PENDING }
