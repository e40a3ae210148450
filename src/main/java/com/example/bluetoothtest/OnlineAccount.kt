/*
 * Immutable account identity; the handle and display name may be null.
 */
package com.example.bluetoothtest

data class OnlineAccount(
    val id: String,
    val handle: String?,
    val displayName: String?
)
