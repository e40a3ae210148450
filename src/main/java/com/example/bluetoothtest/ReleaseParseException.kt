package com.example.bluetoothtest

/** Release data (the latest-release answer or a checksum list) that cannot be used. */
class ReleaseParseException(message: String) : Exception(message)
