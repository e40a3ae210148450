package com.example.bluetoothtest

/** Effect: join the host's bearer group with the derived credentials. */
object StartBearerGuest : AttemptEffect
