package com.example.bluetoothtest

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/**
 * An in-memory "AndroidKeyStore" for tests: Robolectric has none, and the app's node identity
 * ([AndroidNodeIdentityStore]) lives there. Key pairs generated under a [KeyGenParameterSpec]
 * are kept under its alias, as the platform's store does. [AtApplicationStart] installs it before
 * each test's application is created, as a phone has its keystore before the app starts.
 */
object TestAndroidKeyStore {
    private val entries = Collections.synchronizedMap(mutableMapOf<String, KeyPair>())

    /**
     * Registers the empty store; an installed store keeps its keys (the identity the application
     * opened at its start). [uninstall] takes it away again so other tests see no keystore.
     */
    fun install() {
        if (Security.getProvider(NAME) != null) return
        entries.clear()
        Security.addProvider(
            object : Provider(NAME, "1.0", "In-memory AndroidKeyStore for tests") {
                init {
                    put("KeyStore.$NAME", Store::class.java.name)
                    put("KeyPairGenerator.EC", Generator::class.java.name)
                }
            },
        )
    }

    fun uninstall() {
        Security.removeProvider(NAME)
        entries.clear()
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.private
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? =
            engineGetCertificate(alias)?.let { arrayOf(it) }
        override fun engineGetCertificate(alias: String): Certificate? = entries[alias]?.public?.let(::PublicKeyCertificate)
        override fun engineGetCreationDate(alias: String): Date? = entries[alias]?.let { Date(0) }
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) {
            entries.remove(alias)
        }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
        override fun engineContainsAlias(alias: String): Boolean = alias in entries
        override fun engineSize(): Int = entries.size
        override fun engineIsKeyEntry(alias: String): Boolean = alias in entries
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? =
            entries.entries.firstOrNull { it.value.public == cert.publicKey }?.key
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    class Generator : KeyPairGeneratorSpi() {
        private var alias: String? = null

        override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException()
        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            alias = (params as KeyGenParameterSpec).keystoreAlias
        }

        override fun generateKeyPair(): KeyPair =
            generateEcKeyPair().also { entries[checkNotNull(alias)] = it }
    }

    private class PublicKeyCertificate(private val key: PublicKey) : Certificate("X.509") {
        override fun getEncoded(): ByteArray = key.encoded
        override fun verify(key: PublicKey) = Unit
        override fun verify(key: PublicKey, sigProvider: String) = Unit
        override fun toString(): String = "PublicKeyCertificate"
        override fun getPublicKey(): PublicKey = key
    }

    /** Robolectric's hook before the application is created (META-INF/services names it). */
    class AtApplicationStart : TestEnvironmentLifecyclePlugin {
        override fun onSetupApplicationState() = install()
    }

    private const val NAME = "AndroidKeyStore"
}
