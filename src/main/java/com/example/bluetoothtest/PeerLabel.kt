package com.example.bluetoothtest

/**
 * What is known to name one peer: its identity [handle], and a [name] of the [nameKind] it came
 * from. Screens turn it into a [DisplayIdentity] through [display].
 */
data class PeerLabel(
    val handle: String,
    val name: String? = null,
    val nameKind: NameKind = NameKind.NONE,
    /** The title of the stream the peer is live with, if any. */
    val streamTitle: String? = null,
    val isLiveStream: Boolean = false,
    /** A known name that [name] can be mistaken for. */
    val lookAlike: String? = null,
) {
    /** Where [name] came from. */
    enum class NameKind {
        /** No name: the handle alone. */
        NONE,
        /** The person's own contact name for the peer. */
        CONTACT,
        /** A name the peer gave itself. */
        SELF_NAMED,
    }
}
