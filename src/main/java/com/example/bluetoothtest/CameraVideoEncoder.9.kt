package com.example.bluetoothtest

import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.hardware.camera2.params.StreamConfigurationMap
import android.media.MediaCodec
import android.os.Build
import android.os.SystemClock
import android.util.Log
import android.util.Range
import android.util.Size
import android.view.SurfaceHolder
import java.io.Closeable

/**
 * Camera-to-encoder helper. The members shown here only gather camera capabilities and write
 * BENCHMARK log lines; they never change camera state.
 */
internal class CameraVideoEncoder(
    private val context: android.content.Context,
    private val cameraId: String?,
    private val settings: VideoSettings,
    private val onError: (String) -> Unit,
) : Closeable {
    private companion object {
        const val TAG = "BluetoothVideo"
    }

    internal val cameraManager =
        context.applicationContext.getSystemService(android.content.Context.CAMERA_SERVICE) as CameraManager

    private val videoCodec: VideoCodec = VideoCodec.Avc
    internal var openedCameraId: String? = null

    /**
     * Stays 0 until set, so logs written before then show encoderInput=0x0.
     */
    private var cameraInputWidth = 0
    private var cameraInputHeight = 0
    private var captureTemplate = CameraDevice.TEMPLATE_RECORD
    private var cameraTimestampSource: Int? = null
    private var hardwareLevel: Int? = null
    private var targetFpsRange: Range<Int>? = null
    private var sessionQueryMs: Long = 0L
    /**
     * Fixed at SESSION. In the code shown it is only written into the camera_session log.
     */
    private val rebuildMode = CameraRebuildMode.SESSION

    private fun firstCaptureDetail(result: TotalCaptureResult): String {
        val sensorTimestampNs = result.get(CaptureResult.SENSOR_TIMESTAMP)
        // Lag is computed only when the sensor clock is REALTIME, because then it shares a
        // timebase with elapsedRealtimeNanos. For example, now 5_030_000_000 ns minus a sensor
        // stamp of 5_000_000_000 ns gives 30 ms. With any other source, the difference is
        // meaningless and is logged as "unknown".
        val sensorLagMs =
            if (cameraTimestampSource == CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE_REALTIME && sensorTimestampNs != null) {
                (SystemClock.elapsedRealtimeNanos() - sensorTimestampNs) / 1_000_000
            } else {
                null
            }
        val aeState = result.get(CaptureResult.CONTROL_AE_STATE)
        val exposureNs = result.get(CaptureResult.SENSOR_EXPOSURE_TIME)
        val iso = result.get(CaptureResult.SENSOR_SENSITIVITY)
        // Exposure is converted from ns to µs by integer division, so 16_666_666 ns is logged as
        // 16666.
        return "sensorLagMs=${sensorLagMs ?: "unknown"} | " +
            "aeState=${aeStateName(aeState)} | " +
            "exposureUs=${exposureNs?.div(1_000) ?: "unknown"} | " +
            "iso=${iso ?: "unknown"}"
    }

    private fun aeStateName(state: Int?): String = when (state) {
        null -> "unknown"
        CaptureResult.CONTROL_AE_STATE_INACTIVE -> "inactive"
        CaptureResult.CONTROL_AE_STATE_SEARCHING -> "searching"
        CaptureResult.CONTROL_AE_STATE_CONVERGED -> "converged"
        CaptureResult.CONTROL_AE_STATE_LOCKED -> "locked"
        CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED -> "flash_required"
        CaptureResult.CONTROL_AE_STATE_PRECAPTURE -> "precapture"
        else -> "other($state)"
    }

    /**
     * Does nothing until openedCameraId is set.
     */
    private fun logCameraCaps(openedCamera: CameraDevice) {
        val id = openedCameraId ?: return
        // Diagnostic only; any failure here is ignored.
        runCatching {
            val characteristics = cameraManager.getCameraCharacteristics(id)
            val sessionKeysOrNull =
                try {
                    characteristics.availableSessionKeys
                } catch (e: VirtualMachineError) {
                    throw e
                } catch (e: Throwable) {
                    // The warning is itself wrapped, so a failure in logging can never replace the
                    // null fallback.
                    runCatching {
                        Log.w(TAG, "Camera characteristic AVAILABLE_SESSION_KEYS unreadable: ${e.javaClass.simpleName}")
                    }
                    null
                }
            // Unreadable session keys count as an empty list, so every sessionKey* flag then
            // reports false rather than unknown.
            val sessionKeys = sessionKeysOrNull ?: emptyList()
            val sessionKeyNames = sessionKeys.map { it.name }

            // Keys are matched by name, not by object identity.
            fun sessionKey(key: CaptureRequest.Key<*>): Boolean = sessionKeyNames.contains(key.name)

            val videoStabilizationModes =
                try {
                    characteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES)
                } catch (e: VirtualMachineError) {
                    throw e
                } catch (e: Throwable) {
                    runCatching {
                        Log.w(
                            TAG,
                            "Camera characteristic CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES unreadable: ${e.javaClass.simpleName}",
                        )
                    }
                    null
                }
            val opticalStabilizationModes =
                try {
                    characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION)
                } catch (e: VirtualMachineError) {
                    throw e
                } catch (e: Throwable) {
                    runCatching {
                        Log.w(
                            TAG,
                            "Camera characteristic LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION unreadable: ${e.javaClass.simpleName}",
                        )
                    }
                    null
                }
            val pipelineMaxDepth =
                try {
                    characteristics.get(CameraCharacteristics.REQUEST_PIPELINE_MAX_DEPTH)
                } catch (e: VirtualMachineError) {
                    throw e
                } catch (e: Throwable) {
                    runCatching {
                        Log.w(TAG, "Camera characteristic REQUEST_PIPELINE_MAX_DEPTH unreadable: ${e.javaClass.simpleName}")
                    }
                    null
                }
            // This request is built only to read the defaults of TEMPLATE_RECORD. If it cannot be
            // built, those fields log "unset".
            val captureRequest = runCatching { openedCamera.createCaptureRequest(CameraDevice.TEMPLATE_RECORD) }.getOrNull()
            val cameraDeviceSetupSupported =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                    runCatching { cameraManager.isCameraDeviceSetupSupported(id) }.getOrNull()
                } else {
                    null
                }
            val hardwareLevelName = CameraLevelCodes.name(hardwareLevel)
            val sessionKeysCount = sessionKeys.size
            val aeTargetFpsSessionKey = sessionKey(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE)
            val videoStabilizationSessionKey = sessionKey(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE)
            val opticalStabilizationSessionKey = sessionKey(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE)
            val videoStabilizationModesDetail = videoStabilizationModes?.joinToString("+") ?: "unknown"
            val opticalStabilizationModesDetail = opticalStabilizationModes?.joinToString("+") ?: "unknown"
            val recordVideoStabilizationDefault = captureRequest?.get(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE) ?: "unset"
            val recordOpticalStabilizationDefault = captureRequest?.get(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE) ?: "unset"
            val recordAeTargetFpsRangeDefault = captureRequest?.get(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE) ?: "unset"
            Log.i(
                TAG,
                "BENCHMARK camera_caps: id=$id" +
                    " | hardwareLevel=$hardwareLevelName" +
                    " | sessionKeys=$sessionKeysCount" +
                    " | sessionKeyAeTargetFpsRange=$aeTargetFpsSessionKey" +
                    " | sessionKeyVideoStabilization=$videoStabilizationSessionKey" +
                    " | sessionKeyOpticalStabilization=$opticalStabilizationSessionKey" +
                    " | videoStabilizationModes=$videoStabilizationModesDetail" +
                    " | opticalStabilizationModes=$opticalStabilizationModesDetail" +
                    " | recordDefaultVideoStabilization=$recordVideoStabilizationDefault" +
                    " | recordDefaultOpticalStabilization=$recordOpticalStabilizationDefault" +
                    " | recordDefaultAeRange=${recordAeTargetFpsRangeDefault}" +
                    " | pipelineMaxDepth=${pipelineMaxDepth ?: "unknown"}" +
                    " | cameraDeviceSetupSupported=${cameraDeviceSetupSupported ?: "n/a"}" +
                    " | postOpenQueryMs=$sessionQueryMs" +
                    " | sinceOpenRequestedMs=${sinceOpenRequestedMs()}",
            )
        }
    }

    /**
     * Any template other than PREVIEW is reported as RECORD.
     */
    private fun templateName(): String = if (captureTemplate == CameraDevice.TEMPLATE_PREVIEW) "PREVIEW" else "RECORD"

    /** Logs the requested and effective stream plans together with the session setup. */
    private fun logCameraSession(
        requested: CameraStreamPlan,
        effective: CameraStreamPlan,
        supported: Boolean?,
        sessionConfiguration: Boolean,
    ) {
        val fpsRange = targetFpsRange?.let { FpsRange(it.lower, it.upper) }
        // The effective max fps is derived from the AE target range together with the minimum
        // frame durations of the streams in the effective plan.
        val effectiveFps = CameraFpsRanges.effectiveMaxFps(fpsRange, streamMinFrameDurationsNs(effective))
        val hardwareLevelName = CameraLevelCodes.name(hardwareLevel)
        val planNote = CameraStreamPlanner.effectiveNote(requested, effective)
        Log.i(
            TAG,
            "BENCHMARK camera_session: id=$openedCameraId" +
                " | hardwareLevel=$hardwareLevelName" +
                " | $planNote" +
                " | isSessionConfigurationSupported=${supported ?: "unknown"}" +
                " | path=${if (sessionConfiguration) "session_configuration" else "legacy_list"}" +
                " | template=${templateName()}" +
                " | rebuildMode=$rebuildMode" +
                " | aeRange=${fpsRange ?: "default"}" +
                " | requestedFps=${settings.fps}" +
                " | effectiveMaxFps=${effectiveFps ?: "unknown"}",
        )
    }

    /** Minimum frame durations of the streams used by [plan]. */
    private fun streamMinFrameDurationsNs(plan: CameraStreamPlan): List<Long> {
        // An empty list is returned when no camera is open or its characteristics cannot be read.
        val id = openedCameraId ?: return emptyList()
        val characteristics =
            runCatching {
                cameraManager.getCameraCharacteristics(id)
            }.getOrNull() ?: return emptyList()
        val map: StreamConfigurationMap? =
            try {
                characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
            } catch (e: VirtualMachineError) {
                throw e
            } catch (e: Throwable) {
                runCatching {
                    Log.w(TAG, "Camera characteristic SCALER_STREAM_CONFIGURATION_MAP unreadable: ${e.javaClass.simpleName}")
                }
                null
            }
        if (map == null) return emptyList()
        val durations = mutableListOf<Long>()
        // Source-stream duration: MediaCodec for surface input, YUV_420_888 otherwise.
        // Unsupported format/size pairs can throw IllegalArgumentException, so each lookup is guarded.
        runCatching {
            val d =
                if (videoCodec.usesSurfaceInput) {
                    map.getOutputMinFrameDuration(
                        MediaCodec::class.java,
                        Size(settings.resolution.width, settings.resolution.height),
                    )
                } else {
                    map.getOutputMinFrameDuration(
                        ImageFormat.YUV_420_888,
                        Size(cameraInputWidth, cameraInputHeight),
                    )
                }
            durations.add(d)
        }
        // Each optional stream adds a duration only when the plan uses it. A lookup that throws
        // just leaves its entry out, so the list can be shorter than the number of streams, or
        // empty.
        if (plan.reference) {
            runCatching {
                durations.add(map.getOutputMinFrameDuration(ImageFormat.YUV_420_888, Size(settings.resolution.width, settings.resolution.height)))
            }
        }
        if (plan.preview) {
            runCatching {
                durations.add(map.getOutputMinFrameDuration(SurfaceHolder::class.java, Size(settings.resolution.width, settings.resolution.height)))
            }
        }
        return durations
    }

    /** Logs lens facing, sensor orientation and stream sizes of the camera. */
    private fun logCameraGeometry(
        cameraId: String,
        characteristics: CameraCharacteristics,
    ) {
        // Each characteristic is read in its own guard so one failure leaves the others logged.
        val sensorOrientation =
            try {
                characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION)
            } catch (e: VirtualMachineError) {
                throw e
            } catch (e: Throwable) {
                runCatching {
                    Log.w(TAG, "Camera characteristic SENSOR_ORIENTATION unreadable: ${e.javaClass.simpleName}")
                }
                null
            }
        val lensFacing =
            try {
                characteristics.get(CameraCharacteristics.LENS_FACING)
            } catch (e: VirtualMachineError) {
                throw e
            } catch (e: Throwable) {
                runCatching {
                    Log.w(TAG, "Camera characteristic LENS_FACING unreadable: ${e.javaClass.simpleName}")
                }
                null
            }
        // Largest output size of the format that feeds the encoder.
        val largestOutput =
            runCatching {
                val map =
                    try {
                        characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                    } catch (e: VirtualMachineError) {
                        throw e
                    } catch (e: Throwable) {
                        runCatching {
                            Log.w(TAG, "Camera characteristic SCALER_STREAM_CONFIGURATION_MAP unreadable: ${e.javaClass.simpleName}")
                        }
                        null
                    }
                val sizes =
                    if (videoCodec.usesSurfaceInput) {
                        map?.getOutputSizes(MediaCodec::class.java)
                    } else {
                        map?.getOutputSizes(ImageFormat.YUV_420_888)
                    }
                sizes
                    ?.maxByOrNull { it.width.toLong() * it.height }
                    ?.let { "${it.width}x${it.height}" }
            }.getOrNull()
        Log.i(
            TAG,
            "BENCHMARK camera_geometry: id=$cameraId" +
                " | lensFacing=${lensFacing ?: "unknown"}" +
                " | sensorOrientation=${sensorOrientation ?: "unknown"}" +
                " | largestOutput=${largestOutput ?: "unknown"}" +
                " | requested=${settings.resolution.width}x${settings.resolution.height}" +
                " | encoderInput=${cameraInputWidth}x$cameraInputHeight" +
                " | hardwareLevel=${CameraLevelCodes.name(hardwareLevel)}",
        )
    }

}
