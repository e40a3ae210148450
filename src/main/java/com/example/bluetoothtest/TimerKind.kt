package com.example.bluetoothtest

/** Delayed-event kind carried in a TimerFired. */
enum class TimerKind { ATTEMPT, PICK, SESSION, REQUEST, ADDRESS, CONNECT, BIND, KNOCK_RESEND }
