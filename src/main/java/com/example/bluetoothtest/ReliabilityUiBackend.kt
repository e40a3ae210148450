package com.example.bluetoothtest

/** Singleton holding the active [ReliabilityUi]. */
object ReliabilityUiBackend {
    /** Defaults to [CoreReliabilityUi]; may be replaced with another implementation. */
    @Volatile
    var current: ReliabilityUi = CoreReliabilityUi
}
