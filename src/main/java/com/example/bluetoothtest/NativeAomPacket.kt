/*
 * Holds one encoded packet with its timestamp, key-frame flag and quantizer.
 */
package com.example.bluetoothtest

data class NativeAomPacket(
  val bytes: ByteArray,
  val presentationTimeUs: Long,
  val keyFrame: Boolean,
  val quantizer: Int,
)
