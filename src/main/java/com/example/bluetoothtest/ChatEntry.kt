package com.example.bluetoothtest

/** Where a chat can open from. */
object ChatEntry {
    private const val NODE_ID_HEX = 32

    /** Where a chat entry point was tapped. */
    enum class Source { CONTACT_ROW, CONTACT_DETAIL, CALL_ENDED, NOTIFICATION }

    /** Canonical thread key for opening the contact's chat, or null when there's no v2 thread to
     *  open (not v2, or the node id is not 32 lowercase hex digits). */
    fun threadFor(source: Source, nodeIdHex: String?, v2: Boolean): String? {
        // Lowercasing runs before the hex check, so uppercase ids pass. The source never changes
        // the result.
        val id = nodeIdHex?.lowercase()?.takeIf { v2 && it.length == NODE_ID_HEX && it.all { c -> c in '0'..'9' || c in 'a'..'f' } }
            ?: return null
        return id
    }
}
