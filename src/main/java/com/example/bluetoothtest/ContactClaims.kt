/*
 * Lazily builds one process-wide ContactClaimsStore, using double-checked locking on a volatile
 * field. The store file sits under the no-backup directory and uses IdentityVerification's at-rest
 * cipher, and WipeGuard is checked before each creation. clearForWipe drops the cache and resets
 * the field, so the next store call rebuilds the store and checks again.
 */
package com.example.bluetoothtest

import android.content.Context
import java.io.File

/**
 * Lazy process singleton for the encrypted contact-claim store.
 */
object ContactClaims {
    const val FILE = "contact-claims.bin"
    @Volatile private var store: ContactClaimsStore? = null

    fun store(context: Context): ContactClaimsStore =
        store ?: synchronized(this) {
            // This second check inside the lock stops two threads from each creating a store.
            store ?: run {
                WipeGuard.check("contact claims")
                val appContext = context.applicationContext
                val file = File(
                    File(appContext.noBackupFilesDir, "identity-verification"),
                    FILE
                )
                ContactClaimsStore(file, IdentityVerification.atRestCipher()).also { store = it }
            }
        }

    internal fun installForTest(testStore: ContactClaimsStore) {
        synchronized(this) { store = testStore }
    }

    fun forget(context: Context, fingerprint: IdentityFingerprint): Boolean =
        runCatching { store(context).forget(fingerprint) }.getOrDefault(false)

    internal fun clearForWipe() = synchronized(this) {
        store?.dropCache()
        store = null
    }
}
