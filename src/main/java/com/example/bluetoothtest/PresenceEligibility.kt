package com.example.bluetoothtest

/**
 * The order of checks decides which reason is reported: vault, block, contact record,
 * verification, the contact's switch, then the scan.
 */
object PresenceEligibility {
    /**
     * Everything that must hold before presence material moves to a peer.
     * Returns the first failing check's reason, or null when all hold.
     */
    fun reason(
        vaultPresent: Boolean,
        persistent: Boolean,
        peerState: VerificationState?,
        visibleToThem: Boolean,
        codeOnlyUnscanned: Boolean = false,
        blocked: Boolean = false,
    ): String? = when {
        !vaultPresent -> "no_vault"
        !persistent -> "vault_not_persistent"
        blocked -> "peer_blocked"
        // A peer with no contact record is not a contact.
        peerState == null -> "no_contact_store"
        // The reason carries the state name in lower case after "peer_".
        peerState != VerificationState.VERIFIED -> "peer_${peerState.name.lowercase()}"
        !visibleToThem -> "contact_switch_off"
        codeOnlyUnscanned -> "code_only_not_scanned"
        else -> null
    }
}
