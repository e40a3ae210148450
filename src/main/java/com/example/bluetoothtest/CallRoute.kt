package com.example.bluetoothtest

/** The route a call's audio takes. */
sealed class CallRoute {
    object Direct : CallRoute()

    /**
     * The relay count is optional and may be null.
     */
    data class Relayed(val relays: Int?) : CallRoute()
}
