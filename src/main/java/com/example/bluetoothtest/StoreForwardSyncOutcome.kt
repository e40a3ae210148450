/*
 * Lists the ways a store-forward sync session with a peer can end.
 */
package com.example.bluetoothtest

enum class StoreForwardSyncOutcome {
    COMPLETE,
    SUSPENDED_LOCAL,
    SUSPENDED_BY_PEER,
    TIMEOUT,
    INTERRUPTED,
    FAILED,
    RATE_LIMITED,
}
