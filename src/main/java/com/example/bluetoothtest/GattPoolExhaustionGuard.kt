package com.example.bluetoothtest

/** Pool-exhaustion classification: the registration and client pool sizes statuses 257 and 128 point at. */
data class GattPoolExhaustionGuard(
    val registrationPool: Int,
    val clientPool: Int,
) : DevicePolicyEffect {
    /**
     * The pool sizes appear only in the description. Status 257 is tied to the registration pool
     * and 128 to the client pool.
     */
    override fun describe(): String =
        "count GATT objects per owner; classify status 257 ($registrationPool-registration pool)" +
            " and 128 ($clientPool-client pool)"
}
