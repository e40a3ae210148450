/*
 * Defines a two-way byte transform for storage: seal takes plaintext, open takes sealed bytes, and
 * only open declares the cipher failures it may raise.
 */
package com.example.bluetoothtest

import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

/** At-rest protection of stored bytes. */
interface AtRestCipher {
  fun seal(plaintext: ByteArray): ByteArray

  @Throws(
    InvalidAlgorithmParameterException::class,
    InvalidKeyException::class,
    NoSuchAlgorithmException::class,
    BadPaddingException::class,
    IllegalBlockSizeException::class,
    NoSuchPaddingException::class,
  )
  fun open(sealed: ByteArray): ByteArray
}
