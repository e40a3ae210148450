/*
 * Loads the bluetooth_video_native library once, on first use of the object, and keeps a link or
 * security failure in loadError instead of throwing, so callers should check available before
 * calling any external function. nativeCreate returns a Long handle that the encode, flush, setter
 * and close calls take back; the two copy functions need no handle. nativeUsesFastToolProfile
 * widens width to Long so the pixel-rate product cannot overflow Int, and 1280×720 at 5 fps gives
 * exactly 4,608,000, which returns false because the test is strictly greater.
 */
package com.example.bluetoothtest

import java.nio.ByteBuffer

internal object NativeAomBridge {
  /**
   * Null means the library loaded; any error other than the two caught here escapes from object
   * initialization.
   */
  val loadError: Throwable? =
    try {
      // A host build named in the environment, read as NativeOpusBridge reads it, goes first.
      System.getenv(NativeOpusBridge.HOST_LIBRARY_ENV)?.let(System::load) ?: System.loadLibrary("bluetooth_video_native")
      null
    } catch (error: UnsatisfiedLinkError) {
      error
    } catch (error: SecurityException) {
      error
    }

  /**
   * Any exception from nativeVersion becomes null, and so does a failed load.
   */
  fun versionOrNull(): String? = if (available) runCatching { nativeVersion() }.getOrNull() else null

  val available: Boolean
    get() = loadError == null

  external fun nativeVersion(): String

  external fun nativeCreate(
    width: Int,
    height: Int,
    fps: Int,
    bitrate: Int,
    cpuUsed: Int,
    threads: Int,
    qualityMode: Boolean,
    lagFrames: Int,
    variableBitrate: Boolean,
    dropFrames: Boolean,
    aqMode: Int,
    tuneSsim: Boolean,
    noiseSensitivity: Int,
    maxQuantizer: Int,
    rateBufferMs: Int,
    enableCdef: Boolean,
    maxReferenceFrames: Int,
    realtimeToolProfile: Boolean,
  ): Long

  external fun nativeEncode(
    handle: Long,
    i420: ByteBuffer,
    presentationTimeUs: Long,
    forceKeyFrame: Boolean,
    layer: Int,
  ): Array<NativeAomPacket>

  external fun nativeSetBitrate(
    handle: Long,
    bitrate: Int,
  )

  external fun nativeSetKeyFrameQuantizerReference(
    handle: Long,
    quantizer: Int,
  )

  external fun nativeSetMaxInterBitratePct(
    handle: Long,
    percent: Int,
  )

  external fun nativeSetCpuUsed(
    handle: Long,
    cpuUsed: Int,
  )

  external fun nativeFlush(handle: Long): Array<NativeAomPacket>

  external fun nativeCopyYuv420ToI420(
    yBuffer: ByteBuffer,
    yOffset: Int,
    yLimit: Int,
    yRowStride: Int,
    yPixelStride: Int,
    uBuffer: ByteBuffer,
    uOffset: Int,
    uLimit: Int,
    uRowStride: Int,
    uPixelStride: Int,
    vBuffer: ByteBuffer,
    vOffset: Int,
    vLimit: Int,
    vRowStride: Int,
    vPixelStride: Int,
    sourceWidth: Int,
    sourceHeight: Int,
    targetBuffer: ByteBuffer,
    targetWidth: Int,
    targetHeight: Int,
  ): Boolean

  external fun nativeCopyPlane(
    source: ByteBuffer,
    sourceOffset: Int,
    sourceLimit: Int,
    sourceRowStride: Int,
    sourcePixelStride: Int,
    target: ByteBuffer,
    targetOffset: Int,
    targetLimit: Int,
    targetRowStride: Int,
    targetPixelStride: Int,
    width: Int,
    height: Int,
  ): Boolean

  external fun nativeClose(handle: Long)
}

/** True when the pixel rate (width * height * fps) exceeds 4,608,000 pixels per second. */
internal fun nativeUsesFastToolProfile(settings: VideoSettings): Boolean =
  settings.resolution.width.toLong() * settings.resolution.height * settings.fps > 4_608_000L
