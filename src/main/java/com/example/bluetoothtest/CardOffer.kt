package com.example.bluetoothtest

/** Outcome of a card offer. */
enum class CardOffer {
    ADDED_PENDING,
    ALREADY_KNOWN,
    KEY_CHANGED_IGNORED,
    IDENTITY_MISMATCH,
    MAILBOX_IN_USE,
    AUTO_ACCEPTED,
    KEY_CHANGED,
    KEY_CHANGED_STALE,
}
