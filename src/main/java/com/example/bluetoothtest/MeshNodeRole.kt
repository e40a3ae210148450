/*
 * Two mesh roles, each with a display label and its count of incoming links.
 */
package com.example.bluetoothtest

enum class MeshNodeRole(
    val label: String,
    val incomingLinks: Int,
) {
    SOURCE(label = "Source", incomingLinks = 0),
    RELAY(label = "Relay", incomingLinks = 1),
}
