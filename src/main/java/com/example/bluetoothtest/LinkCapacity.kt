package com.example.bluetoothtest

fun classifyLinkWindow(
    sendLinks: Int,
    receiveLinks: Int,
    saturatedSendLinks: Int,
    kbps: Int,
    radioLimited: Boolean = false,
): Pair<LinkLoadKind?, LinkWindowState> {
    // A node that both receives and sends is a relay; one that only sends over two or more links
    // fans out.
    val kind = when {
        // One send link suffices for a relay; receive-only nodes get no kind and are IDLE.
        sendLinks > 0 && receiveLinks > 0 -> LinkLoadKind.RELAY
        sendLinks >= 2 -> LinkLoadKind.FAN_OUT
        else -> null
    }
    // A light forwarding relay is traffic-healthy. A link-limited one is not.
    val state = when {
        kind == null -> LinkWindowState.IDLE
        // Order matters: a relay with one saturated link is PEER_LIMITED, and radioLimited only
        // affects relays.
        kind == LinkLoadKind.RELAY && (radioLimited || saturatedSendLinks >= 2) ->
            LinkWindowState.SATURATED
        kind == LinkLoadKind.FAN_OUT && saturatedSendLinks >= 2 -> LinkWindowState.SATURATED
        saturatedSendLinks > 0 -> LinkWindowState.PEER_LIMITED
        kbps > 0 -> LinkWindowState.HEALTHY
        else -> LinkWindowState.IDLE
    }
    return kind to state
}
