/*
 * Software MailboxKey holding an EC key pair: agree runs single-phase ECDH between the private key
 * and the peer's public key and returns the raw shared secret, and generate builds a pair through
 * generateEcKeyPair.
 */
package com.example.bluetoothtest

import java.security.KeyPair
import java.security.PublicKey
import java.security.SecureRandom
import javax.crypto.KeyAgreement

/**
 * [MailboxKey] 的纯软件实现：持有一对 EC 密钥，用 ECDH 协商。
 */
class SoftwareMailboxKey(private val keyPair: KeyPair) : MailboxKey {
    override val publicKey: PublicKey = keyPair.public

    override fun agree(peer: PublicKey): ByteArray = KeyAgreement.getInstance("ECDH").run {
        init(keyPair.private)
        doPhase(peer, true)
        generateSecret()
    }

    companion object {
        /** 生成一把新的软件密钥。 */
        fun generate(random: SecureRandom = SecureRandom()): SoftwareMailboxKey = SoftwareMailboxKey(generateEcKeyPair(random))
    }
}
