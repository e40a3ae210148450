package com.example.bluetoothtest

/** The listen attempt effect. */
internal object Listen : AttemptEffect
