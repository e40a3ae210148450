/*
 * Stored by ordinal in transfer book records, so entry order matters.
 */
package com.example.bluetoothtest

enum class TransferState {
    AWAITING_APPROVAL,
    ACTIVE,
    DONE,
    DAMAGED,
    UNAVAILABLE,
    ABANDONED,
}
