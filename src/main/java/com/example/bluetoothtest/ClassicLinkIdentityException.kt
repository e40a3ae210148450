package com.example.bluetoothtest

import java.io.IOException

/** A Classic link opened, but the peer on it is not the one the announcement named. */
class ClassicLinkIdentityException(message: String) : IOException(message)
