package com.example.bluetoothtest

/** The title a conversation is shown under. */
object ThreadNaming {
    /**
     * The contact's [name] when it has one, otherwise the peer's short label (the first 12 hex
     * characters, as [StoreForwardContact.label] uses).
     */
    fun title(peerHex: String, name: String?): String =
        name?.trim()?.takeIf { it.isNotEmpty() } ?: peerHex.take(12)
}
