package com.example.bluetoothtest

/** One NAL unit: its type and its bytes. */
class NalUnit(val type: Int, val bytes: ByteArray)
