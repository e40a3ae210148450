/*
 * A single conversation message: server id, sender id and text.
 */
package com.example.bluetoothtest

data class OnlineMessage(val id: Long, val senderId: String, val text: String)
