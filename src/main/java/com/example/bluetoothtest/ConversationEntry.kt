package com.example.bluetoothtest

/** One row of the chat list: a conversation, whichever protocol carries it. */
sealed interface ConversationEntry {
    val key: String
    val peerNode: String
    val sortMs: Long

    /** Legacy archived entry, shown as a conversation. */
    data class Legacy(val summary: ArchivedSummary) : ConversationEntry {
        /**
         * The v1- prefix keeps a legacy key apart from its bare bundle id.
         */
        override val key: String get() = "v1-${summary.bundleIdHex}"
        override val peerNode: String get() = summary.peerNode
        /** Clamped to the two weeks before receipt so bad sender clocks (0, future)
         *  do not float to the top of the list. */
        override val sortMs: Long get() = summary.createdMs
            .coerceIn(summary.receivedMs - (14L * 24 * 3600_000), summary.receivedMs)
    }

    data class V2(val message: ThreadMessage) : ConversationEntry {
        override val key: String get() = message.id
        override val peerNode: String get() = message.peerNode
        /**
         * Unlike Legacy, displayMs is used without clamping.
         */
        override val sortMs: Long get() = message.displayMs
    }
}
