package com.example.bluetoothtest

import java.io.IOException

/**
 * Thrown for malformed JPEG input.
 */
internal class JpegFormatException(message: String) : IOException(message)
