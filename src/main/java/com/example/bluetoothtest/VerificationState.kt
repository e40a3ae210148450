/*
 * The four states a contact's verification can take, one of them for an unreadable store.
 */
package com.example.bluetoothtest

enum class VerificationState { VERIFIED, UNVERIFIED, MISMATCH, STORE_UNREADABLE }
