/*
 * Groups the tuning values passed to nativeCreate, with defaults in DEFAULT. Out-of-range values
 * fail construction with IllegalArgumentException.
 */
package com.example.bluetoothtest

internal data class NativeAomTuning(
  val qualityMode: Boolean = false,
  val lagFrames: Int = 0,
  val aqMode: Int = 3,
  val tuneSsim: Boolean = false,
  val noiseSensitivity: Int = 0,
  val maxQuantizer: Int = 63,
  val rateBufferMs: Int = 1000,
  val enableCdef: Boolean = true,
  val maxReferenceFrames: Int = 3,
  val realtimeToolProfile: Boolean = true,
) {
  init {
    require(lagFrames in 0..32)
    // Lag frames need quality mode, so lagFrames = 4 with qualityMode false fails here.
    require(qualityMode || lagFrames == 0)
    require(aqMode in 0..3)
    require(noiseSensitivity in 0..6)
    require(maxQuantizer in 10..63)
    require(rateBufferMs in 100..6000)
    require(maxReferenceFrames in 3..7)
  }

  companion object {
    val DEFAULT = NativeAomTuning()
  }
}
