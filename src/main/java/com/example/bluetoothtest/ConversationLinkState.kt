package com.example.bluetoothtest

/**
 * Why a conversation can, or cannot, be sent to.
 */
enum class ConversationLinkState {
    /**
     * READY is the case where sending can proceed. Each of the other values names why it cannot.
     */
    READY,
    NOT_A_CONTACT,
    CARD_PENDING,
    KEYS_CHANGED,
    PEER_APP_OLDER
}
