package com.example.bluetoothtest

/** The attempt of generation [gen] connected. */
data class Connected(override val gen: Long) : AttemptEvent
