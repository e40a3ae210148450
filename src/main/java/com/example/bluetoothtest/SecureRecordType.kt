/*
 * Lists the record types and the one-byte values that stand for them in a secure record header.
 */
package com.example.bluetoothtest

enum class SecureRecordType(val wireValue: Int) {
    END_TO_END_HANDSHAKE(4),
    END_TO_END_CONTENT(5),
    LINK_HEARTBEAT(6),
    MESH_ENVELOPE(7),
    GROUP_CONTROL(8),
    ROUTE_CONTROL(9),
    ROUTE_CONTROL_ACK(10),
    STORE_FORWARD(11),
    DISCOVERY_OPENING(13),
    RELAY_SETUP(12),
    BWF1(16)
}
