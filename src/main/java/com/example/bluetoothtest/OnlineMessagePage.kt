/*
 * One page of messages, plus whether more exist beyond it.
 */
package com.example.bluetoothtest

data class OnlineMessagePage(val messages: List<OnlineMessage>, val hasMore: Boolean)
