package com.example.bluetoothtest

/** Effect: start the bearer as the group host with the derived credentials. */
object StartBearerHost : AttemptEffect
