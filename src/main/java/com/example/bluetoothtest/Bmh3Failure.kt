package com.example.bluetoothtest

import java.security.GeneralSecurityException

/** A BMH3 protocol or security check failed; [reason] names the failed check. */
class Bmh3Failure(val reason: String) : GeneralSecurityException("BMH3 handshake failed: $reason")
