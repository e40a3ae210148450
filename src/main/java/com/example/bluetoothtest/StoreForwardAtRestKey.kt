package com.example.bluetoothtest

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.KeyGenerator
import javax.crypto.Mac
import javax.crypto.SecretKey

/**
 * The 32-byte key that seals the store-forward files at rest. It never lies on disk: it is the
 * HMAC-SHA256, under a non-exportable Android Keystore key, of a fixed label, so the same
 * device gives the same key on every start and a wipe of the Keystore alias makes every sealed
 * file unreadable.
 */
object StoreForwardAtRestKey {
    /** Listed in [EmergencyWipe.KNOWN_KEYSTORE_ALIASES]; renaming it would orphan the stores. */
    const val ALIAS = "bluetooth-video-mesh-store-forward-v1"
    private val LABEL = "BluetoothVideoMesh/StoreForward/AtRest/1".toByteArray(Charsets.US_ASCII)

    @Volatile private var cached: ByteArray? = null

    /** The key bytes, creating the Keystore key on first use. Each call returns a fresh copy. */
    @Synchronized
    fun get(): ByteArray {
        cached?.let { return it.copyOf() }
        val mac = Mac.getInstance("HmacSHA256").apply { init(keystoreKey()) }
        val key = mac.doFinal(LABEL)
        cached = key
        return key.copyOf()
    }

    private fun keystoreKey(): SecretKey {
        val store = KeyStore.getInstance(AndroidMailboxKeyStore.ANDROID_KEYSTORE).apply { load(null) }
        return AddOnlyKey.getOrCreate({ store.getKey(ALIAS, null) as? SecretKey }) {
            KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_HMAC_SHA256, AndroidMailboxKeyStore.ANDROID_KEYSTORE)
                .apply { init(KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN).build()) }
                .generateKey()
        }
    }
}
