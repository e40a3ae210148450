/*
 * Lists group relay control kinds; wireValue is the byte GroupRelayControlCodec writes and
 * matches.
 */
package com.example.bluetoothtest

enum class GroupRelayControlType(val wireValue: Int) {
    JOIN(1),
    SOURCE_HELLO(2),
    RECEIVER_HELLO(3),
    WRAPPED_KEY(4),
    RECEIVER_CONTROL(5),
    RECEIVER_LEFT(6)
}
