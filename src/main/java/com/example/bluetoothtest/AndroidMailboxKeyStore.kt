/*
 * Supplies the mailbox's EC P-256 key-agreement key. On API 31 and later it prefers a key held in
 * Android Keystore; otherwise, or when that fails, it uses a software key pair whose private half
 * is sealed with the AtRestCipher and stored on disk. The text file mailbox.kind records which of
 * the two exists, and getOrCreate hands what it could load to MailboxKeyPlanner, whose answer
 * picks reuse, reset or fresh creation.
 */
package com.example.bluetoothtest

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Log
import java.io.File
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec

class AndroidMailboxKeyStore(
    private val dir: File,
    private val cipher: AtRestCipher,
) {
    /**
     * Only the kind named in mailbox.kind is loaded, and any load error becomes null through
     * runCatching. For example, with kind "software" and an unreadable mailbox.key, the planner
     * gets ("software", false, false).
     */
    fun getOrCreate(): MailboxKey {
        WipeGuard.check("mailbox key")
        val kindFile = File(dir, "mailbox.kind")
        val existingKind = if (kindFile.exists()) kindFile.readText().trim() else null
        val existingKeystore = if (existingKind == "keystore") runCatching { keystoreKey() }.getOrNull() else null
        val existingSoftware = if (existingKind == "software") runCatching { loadSoftware() }.getOrNull() else null
        when (MailboxKeyPlanner.plan(existingKind, existingKeystore != null, existingSoftware != null)) {
            // requireNotNull throws if the planner picks a kind whose load returned null.
            MailboxKeyAction.USE_KEYSTORE -> return requireNotNull(existingKeystore)
            MailboxKeyAction.USE_SOFTWARE -> return requireNotNull(existingSoftware)
            MailboxKeyAction.RESET_AND_CREATE -> {
                // The stored key could not be loaded, so a new one replaces it.
                Log.w("BluetoothVideo", "Store-forward: mailbox key ($existingKind) missing; creating a new one")
                MailboxKeyResetNotice.record(dir, System.currentTimeMillis())
            }
            MailboxKeyAction.CREATE -> Unit
        }
        // Keystore ECDH needs API 31. A failure there is only logged, and control falls through to
        // the software path below.
        if (Build.VERSION.SDK_INT >= 31) {
            val hardware = runCatching { createKeystoreKey() }
            hardware.exceptionOrNull()?.let { error ->
                Log.w("BluetoothVideo", "Store-forward: Keystore ECDH unavailable, using a wrapped software key", error)
            }
            hardware.getOrNull()?.let { key ->
                atomicWrite(kindFile, "keystore".toByteArray())
                return key
            }
        }
        val pair = generateEcKeyPair()
        // The kind marker is written last, after both key files.
        WipeGuard.guardedWrite("mailbox key") {
            atomicWrite(File(dir, "mailbox.key"), cipher.seal(pair.private.encoded))
            atomicWrite(File(dir, "mailbox.pub"), pair.public.encoded)
            atomicWrite(kindFile, "software".toByteArray())
        }
        return SoftwareMailboxKey(pair)
    }

    /**
     * Decrypts mailbox.key with cipher.open and parses it as PKCS#8, and parses mailbox.pub as
     * X.509. A missing file or failed decryption throws, which getOrCreate turns into null.
     */
    private fun loadSoftware(): MailboxKey {
        val factory = KeyFactory.getInstance("EC")
        val private = factory.generatePrivate(PKCS8EncodedKeySpec(cipher.open(File(dir, "mailbox.key").readBytes())))
        val public = factory.generatePublic(X509EncodedKeySpec(File(dir, "mailbox.pub").readBytes()))
        return SoftwareMailboxKey(KeyPair(public, private))
    }

    /**
     * The key is generated under the fixed MAILBOX_ALIAS and then read back through keystoreKey,
     * so it reaches the caller the same way a reused key does.
     */
    private fun createKeystoreKey(): MailboxKey {
        check(Build.VERSION.SDK_INT >= 31) { "Keystore ECDH needs API 31" }
        KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, ANDROID_KEYSTORE).apply {
            initialize(
                KeyGenParameterSpec.Builder(
                    MAILBOX_ALIAS,
                    KeyProperties.PURPOSE_AGREE_KEY,
                ).setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                    .build(),
            )
            generateKeyPair()
        }
        val key = requireNotNull(keystoreKey()) { "Keystore mailbox key missing after creation" }
        // Trial agreement so an unusable Keystore key fails here rather than later.
        val probePeer = generateEcKeyPair().public
        key.agree(probePeer)
        return key
    }

    /**
     * Returns null when the alias is absent. The public key comes from the entry's certificate.
     */
    private fun keystoreKey(): MailboxKey? {
        val store = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        if (!store.containsAlias(MAILBOX_ALIAS)) return null
        val privateKey = store.getKey(MAILBOX_ALIAS, null) as PrivateKey
        return KeystoreMailboxKey(store.getCertificate(MAILBOX_ALIAS).publicKey, privateKey)
    }

    companion object {
        const val ANDROID_KEYSTORE = "AndroidKeyStore"
        const val MAILBOX_ALIAS = "bluetooth-video-mesh-mailbox-v1"
    }
}
