package com.example.bluetoothtest

/** Marker for side effects requested by a connection attempt. */
sealed interface AttemptEffect
