/*
 * A received item: a media packet counting recordUnits (default 1), or a lifecycle state.
 */
package com.example.bluetoothtest

sealed interface ReceivedStreamContent {
    data class Media(val packet: StreamProtocol.Packet, val recordUnits: Int = 1) : ReceivedStreamContent
    data class State(val state: StreamLifecycleState) : ReceivedStreamContent
}
