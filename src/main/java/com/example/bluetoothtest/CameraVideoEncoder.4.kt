package com.example.bluetoothtest

import android.content.Context
import android.media.MediaCodec
import android.os.Bundle
import android.util.Log
import androidx.camera.viewfinder.view.ViewfinderView
import java.io.Closeable
import java.io.File
import java.io.FileNotFoundException
import java.util.concurrent.atomic.AtomicBoolean

class CameraVideoEncoder(
    private val context: Context,
    private val viewfinder: ViewfinderView,
    private val lens: CameraLens,
    private val videoCodec: VideoCodec,
    private val settings: VideoSettings,
    private var encoderTargetBps: Int,
    private val streamLabel: String,
    private val sendFrame: (ByteArray, Long, Int) -> Boolean,
    private val onStatus: (String) -> Unit,
    private val encoderSizeOverride: Pair<Int, Int>? = null,
    private val encoderRateControl: EncoderRateControl = EncoderRateControl.AUTOMATIC,
    private val scaleMode: VideoScaleMode = VideoScaleMode.FILL,
    private val onPrepared: () -> Unit = {},
    private val onFailure: (Throwable) -> Unit = {},
    private val benchmarkGopFile: File? = null,
    private val benchmarkCropSource: Pair<Int, Int>? = null,
    private val onFrameEncoded: ((Int) -> Unit)? = null,
    private val gpuScale: GpuScaleRequest? = null,
    private val encoderBenchOverrides: EncoderBenchOverrides? = null,
    private val onEvent: ((Post, EncoderFormatStartEvent) -> Unit)? = null,
    private val onMetric: ((Post, Float) -> Unit)? = null,
    private val framerateAdjusterArm: Boolean = false,
) : Closeable {
    private var codec: MediaCodec? = null
    @Volatile
    private var encoderPrepared = false
    private var rawStartedNs: Long = 0L
    @Volatile
    private var rawStartedUs: Long = 0L
    @Volatile
    private var shapedKeyFramePending = false
    private val closed = AtomicBoolean(false)
    private val nativeDroppability by lazy { BitstreamDroppability("video/av01") }
    private val sceneCutShaper = SceneCutShaper()
    private val quantizerHeadroom = QuantizerHeadroomGovernor.forStream(context, videoCodec)
    @Volatile
    private var frameRateLimitFps: Int = 0
    // Only one correction applies. With the framerate adjuster armed there is no bitrate adjuster,
    // and codecTargetBps takes the framerate path instead.
    private val bitrateAdjuster =
        if (framerateAdjusterArm) null
        else EncoderBitrateAdjuster.forStream(context, settings.resolution, videoCodec)

    val outputResolution: VideoResolution
        get() = settings.resolution

    private fun baseCodecTargetBps(): Int {
        val quantizerFactor = quantizerHeadroom?.factor ?: 1.0
        // Quantizer headroom scales the caller's target. For example, 2,000,000 bps with factor
        // 0.9 gives 1,800,000. The floor of 1 keeps a zero or truncated-to-zero result from
        // reaching the codec.
        return (encoderTargetBps * quantizerFactor).toInt().coerceAtLeast(1)
    }

    private fun codecTargetBps(): Int {
        val base = baseCodecTargetBps()
        return if (framerateAdjusterArm) {
            CodecPolicy.framerateAdjustedBps(base, settings.fps, frameRateLimitFps)
        } else {
            val adjuster = bitrateAdjuster
            if (adjuster != null) adjuster.adjustedBps(base) else base
        }
    }

    // Readable list of the corrections applied on top of the base target, for logging.
    private fun codecTargetCorrections(): String = listOfNotNull(
        bitrateAdjuster?.takeIf { it.scaleExponent != 0 }?.let {
            "bitrate adjuster x${roundedForLog(it.scale, 2)}"
        },
        frameRateLimitFps.takeIf { framerateAdjusterArm && it in 1 until settings.fps }?.let {
            "experimental framerate adjuster x${roundedForLog(settings.fps / it.toDouble(), 2)}"
        },
        quantizerHeadroom?.takeIf { it.factor != 1.0 }?.let {
            "experimental quantizer headroom x${roundedForLog(it.factor, 2)}"
        },
    ).joinToString(", ")

    private fun applyCodecTarget(reason: String) {
        // A pending shaped or scene-cut keyframe owns the next encoder update.
        if (shapedKeyFramePending || sceneCutShaper.pending) return
        // Before the codec exists, no update is sent.
        val encoder = codec ?: return
        val targetBps = codecTargetBps()
        // A rejected update is reported through onStatus instead of being thrown to the caller.
        Result.runCatching {
            encoder.setParameters(Bundle().apply { putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, targetBps) })
        }.onSuccess {
            Log.i("BluetoothVideo", "Encoder target: ${targetBps / 1000} kbps ($reason)")
        }.onFailure { throwable ->
            onStatus(
                "Encoder rejected bitrate update: " +
                    (throwable.message ?: throwable.javaClass.simpleName),
            )
        }
    }

    // This is present only in debug builds, once a raw start time has been recorded.
    val benchmarkRawClock: RawReferenceClock?
        get() = if (BuildConfig.DEBUG && rawStartedUs > 0L) RawReferenceClock(rawStartedUs, rawStartedNs) else null

    fun prepare() {
        // Repeated calls, and calls after close, do nothing.
        if (closed.get() || encoderPrepared) return
        prepareEncoder()
    }

    @Throws(FileNotFoundException::class)
    fun start() {
        // The encoder is prepared on demand, so start works without an earlier prepare call.
        if (!encoderPrepared) prepareEncoder()
        startCapture()
    }

    private companion object
}
