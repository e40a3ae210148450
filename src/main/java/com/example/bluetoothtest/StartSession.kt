package com.example.bluetoothtest

/** Effect: open the discovery session of [role], publish as host or subscribe as guest. */
data class StartSession(val role: AttemptRole) : AttemptEffect
