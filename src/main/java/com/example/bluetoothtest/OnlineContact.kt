/*
 * One contact row as read from the contacts list response.
 */
package com.example.bluetoothtest

data class OnlineContact(
    val id: String,
    val handle: String,
    val displayName: String?,
    val online: Boolean,
    val relationship: OnlineRelationship,
)
