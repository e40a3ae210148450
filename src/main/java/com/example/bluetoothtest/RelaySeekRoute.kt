package com.example.bluetoothtest

/** A seek attempt together with the ring request that produced it. */
class RelaySeekRoute(
    internal val attempt: RelaySeekAttempt,
    internal val request: RelaySeekRings.Request,
)
