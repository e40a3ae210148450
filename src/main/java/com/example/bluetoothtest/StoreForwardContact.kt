package com.example.bluetoothtest

/**
 * Contact record built around a card; node id and key-change state are derived, and a blank name
 * falls back to a short node label.
 */
class StoreForwardContact(
    val card: ContactCard,
    val state: ContactState,
    val name: String,
    val addedMs: Long,
    val source: ContactSource = ContactSource.MANUAL,
    val pendingKeyChange: ContactCard? = null,
) {
    val nodeId: NodeId get() = card.nodeId
    val label: String get() = name.ifBlank { shortLabel(card.nodeId) }
    val keysChanged: Boolean get() = pendingKeyChange != null
}
