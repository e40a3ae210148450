package com.example.bluetoothtest

/** Strict parse failure; [reason] names the structural cause. */
class Bvmid2FormatException(val reason: String) : IllegalArgumentException(reason)
