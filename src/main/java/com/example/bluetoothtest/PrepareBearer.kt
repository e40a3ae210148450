package com.example.bluetoothtest

/** Attempt effect: prepare the bearer. */
object PrepareBearer : AttemptEffect
