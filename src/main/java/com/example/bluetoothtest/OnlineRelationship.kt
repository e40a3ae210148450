package com.example.bluetoothtest

/**
 * Where an online contact stands with the signed-in account, as the server's `relationship` says:
 * an invitation received, an invitation sent, or an accepted contact that threads can be opened
 * with.
 */
enum class OnlineRelationship {
    INCOMING,
    OUTGOING,
    ACCEPTED,
}
