package com.example.bluetoothtest

import android.content.Context
import android.hardware.SensorPrivacyManager
import android.media.Image
import android.os.Build
import android.os.SystemClock
import android.util.Log
import java.io.Closeable
import java.nio.ByteBuffer
import java.util.Locale
import org.json.JSONObject

class CameraVideoEncoder(
    private val context: Context,
    private val settings: VideoSettings,
    private val onStatus: (String) -> Unit,
) : Closeable {

    @Volatile private var activeEncoderName: String? = null
    @Volatile private var frameBudgetLinkKbps = 0
    private var privacyNoticeShown = false
    private val leadingBlankFrames = LeadingBlankFrames()
    // Assigned during construction elsewhere in this class.
    private val blackFrameDetector: BlackFrameDetector
    private val sceneCutShaper: SceneCutShaper
    private val quantizerHeadroom: QuantizerHeadroomGovernor?

    private fun afterEncodedFrame(
        encodedPtsUs: Long,
        encodedBytes: Int,
        bufferFlags: Int,
        vp9FrameInfo: Vp9FrameInfo?,
    ) {
        if (sceneCutShaper.pending) {
            val requestedPtsUs = sceneCutShaper.pendingPtsUs
            // The pts is read before onEncoded so the log reports the timestamp the cut was shaped
            // for, which may differ from the frame that actually came out.
            if (sceneCutShaper.onEncoded(encodedPtsUs, encodedBytes, settings.fps)) {
                Log.i(
                    "BluetoothVideo",
                    "BENCHMARK scene_cut_result v1 " + JSONObject()
                        .put("pts_us", encodedPtsUs)
                        .put("shaped_pts_us", requestedPtsUs)
                        .put("same_frame", encodedPtsUs == requestedPtsUs)
                        .put("bytes", encodedBytes)
                        .put("key_frame", (bufferFlags and 2) != 0)
                        .put("q_idx", vp9FrameInfo?.baseQIdx ?: JSONObject.NULL)
                        .put("budget_bytes", SceneCutShaper.cutBudgetBytes(
                            frameBudgetLinkKbps, codecTargetBps()))
                        .put("learned_cut_frames", sceneCutShaper.cutFrames.roundedForLog(1)),
                )
                // The target is reapplied only once onEncoded reports the cut frame finished.
                applyCodecTarget("scene cut encoded")
            }
        }

        val governor = quantizerHeadroom ?: return
        // Frames without VP9 info return here; this is safe only because it is the last step.
        governor.onFrame(vp9FrameInfo?.baseQIdx ?: return, System.nanoTime())?.let { factor ->
            Log.i(
                "BluetoothVideo",
                "Experimental VP9 quantizer headroom: q_idx median " +
                    "${governor.lastWindowMedian} vs floor ${DebugTunables.vp9QuantizerFloor}; " +
                    "target factor ${factor.roundedForLog(2)}",
            )
            // The governor returns a factor only when it wants the target changed, so most frames
            // reapply nothing.
            applyCodecTarget("quantizer headroom x${factor.roundedForLog(2)}")
        }
    }

    private fun sampleFeedForPrivacyToggle(nowMs: Long, width: Int, height: Int, luma: LumaPlane) {

        val meanLuma = BlackFrameDetector.sampledMeanLuma(width, height, luma)

        val shouldProbe = blackFrameDetector.onSample(nowMs, meanLuma)

        if (!shouldProbe) return

        val toggleSupported = cameraPrivacyToggleSupported()

        Log.i(

            "BluetoothVideo",

            "BENCHMARK camera_black_feed: meanLuma=${"%.1f".format(Locale.US, meanLuma)} | toggleSupported=$toggleSupported",

        )

        // The Quick Settings message is shown only where the device supports a camera toggle.
        // Elsewhere a black feed has other causes and is only logged.
        if (toggleSupported) {

            privacyNoticeShown = true

            onStatus("Camera access is turned off in Quick Settings.")

        }

    }



    private fun cameraPrivacyToggleSupported(): Boolean {

        // SensorPrivacyManager and supportsSensorToggle exist only from Android S, so older
        // devices report no toggle.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return false

        // Any failure querying the service counts as unsupported rather than propagating.
        return runCatching {

            context.getSystemService(SensorPrivacyManager::class.java)

                ?.supportsSensorToggle(SensorPrivacyManager.Sensors.CAMERA) == true

        }.getOrDefault(false)

    }

    private var blankFramesInjected = 0

    private fun injectBlankIfRequested(image: Image) {
        // Injection runs only in debug builds, and shouldInject caps it by the count already
        // injected.
        if (!BuildConfig.DEBUG || !BlankFrameInjection.shouldInject(
                blankFramesInjected, DebugTunables.injectBlankFrames,
            )
        ) return
        // The count rises before the write, so a failed write still uses up one injection and the
        // logged frame number is 1-based.
        blankFramesInjected++
        val ok = runCatching { BlankFrameInjection.blank(image.planes.map { it.buffer }) }
            .getOrDefault(false)
        Log.i(
            "BluetoothVideo",
            "BENCHMARK camera_blank_injected: frame=$blankFramesInjected | written=$ok",
        )
    }

    private var leadingBlankLogged = false

    // Samples the frame's Y/U/V plane means and asks the leading-blank tracker whether to drop it.
    private fun dropLeadingBlank(image: Image): Boolean {
        // Once the tracker stops checking, frames skip plane sampling entirely.
        if (!leadingBlankFrames.checking) return false
        // A sampling failure counts as not dropped, so the frame is still encoded.
        val dropped = runCatching {
            val planes = image.planes
            val chromaWidth = YuvPlaneCopy.chromaSize(image.width)
            val chromaHeight = YuvPlaneCopy.chromaSize(image.height)
            val ySum = PlaneSampler.mean(planes[0].buffer, planes[0].buffer.position(), planes[0].rowStride, planes[0].pixelStride, image.width, image.height)
            val uSum = PlaneSampler.mean(planes[1].buffer, planes[1].buffer.position(), planes[1].rowStride, planes[1].pixelStride, chromaWidth, chromaHeight)
            val vSum = PlaneSampler.mean(planes[2].buffer, planes[2].buffer.position(), planes[2].rowStride, planes[2].pixelStride, chromaWidth, chromaHeight)
            leadingBlankFrames.drop(ySum, uSum, vSum, SystemClock.elapsedRealtime())
        }.getOrDefault(false)
        // This logs once, on the first kept frame after at least one leading frame was dropped.
        if (!dropped && leadingBlankFrames.dropped > 0 && !leadingBlankLogged) {
            leadingBlankLogged = true
            if (BuildConfig.DEBUG) Log.i(
                "BluetoothVideo",
                "BENCHMARK camera_leading_blank: dropped=${leadingBlankFrames.dropped} | encoder=$activeEncoderName",
            )
        }
        return dropped
    }

    // First-frame sanity sample from an Image; sampling failures are ignored.
    private var firstFramesChecked = 0

    private fun checkFirstFramesImage(source: Image) {
        // The counter rises before sampling, so frames whose sampling fails still advance the
        // number in the report.
        firstFramesChecked++
        runCatching {
            val planes = source.planes
            val chromaWidth = YuvPlaneCopy.chromaSize(source.width)
            val chromaHeight = YuvPlaneCopy.chromaSize(source.height)
            val ySum = PlaneSampler.mean(
                planes[0].buffer,
                planes[0].buffer.position(),
                planes[0].rowStride,
                planes[0].pixelStride,
                source.width,
                source.height,
            )
            val uSum = PlaneSampler.mean(
                planes[1].buffer,
                planes[1].buffer.position(),
                planes[1].rowStride,
                planes[1].pixelStride,
                chromaWidth,
                chromaHeight,
            )
            val vSum = PlaneSampler.mean(
                planes[2].buffer,
                planes[2].buffer.position(),
                planes[2].rowStride,
                planes[2].pixelStride,
                chromaWidth,
                chromaHeight,
            )
            reportFirstFrame(ySum, uSum, vSum)
        }
    }

    // I420 variant: the Y, U and V planes lie back to back in the buffer.
    private fun checkFirstFramesI420(input: ByteBuffer) {
        firstFramesChecked++
        runCatching {
            val width = settings.resolution.width
            val height = settings.resolution.height
            val chromaWidth = YuvPlaneCopy.chromaSize(width)
            val chromaHeight = YuvPlaneCopy.chromaSize(height)
            // This assumes tight packing from byte 0, ignoring the buffer position, with row
            // stride equal to width and pixel stride 1. For 640x480 the U plane starts at byte
            // 307200.
            val ySum = PlaneSampler.mean(input, 0, width, 1, width, height)
            val uSum = PlaneSampler.mean(input, width * height, chromaWidth, 1, chromaWidth, chromaHeight)
            val vSum = PlaneSampler.mean(
                input,
                width * height + chromaWidth * chromaHeight,
                chromaWidth,
                1,
                chromaWidth,
                chromaHeight,
            )
            reportFirstFrame(ySum, uSum, vSum)
        }
    }

    private fun reportFirstFrame(yMean: Double, uMean: Double, vMean: Double) {
        val verdict = FirstFrameSanity.assess(yMean, uMean, vMean)
        // Only suspicious verdicts are logged; OK frames stay silent.
        if (verdict != FirstFrameSanity.Verdict.OK) {
            Log.w(
                "BluetoothVideo",
                FirstFrameSanity.benchmarkLine(
                    firstFramesChecked, yMean, uMean, vMean, verdict, activeEncoderName,
                ),
            )
        }
    }

    private companion object
}
