package com.example.bluetoothtest

/** The attach attempt succeeded. */
data class AttachOk(override val gen: Long) : AttemptEvent
