/*
 * Names a contact by node id hex and title. verified defaults to true.
 */
package com.example.bluetoothtest

data class ContactRef(val nodeIdHex: String, val title: String, val verified: Boolean = true)
