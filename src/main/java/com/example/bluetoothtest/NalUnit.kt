package com.example.bluetoothtest

/** One NAL unit: its type and its bytes. */
internal class NalUnit(val type: Int, val bytes: ByteArray)
