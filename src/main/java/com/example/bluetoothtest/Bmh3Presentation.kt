package com.example.bluetoothtest

/**
 * Identity and capabilities a BMH3 handshake presents. The identity key must
 * be a canonical P-256 SPKI.
 */
class Bmh3Presentation(
    val identity: SigningIdentity,
    val capabilities: NodeCapabilities,
    /** Whether this presentation uses a throwaway (pseudonymous) key. */
    val pseudonym: Boolean = false,
) {
    /**
     * Rejected at construction, so no instance ever holds a non-canonical key.
     */
    init {
        if (!Bmh3Crypto.isCanonicalSpki(identity.publicKeyEncoded)) {
            throw Bmh3Failure("identity key is not the canonical P-256 SPKI")
        }
    }

    companion object {
        /**
         * Pseudonymous presentation. A LINK responder drops transport bit 8
         * from the capabilities' transport mask.
         */
        fun stranger(
            identity: SigningIdentity,
            capabilities: NodeCapabilities,
            purpose: Bmh3Purpose,
            responder: Boolean,
        ): Bmh3Presentation {
            // Only a LINK responder strips. Clearing bit value 8 keeps every other bit, for
            // example 13 (0b1101) becomes 5 (0b0101). Initiators and other purposes keep the
            // capabilities unchanged.
            val stripped = if (purpose == Bmh3Purpose.LINK && responder) {
                capabilities.copy(transportMask = capabilities.transportMask and 8.inv())
            } else capabilities
            // Presentations built here are always marked pseudonymous.
            return Bmh3Presentation(identity, stripped, pseudonym = true)
        }
    }
}
