/*
 * Provides P-256 key generation, SHA256withECDSA signing and verification, X.509 public key
 * decoding, SHA-256 hashing and HKDF-SHA256 key derivation through the standard JCA providers.
 * hkdfSha256 runs the extract step once with the salt as the HMAC key. It then chains expand
 * blocks T(n) = HMAC(PRK, T(n-1) || info || n) until enough bytes exist.
 */
package com.example.bluetoothtest

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.SignatureException
import java.security.spec.ECGenParameterSpec
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

fun generateEcKeyPair(secureRandom: SecureRandom = SecureRandom()): KeyPair {
    return KeyPairGenerator.getInstance("EC").apply {
        initialize(ECGenParameterSpec("secp256r1"), secureRandom)
    }.generateKeyPair()
}

fun signEcdsa(privateKey: PrivateKey, message: ByteArray): ByteArray {
    return Signature.getInstance("SHA256withECDSA").run {
        initSign(privateKey)
        update(message)
        sign()
    }
}

@Throws(
    InvalidKeyException::class,
    NoSuchAlgorithmException::class,
    SignatureException::class
)
fun verifyEcdsa(
    publicKey: PublicKey,
    message: ByteArray,
    signature: ByteArray
): Boolean {
    return Signature.getInstance("SHA256withECDSA").run {
        initVerify(publicKey)
        update(message)
        verify(signature)
    }
}

@Throws(NoSuchAlgorithmException::class, InvalidKeySpecException::class)
fun decodeEcPublicKey(encoded: ByteArray): PublicKey {
    return KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(encoded))
}

@Throws(NoSuchAlgorithmException::class)
internal fun sha256(bytes: ByteArray): ByteArray {
    return MessageDigest.getInstance("SHA-256").digest(bytes)
}

@Throws(IOException::class, InvalidKeyException::class, NoSuchAlgorithmException::class)
fun hkdfSha256(
    inputKeyMaterial: ByteArray,
    salt: ByteArray,
    info: ByteArray,
    outputBytes: Int
): ByteArray {
    // The limit comes from the one-byte block counter: at most 255 blocks of 32 bytes, which is
    // 8160 bytes.
    require(outputBytes in 1..(255 * 32))

    val extracted = Mac.getInstance("HmacSHA256").run {
        init(SecretKeySpec(salt, "HmacSHA256"))
        doFinal(inputKeyMaterial)
    }

    val output = ByteArrayOutputStream(outputBytes)
    // Empty for the first block, so T(1) covers only info and the counter byte 1.
    var previous = ByteArray(0)
    var counter = 1
    while (output.size() < outputBytes) {
        previous = Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(extracted, "HmacSHA256"))
            update(previous)
            update(info)
            update(counter.toByte())
            doFinal()
        }
        output.write(previous)
        counter += 1
    }

    // The pseudorandom key and last block are zeroed once the output holds their bytes.
    extracted.fill(0)
    previous.fill(0)
    // Whole blocks may overshoot, so asking for 42 bytes produces two blocks totalling 64 bytes,
    // which are truncated to 42.
    return output.toByteArray().copyOf(outputBytes)
}
