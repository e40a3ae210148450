package com.example.bluetoothtest

/** Kinds of relayed child link failure. */
internal enum class RelayChildFailureKind { NONE, REFUSAL, STALL }
