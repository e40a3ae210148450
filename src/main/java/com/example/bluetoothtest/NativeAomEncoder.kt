/*
 * Wraps one native libaom encoder behind NativeVideoEncoder. The constructor creates it from the
 * size, rate and tuning values, and construction fails if the bridge returns a 0 handle. Every
 * operation checks for a non-zero handle and then forwards to the matching NativeAomBridge call.
 * close zeroes the handle, so later calls throw IllegalStateException.
 */
package com.example.bluetoothtest

import java.nio.ByteBuffer

internal class NativeAomEncoder(
  width: Int,
  height: Int,
  fps: Int,
  bitrate: Int,
  cpuUsed: Int,
  threads: Int,
  variableBitrate: Boolean,
  dropFrames: Boolean,
  tuning: NativeAomTuning = NativeAomTuning.DEFAULT,
) : NativeVideoEncoder {
  private var handle: Long =
    NativeAomBridge.nativeCreate(
      width,
      height,
      fps,
      bitrate,
      cpuUsed,
      threads,
      tuning.qualityMode,
      tuning.lagFrames,
      variableBitrate,
      dropFrames,
      tuning.aqMode,
      tuning.tuneSsim,
      tuning.noiseSensitivity,
      tuning.maxQuantizer,
      tuning.rateBufferMs,
      tuning.enableCdef,
      tuning.maxReferenceFrames,
      tuning.realtimeToolProfile,
    )

  init {
    // This runs after the handle initializer above, so a failed create aborts construction and no
    // caller ever holds an instance with a 0 handle.
    if (handle == 0L) throw IllegalStateException("Could not create native libaom encoder")
  }

  override fun encode(
    i420: ByteBuffer,
    presentationTimeUs: Long,
    forceKeyFrame: Boolean,
    layer: Int,
  ): Array<NativeAomPacket> {
    // The field is read once, so the check and the native call use the same value.
    val activeHandle = handle.takeIf { it != 0L } ?: throw IllegalStateException("Native libaom encoder is closed")
    return NativeAomBridge.nativeEncode(activeHandle, i420, presentationTimeUs, forceKeyFrame, layer)
  }

  override fun flush(): Array<NativeAomPacket> {
    val activeHandle = handle.takeIf { it != 0L } ?: throw IllegalStateException("Native libaom encoder is closed")
    return NativeAomBridge.nativeFlush(activeHandle)
  }

  /**
   * Neither this setter nor the two below it range-check their values; NativeAomTuning validates
   * only the values used at creation.
   */
  override fun updateBitrate(bitrate: Int) {
    val activeHandle = handle.takeIf { it != 0L } ?: throw IllegalStateException("Native libaom encoder is closed")
    NativeAomBridge.nativeSetBitrate(activeHandle, bitrate)
  }

  override fun setKeyFrameQuantizerReference(quantizer: Int) {
    val activeHandle = handle.takeIf { it != 0L } ?: throw IllegalStateException("Native libaom encoder is closed")
    NativeAomBridge.nativeSetKeyFrameQuantizerReference(activeHandle, quantizer)
  }

  override fun updateMaxInterBitratePct(percent: Int) {
    val activeHandle = handle.takeIf { it != 0L } ?: throw IllegalStateException("Native libaom encoder is closed")
    NativeAomBridge.nativeSetMaxInterBitratePct(activeHandle, percent)
  }

  override fun updateCpuUsed(cpuUsed: Int) {
    val activeHandle = handle.takeIf { it != 0L } ?: throw IllegalStateException("Native libaom encoder is closed")
    NativeAomBridge.nativeSetCpuUsed(activeHandle, cpuUsed)
  }

  override fun close() {
    val activeHandle = handle
    if (activeHandle == 0L) return
    // The field is zeroed before the native close, so a second close returns early and each handle
    // is closed at most once.
    handle = 0L
    NativeAomBridge.nativeClose(activeHandle)
  }
}
