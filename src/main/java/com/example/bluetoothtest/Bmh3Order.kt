package com.example.bluetoothtest

/** Handshake order reported in bmh3 transcript lines. */
enum class Bmh3Order { R_FIRST, I_FIRST }
