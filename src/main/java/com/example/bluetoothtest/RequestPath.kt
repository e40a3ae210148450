package com.example.bluetoothtest

/** Which of the two renewal paths to run: the responder's or the offerer's. */
data class RequestPath(val responder: Boolean, val ordinal: Int) : AttemptEffect
