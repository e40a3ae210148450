package com.example.bluetoothtest

/**
 * The side of this room that initiated the call; [UNKNOWN] while that is not known.
 */
enum class CallDirection { UNKNOWN, INCOMING, OUTGOING }
