/*
 * Provides this node's signing identity: an ECDSA P-256 key kept in Android Keystore under one
 * alias, with SHA-256 digests and no user authentication. The key is made once and then reused,
 * and it is wrapped in a KeystoreSigningIdentity. delete removes the entry, so the next
 * getOrCreate generates a new key and with it a new node id.
 */
package com.example.bluetoothtest

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.spec.ECGenParameterSpec

class AndroidNodeIdentityStore(
    private val alias: String = DEFAULT_ALIAS,
) {
    fun getOrCreate(): SigningIdentity {
        WipeGuard.check("identity key")
        val store = loadKeyStore()
        // An existing key is reused, so the node id stays the same across calls; AddOnlyKey keeps two
        // first starts from each making one.
        AddOnlyKey.getOrCreate({ alias.takeIf(store::containsAlias) }) {
            val generator = KeyPairGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_EC,
                ANDROID_KEYSTORE,
            )
            generator.initialize(
                KeyGenParameterSpec.Builder(
                    alias,
                    KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY,
                ).setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .setUserAuthenticationRequired(false)
                    .build(),
            )
            generator.generateKeyPair()
            alias
        }
        // Reached both after reuse and after creation. The cast fails if the entry under the alias
        // is not a private key.
        val privateKey = store.getKey(alias, null) as PrivateKey
        val publicKey = store.getCertificate(alias).publicKey
        return KeystoreSigningIdentity(publicKey, privateKey)
    }

    fun delete() {
        val store = loadKeyStore()
        // Does nothing when no entry exists.
        if (store.containsAlias(alias)) store.deleteEntry(alias)
    }

    private fun loadKeyStore(): KeyStore =
        KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }

    private companion object {
        const val ANDROID_KEYSTORE = "AndroidKeyStore"
        const val DEFAULT_ALIAS = "bluetooth-video-mesh-identity-v1"
    }
}
