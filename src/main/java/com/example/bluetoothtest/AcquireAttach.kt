package com.example.bluetoothtest

/** Effect: acquire the shared Wi-Fi Aware attach for this attempt. */
object AcquireAttach : AttemptEffect
