/*
 * Result of checking a contact name: blank, rejected with reason, or accepted.
 */
package com.example.bluetoothtest

sealed class ContactNameCheck {
    object Blank : ContactNameCheck()
    data class Invalid(val reason: String) : ContactNameCheck()
    data class Valid(val name: String) : ContactNameCheck()
}
