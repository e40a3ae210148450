@file:JvmName("RelayEstablishBudgetKt")

package com.example.bluetoothtest

import java.io.IOException

/**
 * Runs [block]. With [DebugTunables.relayEstablishKeep2M] on, an IOException thrown by it is
 * passed through [carryLinkReached], using [reached] (evaluated after the failure) to tell
 * whether the link had been reached. With the switch off this is exactly [block].
 */
@Throws(IOException::class)
fun <T> markLinkReached(reached: () -> Boolean, block: () -> T): T {
    // With the switch off, `block` runs with no catch, so exceptions pass through untouched.
    if (!DebugTunables.relayEstablishKeep2M) return block()
    try {
        return block()
    } catch (error: IOException) {
        // `reached` is read only after the failure, so it sees the state at that moment. Non-IO
        // exceptions propagate unwrapped.
        throw carryLinkReached(error, reached())
    }
}

/** Marking transform behind [markLinkReached]; already typed failures pass through. */
fun carryLinkReached(error: IOException, reached: Boolean): IOException {
    // Already-typed failures are returned as they are, so wrapping twice never nests them.
    if (!DebugTunables.relayEstablishKeep2M ||
        !reached ||
        error is LinkReachedSetupFailure ||
        error is EstablishmentBudgetExhausted
    ) return error
    return LinkReachedSetupFailure(error)
}
