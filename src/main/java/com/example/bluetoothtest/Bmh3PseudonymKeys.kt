package com.example.bluetoothtest

/**
 * Hands out a fresh BMH3 signing identity from the factory on each call;
 * by default a newly generated EC key pair.
 */
class Bmh3PseudonymKeys(
    private val factory: () -> SigningIdentity = { KeyPairSigningIdentity(generateEcKeyPair()) }
) {
    // Nothing is cached here; every call runs the factory again.
    fun fresh(): SigningIdentity = factory()
}
