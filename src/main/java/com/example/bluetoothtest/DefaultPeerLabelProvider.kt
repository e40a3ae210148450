/*
 * Builds a peer's display label from its node prefix. A trimmed, non-blank contact name comes
 * first, then a name the peer chose for itself from session data, and otherwise a label with only
 * the handle. Session data also supplies the stream title.
 */
package com.example.bluetoothtest

object DefaultPeerLabelProvider : PeerLabelProvider {
    override fun label(nodePrefixHex: String, contactName: String?): PeerLabel {
        // Blank or whitespace-only names become null, so a contact name of "  " falls through to
        // the session name.
        val contact = contactName?.trim()?.takeIf { it.isNotEmpty() }
        val fromSession = SessionPeerLabels.forPrefix(nodePrefixHex)
        val base = when {
            contact != null ->
                PeerLabel(
                    handle = IdentityHandle.fromPrefixHex(nodePrefixHex),
                    name = contact,
                    nameKind = PeerLabel.NameKind.CONTACT,
                )
            fromSession?.selfName != null ->
                PeerLabel(
                    handle = IdentityHandle.fromPrefixHex(nodePrefixHex),
                    name = fromSession.selfName,
                    nameKind = PeerLabel.NameKind.SELF_NAMED,
                )
            else ->
                PeerLabel(handle = IdentityHandle.fromPrefixHex(nodePrefixHex))
        }
        val title = fromSession?.streamTitle
        // The live-stream flag is true exactly when the session has a stream title.
        val hasStreamTitle = fromSession?.streamTitle != null
        // Only self-chosen names are checked against the known names for look-alikes; contact
        // names are not.
        val look = if (base.nameKind == PeerLabel.NameKind.SELF_NAMED) {
            base.name?.let { LookAlike.find(it, PeerLabels.knownNames()) }
        } else {
            null
        }
        return base.copy(
            streamTitle = title,
            isLiveStream = hasStreamTitle,
            lookAlike = look,
        )
    }
}
