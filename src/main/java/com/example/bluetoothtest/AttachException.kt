package com.example.bluetoothtest

import java.io.IOException

/** A refused or failed read: the message is user-facing, the refusal is machine-checkable. */
class AttachException(val refusal: AttachRefusal) : IOException(refusal.message)
