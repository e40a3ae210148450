package com.example.bluetoothtest

/**
 * Moderation acts on an identity: only an authenticated source whose
 * fingerprint is known can be moderated.
 */
object StreamModerationPolicy {
    /**
     * Both must hold: an authenticated source with an unknown fingerprint cannot be moderated.
     */
    fun canModerateIdentity(sourceAuthenticated: Boolean, fingerprintKnown: Boolean): Boolean {
        return sourceAuthenticated && fingerprintKnown
    }
}
