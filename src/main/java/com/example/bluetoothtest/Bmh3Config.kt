package com.example.bluetoothtest

/**
 * Everything one BMH3 establishment needs, bundled.
 *
 * @param [wifiMarker] mark this device's LINK handshake attempts with the
 *   Wi-Fi marker; ignored for any other purpose.
 */
class Bmh3Config(
    val purpose: Bmh3Purpose,
    val identity: SigningIdentity,
    val capabilities: NodeCapabilities,
    val entropy: Bmh3Entropy = SecureBmh3Entropy,
    buildTag: BuildTag? = null,
    /** The fallback presentation pair (null ⇒ no fallback). */
    val stranger: Bmh3Presentation? = null,
    relaySeek: Int? = null,
    wifiMarker: Boolean = false,
) {
    /** Build tag rides only the LINK-purpose frame. */
    val buildTag: BuildTag? = if (purpose == Bmh3Purpose.LINK) buildTag else null

    /** Relay seek applies only to the LINK purpose. */
    val relaySeek: Int? = if (purpose == Bmh3Purpose.LINK) relaySeek else null

    /** LINK only: Wi-Fi marker on this device's handshake attempts. */
    val wifiMarker = purpose == Bmh3Purpose.LINK && wifiMarker

    /** The real identity + capability block. */
    val real = Bmh3Presentation(identity, capabilities, false)

    /**
     * Runs after the property initializers above, so real is already built when the key is
     * checked; a non-canonical key throws Bmh3Failure and no instance is returned.
     */
    init {
        // Validate the canonical public key once up front so a bad identity
        // fails at construction.
        if (!Bmh3Crypto.isCanonicalSpki(identity.publicKeyEncoded)) {
            // Only publicKeyEncoded is checked here; capabilities and the other parameters are not
            // validated.
            throw Bmh3Failure("identity key is not the canonical P-256 SPKI")
        }
    }
}
