package com.example.bluetoothtest

/**
 * Messages of the plain-Bluetooth relay setup exchange.
 *
 * [Setup] and [Seek] are requests sent to a helping phone; [Ready] and
 * [Fail] answer them and are matched to the request by setupId. A caller
 * treats every answer except a matching [Ready] as failure.
 */
sealed class RelaySetupMessage {
    /**
     * setupId and target are arrays in plain classes, so two messages never compare equal by
     * content; match ids with contentEquals.
     */
    class Setup(
        val target: ByteArray,
        /** Number of relays requested. */
        val budget: Int,
        /** Caller's remaining call-setup time. */
        val remainingMs: Int,
        val setupId: ByteArray,
        /** Whether the helper was selected through its rotating pseudonym. */
        val rotating: Boolean = false,
    ) : RelaySetupMessage()

    /**
     * Asks the receiving phone to search nearby phones for a route and use
     * it, bounded by [budget] relays.
     *
     * [remainingMs] is carried in the message; the requester's reply
     * deadline is derived from it.
     */
    class Seek(
        val budget: Int,
        val remainingMs: Int,
        val setupId: ByteArray,
        val nonce: ByteArray,
        val token: ByteArray,
        val skip: List<ByteArray> = emptyList(),
    ) : RelaySetupMessage()

    /**
     * The requester rejects a relays count above the budget it asked for.
     */
    class Ready(val setupId: ByteArray, val relays: Int) : RelaySetupMessage()

    /**
     * The reason is never null, so a FAIL with an unknown wire value cannot be represented.
     */
    class Fail(val setupId: ByteArray, val reason: RelaySetupFailure) : RelaySetupMessage()
}
