package com.example.bluetoothtest

import java.io.IOException

/** Sealed memory exists, but cannot be opened right now. */
class SealedTextUnavailable(cause: Throwable) : IOException("Sealed memory cannot be opened now", cause)
