package com.example.bluetoothtest

/** Event: start attempt generation [gen]; the first event an attempt receives. */
data class Start(override val gen: Long) : AttemptEvent
