package com.example.bluetoothtest

/** Handset encoder strength class. */
enum class AutoEncoderClass { STRONG, STANDARD, WEAK }
