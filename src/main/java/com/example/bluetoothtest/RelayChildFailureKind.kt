package com.example.bluetoothtest

/** Kinds of relayed child link failure. */
enum class RelayChildFailureKind { NONE, REFUSAL, STALL }
