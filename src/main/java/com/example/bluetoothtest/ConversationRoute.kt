package com.example.bluetoothtest

/**
 * Route from an OS surface (notification, shortcut, launcher) to a conversation.
 *
 * Everything is derived from one source, the conversation hex: the request code is its numeric
 * prefix and the notification tag carries its full value.
 */
object ConversationRoute {

    /** Intent extra carrying the conversation hex. */
    const val EXTRA_CONVERSATION: String = "mv2_open_conversation"

    /** The stable key shared by all surfaces of one conversation. */
    fun conversationHex(self: NodeId, peer: NodeId): String =
        sfHex(ConversationIds.of(self, peer))

    /** Derived from the first 8 hex digits of the conversation hex. */
    fun requestCode(conversationHex: String): Int =
        conversationHex.take(8).toLong(16).toInt()

    /** The notification tag. */
    fun tag(conversationHex: String): String = "mv2:$conversationHex"

    /**
     * Intent extra -> NodeId, without trusting the input: only a well-formed hex that matches one
     * of the `accepted` contacts is honoured.
     */
    fun resolve(extra: String?, self: NodeId, accepted: Collection<NodeId>): NodeId? {
        // Only exactly 32 lowercase hex digits pass; uppercase, short or null input returns null
        // before any contact is checked.
        val wanted = extra?.takeIf { it.length == 32 && it.all { c -> c in '0'..'9' || c in 'a'..'f' } }
            ?: return null
        // Recomputes each contact's hex and compares; the first match wins, and null when no
        // accepted contact matches.
        return accepted.firstOrNull { conversationHex(self, it) == wanted }
    }
}
