/*
 * Holds a fixed catalogue of camera and codec device policies as immutable values. Each entry
 * pairs a DeviceMatcher with effect objects, cited PolicySource records and review metadata, and
 * is built through the private DevicePolicyEntry function at the end, which maps this file's
 * parameter words onto the registry class's fields. The entries list gathers them, and resolve
 * passes it with the device traits and the switched-off ids to DevicePolicyOff.resolve. The query
 * helpers resolve again on every call, merge the caller's switched-off set with the device's
 * policyOff set, and treat the id "all" as disabling everything.
 */
package com.example.bluetoothtest

import android.os.Build

/**
 * Camera and codec batch of the device-family policy registry: the session
 * wait on `onClosed`, re-open-on-rebuild proposals, the stream-combination
 * check, open-error retry, frame-stall watchdog, privacy-toggle notice,
 * encoder-init fallback, starvation seeds and the codec proposals.
 * Precedence and promotion live in [DevicePolicyOff] / [ResolvedDevicePolicy].
 */
object CameraPolicy {

  /**
   * A single review stamp shared by the lastReviewed field of every entry in this object, so
   * re-reviewing the batch means changing this one constant. It is passed through unparsed as the
   * reviewed field of each built entry.
   */
  private const val REVIEWED = "2026-10-14"

  // Build.VERSION_CODES.BAKLAVA (Android 16) is API 36; the android-all 35 jar has no such constant.
  private const val BAKLAVA = 36

  /**
   * Base location string for the sources below. Because it is const, CAMERAX_QUIRKS and
   * CAMERAX_VIDEO_QUIRKS, which append a directory to it, are compile-time constants too. Each
   * PolicySource then appends a file name to one of those prefixes, while
   * CAMERAX_PIPE_CLOSE_SESSION spells out its full location without using this base.
   */
  private const val CAMERAX =
    "https://android.googlesource.com/platform/frameworks/support/+/refs/heads/androidx-main/camera/"
  /**
   * Directory prefix used by CAMERAX_CLOSE_DEVICE and CAMERAX_TEMPLATE_QUIRKS. Each of those
   * appends a bare file name, so the prefix has to keep its trailing slash.
   */
  private const val CAMERAX_QUIRKS = CAMERAX +
    "camera-camera2/src/main/java/androidx/camera/camera2/internal/compat/quirk/"
  /**
   * Second directory prefix, used by the video-side sources CAMERAX_TIMEBASE,
   * CAMERAX_REPORTED_SIZE, CAMERAX_SIZE_CANNOT_ENCODE and CAMERAX_DATASPACE. Like the first, it
   * ends in a slash because each of those appends a bare file name.
   */
  private const val CAMERAX_VIDEO_QUIRKS = CAMERAX +
    "camera-video/src/main/java/androidx/camera/video/internal/compat/quirk/"

  /**
   * Cited only by SESSION_WAIT_CLOSED. Each PolicySource takes a kind, a location and a one-line
   * summary. That entry's matcher keys only on hardware qcom with sdkMax Build.VERSION_CODES.S
   * (API 31), which is the first of the scopes this summary lists.
   */
  private val CAMERAX_PIPE_CLOSE_SESSION = PolicySource(
    PolicySourceKind.GOOGLE_OPEN_SOURCE,
    "https://android.googlesource.com/platform/frameworks/support/+/refs/heads/" +
      "androidx-main/camera/camera-camera2-pipe/src/main/java/androidx/camera/" +
      "camera2/pipe/compat/Camera2Quirks.kt",
    "shouldCloseCaptureSessionOnDisconnect (b/277675483, b/282871038, " +
      "b/316048171): HARDWARE qcom with SDK <= 31, SDK <= 27 and " +
      "samsungexynos7870 must close the capture session and wait before the " +
      "next one; otherwise the HAL produces a few frames then an " +
      "unrecoverable error, or CameraDevice.close() stalls",
  )

  /**
   * Shared by all three entries that reopenProposal builds, through that factory's fixed sources
   * list. The summary names several device scopes. REOPEN_SAMSUNG_QUALCOMM, REOPEN_OPLUS and
   * REOPEN_VIVO each turn one of them into their own matcher.
   */
  private val CAMERAX_CLOSE_DEVICE = PolicySource(
    PolicySourceKind.GOOGLE_OPEN_SOURCE,
    CAMERAX_QUIRKS + "CloseCameraDeviceOnCameraGraphCloseQuirk.java",
    "b/282871038, b/369300443, b/425588561, b/426104225, b/369291594, " +
      "b/385881561, b/538140458: recreating a session without closing the " +
      "CameraDevice crashes the camera HAL or stalls the pipeline on Samsung " +
      "Snapdragon (S22-S24 class) with API >= 36, Oppo/OnePlus/Realme API " +
      "30-33 (OplusHansManager freezes app processes) and every Vivo; the " +
      "fix is close the device, reopen, then create the session",
  )

  /**
   * Cited together with HARDWARE_LEVEL_DOC by STREAM_COMBINATION_VALIDATION. The answer from the
   * query is logged rather than acted on, which fits that entry's diagnostic-only behaviour. This
   * matters because a combination outside the guaranteed tables can still be supported.
   */
  private val SESSION_CONFIGURATION_DOC = PolicySource(
    PolicySourceKind.API_REFERENCE,
    "https://developer.android.com/reference/android/hardware/camera2/" +
      "CameraDevice#isSessionConfigurationSupported" +
      "(android.hardware.camera2.params.SessionConfiguration)",
    "API 29: asks the HAL whether a stream combination is supported before a " +
      "session is created; the guaranteed combination tables are a floor, so a " +
      "combination outside them is not necessarily unsupported",
  )

  /**
   * Also cited by STREAM_COMBINATION_VALIDATION, whose log line carries the hardware level. Worked
   * case of why levels are compared by name: numerically LEGACY (2) is greater than FULL (1), yet
   * LEGACY is the least capable level. A >= test on the raw ints would therefore rank LEGACY above
   * FULL.
   */
  private val HARDWARE_LEVEL_DOC = PolicySource(
    PolicySourceKind.API_REFERENCE,
    "https://developer.android.com/reference/android/hardware/camera2/" +
      "CameraCharacteristics#INFO_SUPPORTED_HARDWARE_LEVEL",
    "LIMITED=0, FULL=1, LEGACY=2, LEVEL_3=3, EXTERNAL=4: the constants are " +
      "not ordered, so levels are compared by name",
  )

  /**
   * Cited by OPEN_ERROR_RETRY for the shape of its retry. Three attempts 500 ms apart add up to
   * about 1.5 s of waiting, well inside the 10 s budget stated here. The entry reuses this 3 x 500
   * ms shape for the two in-use error codes.
   */
  private val WEBRTC_CAMERA_CAPTURER = PolicySource(
    PolicySourceKind.GOOGLE_OPEN_SOURCE,
    "https://webrtc.googlesource.com/src/+/refs/heads/main/sdk/android/src/" +
      "java/org/webrtc/CameraCapturer.java",
    "opening a camera is retried 3 times 500 ms apart inside a 10 s budget; " +
      "Camera2Session maps the error codes to messages (in use, max cameras " +
      "in use, disabled, device, service)",
  )

  /**
   * Second source of OPEN_ERROR_RETRY. Its three error classes map onto that entry's three
   * responses. The two in-use codes are retried. The disabled code is reported without any retry.
   * The device and service codes get a full close and a single reopen after a 1 s back-off.
   */
  private val CAMERA_STATE_CALLBACK_DOC = PolicySource(
    PolicySourceKind.API_REFERENCE,
    "https://developer.android.com/reference/android/hardware/camera2/" +
      "CameraDevice.StateCallback#onError" +
      "(android.hardware.camera2.CameraDevice,%20int)",
    "ERROR_CAMERA_IN_USE and ERROR_MAX_CAMERAS_IN_USE are transient (another " +
      "client holds the camera); ERROR_CAMERA_DISABLED is a policy or privacy " +
      "decision; ERROR_CAMERA_DEVICE and ERROR_CAMERA_SERVICE need a full close",
  )

  /**
   * Cited by FRAME_STALL_WATCHDOG and, through starvationSeed, by STARVATION_HUAWEI,
   * STARVATION_TCL and STARVATION_UNISOC. The three sibling quirks listed in this summary are
   * exactly the quirkTitle values those seeds pass. The fix named here, TEMPLATE_PREVIEW, is the
   * response that FRAME_STALL_WATCHDOG keeps behind its Experimental switch.
   */
  private val CAMERAX_TEMPLATE_QUIRKS = PolicySource(
    PolicySourceKind.GOOGLE_OPEN_SOURCE,
    CAMERAX_QUIRKS + "AbnormalStreamWhenImageAnalysisBindWithTemplateRecordQuirk.java",
    "b/395822788, b/409478042: TEMPLATE_RECORD plus an extra YUV stream makes " +
      "some HALs deliver only the first frames; CAPTURE_INTENT_PREVIEW " +
      "(TEMPLATE_PREVIEW) is the CameraX fix. Siblings: " +
      "PreviewUnderExposureQuirk (b/359425774, all TCL), " +
      "PreviewDelayWhenVideoCaptureIsBoundQuirk (b/223643510, all Huawei), " +
      "ImageCaptureFailedWhenVideoCaptureIsBoundQuirk (b/239369953 and " +
      "others, all UniSoc)",
  )

  /**
   * Cited only by TIMEBASE_INCONSISTENT. That entry's matcher lists hardware qcom and the two
   * other hardware names from this summary, plus a manufacturer set, so its scope follows this
   * device list. The comparison against elapsedRealtime and uptime described here is what the
   * entry says the encoder already does, which is why the entry is information only.
   */
  private val CAMERAX_TIMEBASE = PolicySource(
    PolicySourceKind.GOOGLE_OPEN_SOURCE,
    CAMERAX_VIDEO_QUIRKS + "CameraUseInconsistentTimebaseQuirk.java",
    "b/197805856, b/280121263, b/295060316, b/316057919: camera frame " +
      "timestamps can use a different timebase than " +
      "SENSOR_INFO_TIMESTAMP_SOURCE reports (Samsung with samsungexynos7570/" +
      "7870 or qcom, SOC sm4350/sm6375/sm7325); CameraX VideoTimebaseConverter " +
      "compares the first sensor timestamp with elapsedRealtime and uptime",
  )

  /**
   * Cited only by SIZE_SUPPORT_FALSE_NEGATIVE. Worked case behind that entry's 8 px window: a
   * request of 1920x1080 against a reported 1920x1072 maximum is exactly 8 px over in height. That
   * puts it at the edge of the window, so it is logged as a candidate instead of only failing the
   * gate.
   */
  private val CAMERAX_REPORTED_SIZE = PolicySource(
    PolicySourceKind.GOOGLE_OPEN_SOURCE,
    CAMERAX_VIDEO_QUIRKS + "MediaCodecInfoReportIncorrectInfoQuirk.java",
    "b/192431846, b/216583006, b/278843124, b/323984106 and others: " +
      "VideoCapabilities.isSizeSupported is false for 1920x1080 on encoders " +
      "that report a 1920x1072 maximum although configure succeeds; CameraX " +
      "verifies by configuring",
  )

  /**
   * Cited by SIZE_ALIGNMENT next to VIDEO_CAPABILITIES_ALIGNMENT_DOC. It describes the remedy of
   * aligning width and height, which SIZE_ALIGNMENT deliberately leaves off because a changed
   * coded size is protocol-visible.
   */
  private val CAMERAX_SIZE_CANNOT_ENCODE = PolicySource(
    PolicySourceKind.GOOGLE_OPEN_SOURCE,
    CAMERAX_VIDEO_QUIRKS + "SizeCannotEncodeVideoQuirk.java",
    "b/318036483: an encoder that cannot encode a size is handled by " +
      "aligning width and height to VideoCapabilities width/height alignment",
  )

  /**
   * Source for the 16-pixel rule that SIZE_ALIGNMENT logs against. Worked case with that entry's
   * rungs: 640x360 has 640 = 40 x 16 but 360 = 22.5 x 16. The widths 426 and 854 are not multiples
   * of 16 either, while 240 and 480 are. So each of the three rungs would need a crop or pad under
   * 16-pixel alignment.
   */
  private val VIDEO_CAPABILITIES_ALIGNMENT_DOC = PolicySource(
    PolicySourceKind.API_REFERENCE,
    "https://developer.android.com/reference/android/media/MediaCodecInfo." +
      "VideoCapabilities#getWidthAlignment()",
    "the encoder's required width/height granularity; WebRTC and Chromium " +
      "(crbug 1084702) assume 16 and FFmpeg documents c2.mtk H.264/HEVC needing " +
      "16x16",
  )

  /**
   * Cited by EXPLICIT_COLOUR_KEYS together with MEDIAFORMAT_COLOUR_DOC. This source states the
   * failure, a data space lost on a GL path that the encoder then guesses. The other source names
   * the keys that set the data space, so the entry cites both.
   */
  private val CAMERAX_DATASPACE = PolicySource(
    PolicySourceKind.GOOGLE_OPEN_SOURCE,
    CAMERAX_VIDEO_QUIRKS + "MediaCodecDefaultDataSpaceQuirk.java",
    "b/382186115: with GL between the camera and MediaCodec the colour " +
      "standard, range and transfer are lost and the encoder guesses (it " +
      "varies by resolution and OEM); the fix sets them explicitly",
  )

  /**
   * The three MediaFormat keys named here are the ones EXPLICIT_COLOUR_KEYS sets under its switch:
   * standard BT709, range LIMITED and transfer SDR_VIDEO. They are API 24 keys.
   */
  private val MEDIAFORMAT_COLOUR_DOC = PolicySource(
    PolicySourceKind.API_REFERENCE,
    "https://developer.android.com/reference/android/media/MediaFormat#KEY_COLOR_STANDARD",
    "KEY_COLOR_STANDARD, KEY_COLOR_RANGE and KEY_COLOR_TRANSFER (API 24) " +
      "carry BT.709 limited-range SDR explicitly",
  )

  private val EXYNOS_QP_RANGE = PolicySource(
    PolicySourceKind.GOOGLE_OPEN_SOURCE,
    "https://github.com/LineageOS/android_hardware_samsung_slsi-linaro_openmax/" +
      "blob/15ab30812af9fe39fff2ae3cd867d7e954c73881/openmax/component/video/" +
      "enc/vp9/Exynos_OMX_Vp9enc.c",
    "the Exynos VP9 OMX component registers vendor.sec-ext-enc-qp-range." +
      "{I,P,B}-{min,max}QP and applies them through " +
      "OMX_IndexConfigVideoQPRange (Set_QpRange); the standard " +
      "KEY_VIDEO_QP_* keys never reach OMX components",
  )

  /**
   * Explains how EXYNOS_QP_RANGE_ENTRY finds which vendor keys a component lists. From API 31 it
   * uses getSupportedVendorParameters. On any API it can also use the key names present in the
   * input or output format, so components below API 31 can still take the keys.
   */
  private val VENDOR_PARAMETERS_DOC = PolicySource(
    PolicySourceKind.API_REFERENCE,
    "https://developer.android.com/reference/android/media/MediaCodec#getSupportedVendorParameters()",
    "API 31: lists the vendor parameter names a component accepts; on any " +
      "API the keys also appear in getInputFormat()/getOutputFormat()",
  )

  /**
   * Third source of EXYNOS_QP_RANGE_ENTRY, giving the 15% CBR recommendation that entry measures
   * against. Worked numbers: a 1000 kbps target allows about 1150 kbps in a 1 s window. The +44%
   * overshoot the entry cites would be about 1440 kbps, roughly three times the allowed excess.
   */
  private val CDD_DYNAMIC_BITRATE = PolicySource(
    PolicySourceKind.CDD,
    "https://source.android.com/docs/compatibility/16/android-16-cdd#5_2_video_encoding",
    "dynamic bitrate change is required for H.264, VP8, VP9 and HEVC " +
      "encoders, not AV1, and CBR accuracy [C-SR-2] is a recommendation " +
      "(15% over target per 1 s window)",
  )

  /**
   * Cited only by ENCODER_KEY_LATENCY. The configure failures it reports for H.264 Baseline are
   * why that entry never sets KEY_LATENCY for Baseline. They are also why the key is the first one
   * dropped when configure is retried.
   */
  private val CHROMIUM_NDK_ENCODER = PolicySource(
    PolicySourceKind.GOOGLE_OPEN_SOURCE,
    "https://chromium.googlesource.com/chromium/src/+/refs/heads/main/" +
      "media/gpu/android/ndk_video_encode_accelerator.cc",
    "sets KEY_LATENCY for encoders but not for H.264 Baseline (crbug " +
      "409110228: some devices fail configure); KEY_PRIORITY 0 only when " +
      "low delay is required",
  )

  /**
   * Cited with CODEC_EXCEPTION_DOC by ENCODER_INIT_FALLBACK. The order it records is to relax a
   * setting, then try another component of the same codec, and that entry follows the same order.
   * Moving to a different codec is outside this pattern, and the entry excludes it as
   * protocol-visible.
   */
  private val ENCODER_INIT_PATTERN = PolicySource(
    PolicySourceKind.GOOGLE_OPEN_SOURCE,
    "https://github.com/androidx/media/blob/release/libraries/transformer/src/" +
      "main/java/androidx/media3/transformer/DefaultEncoderFactory.java",
    "Media3 Transformer builds the encoder format with a fallback: a " +
      "rejected or unsupported setting is relaxed and a different encoder " +
      "component of the same codec is tried; Signal's video converter and " +
      "scrcpy's SurfaceEncoder retry the next candidate when configure/start " +
      "fails (NO_MEMORY 0xfffffff4 also seen as ERROR_INSUFFICIENT_RESOURCE)",
  )

  /**
   * Second source of ENCODER_INIT_FALLBACK. The two resource-contention codes it names are the
   * ones that entry answers by releasing the instance and retrying. It retries once as-is, then
   * once with KEY_PRIORITY 1, before moving on to the next component.
   */
  private val CODEC_EXCEPTION_DOC = PolicySource(
    PolicySourceKind.API_REFERENCE,
    "https://developer.android.com/reference/android/media/MediaCodec.CodecException" +
      "#getErrorCode()",
    "ERROR_INSUFFICIENT_RESOURCE (1100) and ERROR_RECLAIMED (1101) are " +
      "resource-contention errors a retry can clear",
  )

  /**
   * Cited only by QUALCOMM_ANDROID16_FIRST_FRAMES. The cause is unknown and only one encoder path
   * is reported, so that entry logs a first-frames check and never switches codecs.
   */
  private val QUALCOMM_ANDROID16_REPORT = PolicySource(
    PolicySourceKind.GOOGLE_OPEN_SOURCE,
    "https://github.com/androidx/media/issues/3087",
    "black, purple or brown encoded frames on Snapdragon 8 Gen 3 with " +
      "Android 16 (12 of 12 reporters); cause unknown (GPU driver or the " +
      "HEVC encoder); AV1 and VP9 not reported",
  )

  /**
   * Cited only by PRIVACY_TOGGLE_NOTICE. No error callback arrives, so that entry has to infer the
   * toggle from pixels: mean luma below 2 on every sample for 2 s. It also requires
   * supportsSensorToggle(CAMERA) to be true, so that a dark scene alone does not raise the notice.
   */
  private val SENSOR_PRIVACY_DOC = PolicySource(
    PolicySourceKind.PLATFORM_DOC,
    "https://developer.android.com/training/permissions/explaining-access",
    "with the Android 12 camera toggle off the app receives a blank camera " +
      "feed and no error callback",
  )

  /** CameraX waits for `onClosed` on these camera2 HAL generations before
   *  the next session. */
  val SESSION_WAIT_CLOSED = DevicePolicyEntry(
    id = "camera-session-wait-closed",
    titleEn = "Camera session rebuild waits for onClosed on Qualcomm " +
      "hardware up to Android 12",
    match = DeviceMatcher(
      hardware = setOf("qcom"),
      sdkMax = Build.VERSION_CODES.S,
    ),
    actions = listOf(CameraWaitSessionClosed),
    promotionConditionEn = "When the camera session is rebuilt (viewfinder " +
      "refresh, ear-proximity resume), the old session is closed and its " +
      "onClosed callback is awaited (at most 1 s) before the next session " +
      "is created on the same CameraDevice. Phones that do not match create " +
      "it at once, as before.",
    sources = listOf(CAMERAX_PIPE_CLOSE_SESSION),
    status = PolicySourceStatus.OFFICIAL,
    localEvidence = listOf(
      "none: no local camera stall recorded; fake-callback state machine test only",
    ),
    confidence = PolicyConfidence.MEDIUM,
    lastReviewed = REVIEWED,
    riskEn = "HIGH that the CameraX quirk exists for this scope; MEDIUM " +
      "that the ASUS (msmnile) and Xiaomi (atoll) phones hit it, which a " +
      "50-cycle pause/resume run would show; the cost is tens of milliseconds",
    item = "Device-family backlog V-01: CameraVideoEncoder closed the " +
      "session and created the next one immediately",
    area = PolicyArea.CAMERA,
    validation = PolicyValidation.UPSTREAM_DOCUMENTED,
    degradationEn = "Off: the next session is created immediately after " +
      "session.close(), as before.",
  )

  /**
   * Builds one re-open proposal. Callers vary only the id, title, matcher, scope text, source
   * status, confidence and risk. The CameraReopenDeviceOnRebuild effect, the CAMERAX_CLOSE_DEVICE
   * source, proposal = true and EXPERIMENTAL validation are fixed. scopeEn is only interpolated
   * into the behaviour text and has no part in matching. Every entry built here must also be
   * listed in REOPEN_IDS, or reopenProposalMatches never sees it.
   */
  private fun reopenProposal(
    id: String,
    titleEn: String,
    match: DeviceMatcher,
    scopeEn: String,
    status: PolicySourceStatus,
    confidence: PolicyConfidence,
    riskEn: String,
  ) = DevicePolicyEntry(
    id = id,
    titleEn = titleEn,
    match = match,
    actions = listOf(CameraReopenDeviceOnRebuild),
    promotionConditionEn = "Proposal ($scopeEn): rebuild the camera by " +
      "closing the session, closing the CameraDevice, reopening it and " +
      "creating the session. It costs 300-800 ms and flickers the camera " +
      "privacy indicator, so it runs only with the DEBUG Experimental " +
      "switch test_camera_reopen=true; the entry itself changes nothing.",
    sources = listOf(CAMERAX_CLOSE_DEVICE),
    status = status,
    localEvidence = listOf(
      "none: needs an S24 / ASUS / Xiaomi A/B (50 pause/resume cycles)",
    ),
    confidence = confidence,
    lastReviewed = REVIEWED,
    riskEn = riskEn,
    item = "Device-family backlog V-01 (b)",
    proposal = true,
    area = PolicyArea.CAMERA,
    validation = PolicyValidation.EXPERIMENTAL,
    degradationEn =
      "Off or unmatched: the session is rebuilt on the same CameraDevice, " +
        "as before.",
  )

  /** Samsung Snapdragon phones on API 36+, matched by SoC family and skin
   *  rather than by model name. */
  val REOPEN_SAMSUNG_QUALCOMM = reopenProposal(
    id = "camera-device-reopen-one-ui-qualcomm-api36",
    titleEn = "Reopen the CameraDevice on rebuild: Samsung Snapdragon, " +
      "Android 16+",
    match = DeviceMatcher(
      sdkMin = BAKLAVA,
      socFamilies = setOf(SocFamily.QUALCOMM),
      skins = setOf(OemSkin.ONE_UI),
    ),
    scopeEn = "Qualcomm SoC, One UI, API 36+",
    status = PolicySourceStatus.PARTIAL,
    confidence = PolicyConfidence.MEDIUM,
    riskEn = "CameraX lists the S22-S24 Snapdragon models on API >= 36 " +
      "(b/538140458); this matcher is the runtime equivalent without model " +
      "names and is broader; whether the owned S24 is a Snapdragon variant " +
      "is unconfirmed (check ro.hardware)",
  )

  /**
   * Only the skin set and the SDK pair Build.VERSION_CODES.R (API 30) to TIRAMISU (API 33) are
   * given, so no manufacturer, SoC or hardware condition applies. Its status is OFFICIAL, unlike
   * PARTIAL for REOPEN_SAMSUNG_QUALCOMM, whose risk text calls its own matcher broader than the
   * source's model list.
   */
  val REOPEN_OPLUS = reopenProposal(
    id = "camera-device-reopen-oplus-api30-33",
    titleEn = "Reopen the CameraDevice on rebuild: Oppo, Realme and " +
      "OnePlus on Android 11-13",
    match = DeviceMatcher(
      sdkMin = Build.VERSION_CODES.R,
      sdkMax = Build.VERSION_CODES.TIRAMISU,
      skins = setOf(OemSkin.COLOROS, OemSkin.REALME_UI, OemSkin.OXYGENOS),
    ),
    scopeEn = "ColorOS / Realme UI / OxygenOS, API 30-33",
    status = PolicySourceStatus.OFFICIAL,
    confidence = PolicyConfidence.MEDIUM,
    riskEn = "CameraX documents OplusHansManager freezing app processes so " +
      "a late camera close cannot be delayed; no owned phone",
  )

  /**
   * The narrowest matcher of the three: a single manufacturer value with no SDK bounds, so no API
   * level is excluded. It is the only re-open proposal with LOW confidence, and its risk text
   * rests on a single source.
   */
  val REOPEN_VIVO = reopenProposal(
    id = "camera-device-reopen-vivo",
    titleEn = "Reopen the CameraDevice on rebuild: Vivo",
    match = DeviceMatcher(manufacturers = setOf("vivo")),
    scopeEn = "manufacturer vivo",
    status = PolicySourceStatus.OFFICIAL,
    confidence = PolicyConfidence.LOW,
    riskEn = "CameraX: custom Vivo code in CameraDevice.close NPEs when " +
      "closed late; one source, no owned phone",
  )

  /** Diagnostic only: the stream set is checked with
   *  `isSessionConfigurationSupported` and logged; the check changes nothing. */
  val STREAM_COMBINATION_VALIDATION = DevicePolicyEntry(
    id = "camera-stream-combination-validation",
    titleEn = "Camera BENCHMARK line carries the hardware level and " +
      "isSessionConfigurationSupported",
    match = DeviceMatcher(),
    actions = listOf(CameraStreamCombinationCheck),
    promotionConditionEn = "Before the capture session is created the " +
      "stream set (preview, encoder input, optional YUV reference) is " +
      "checked with CameraDevice.isSessionConfigurationSupported and logged " +
      "with INFO_SUPPORTED_HARDWARE_LEVEL (BENCHMARK camera_session). " +
      "Diagnostic only: the check changes nothing. With the DEBUG " +
      "Experimental switch test_camera_session_configuration=true the " +
      "session is created through SessionConfiguration with the AE fps " +
      "range as a session parameter, and an unsupported set drops the " +
      "reference reader, then the preview, recorded as requested != effective.",
    sources = listOf(SESSION_CONFIGURATION_DOC, HARDWARE_LEVEL_DOC),
    status = PolicySourceStatus.OFFICIAL,
    localEvidence = listOf("none: diagnostic; stream-plan unit tests"),
    confidence = PolicyConfidence.HIGH,
    lastReviewed = REVIEWED,
    riskEn = "documented API; the call can throw or answer true on old " +
      "HALs, so the watchdog still guards the result, and the migration " +
      "arm is unmeasured on all six phones",
    item = "Device-family backlog V-02: the session was created blind " +
      "and relied on onConfigureFailed",
    area = PolicyArea.CAMERA,
    validation = PolicyValidation.UPSTREAM_DOCUMENTED,
    degradationEn = "Off: no query is made; the deprecated " +
      "createCaptureSession(List<Surface>) path runs as before.",
  )

  /** Transient camera open errors are retried; policy errors are reported. */
  val OPEN_ERROR_RETRY = DevicePolicyEntry(
    id = "camera-open-error-retry",
    titleEn = "Transient camera open errors are retried; policy errors are " +
      "explained",
    match = DeviceMatcher(),
    actions = listOf(CameraOpenRetry),
    promotionConditionEn = "CameraDevice.StateCallback.onError with " +
      "CAMERA_IN_USE or MAX_CAMERAS_IN_USE reopens up to 3 times, 500 ms " +
      "apart; CAMERA_DEVICE or CAMERA_SERVICE closes fully, backs off " +
      "1 s and reopens once; CAMERA_DISABLED reports that the camera is " +
      "blocked by policy or the privacy toggle. Only after a failure; " +
      "onDisconnected is not retried. Every retry is logged " +
      "(BENCHMARK camera_open_retry).",
    sources = listOf(WEBRTC_CAMERA_CAPTURER, CAMERA_STATE_CALLBACK_DOC),
    status = PolicySourceStatus.OFFICIAL,
    localEvidence = listOf("none: failure path only; error-table unit test"),
    confidence = PolicyConfidence.HIGH,
    lastReviewed = REVIEWED,
    riskEn = "the same retry shape ships in WebRTC; whether a Samsung HAL " +
      "wedged by ERROR_CAMERA_DEVICE recovers after 1 s is unmeasured, so " +
      "the device-error retry is single",
    item = "Device-family backlog V-05: any error code ended the stream at once",
    area = PolicyArea.CAMERA,
    validation = PolicyValidation.UPSTREAM_DOCUMENTED,
    degradationEn = "Off: any camera error reports a failure at once, as before.",
  )

  /** Logs a configured session that delivers no frames; the rebuild
   *  response is Experimental. */
  val FRAME_STALL_WATCHDOG = DevicePolicyEntry(
    id = "camera-frame-stall-watchdog",
    titleEn = "Camera frame-stall watchdog logs a configured session that " +
      "delivers no frames",
    match = DeviceMatcher(),
    actions = listOf(CameraFrameStallLog),
    promotionConditionEn = "After a camera session is configured, fewer " +
      "than 3 encoded frames in 2 s (or none in 1.5 s) logs " +
      "BENCHMARK camera_frame_stall with the template and stream set. " +
      "The response (one rebuild with TEMPLATE_PREVIEW) is Experimental: " +
      "test_camera_starvation_fallback=true, never in benchmark launches.",
    sources = listOf(CAMERAX_TEMPLATE_QUIRKS),
    status = PolicySourceStatus.PARTIAL,
    localEvidence = listOf("none: no local phone is expected to stall; threshold unit tests"),
    confidence = PolicyConfidence.MEDIUM,
    lastReviewed = REVIEWED,
    riskEn = "CameraX documents the stalls per device model; the " +
      "thresholds are ours (1.5 s / 2 s) and a slow first keyframe on a " +
      "loaded phone could log a false positive, which is why only the log " +
      "is on",
    item = "Device-family backlog V-06: a configured session that never " +
      "delivered frames raised no error",
    area = PolicyArea.CAMERA,
    validation = PolicyValidation.UPSTREAM_DOCUMENTED,
    degradationEn = "Off: no watchdog timer runs.",
  )

  /** Android 12+ camera toggle: the app receives a blank feed and no
   *  error. A software-encoder feed that stays black is explained once;
   *  nothing else changes. */
  val PRIVACY_TOGGLE_NOTICE = DevicePolicyEntry(
    id = "camera-privacy-toggle-notice",
    titleEn = "A blank camera feed with the Android 12 camera toggle off " +
      "is explained",
    match = DeviceMatcher(sdkMin = Build.VERSION_CODES.S),
    actions = listOf(CameraPrivacyToggleNotice),
    promotionConditionEn = "On the software-encoder YUV path, a camera " +
      "feed that stays black (mean luma below 2 on every sample for 2 s) " +
      "while SensorPrivacyManager.supportsSensorToggle(CAMERA) is true shows " +
      "'Camera access is turned off in Quick Settings' once. A notice only: " +
      "frames, encoder and stream are untouched. Surface-input encoders " +
      "have no pixels to inspect, so they get no notice.",
    sources = listOf(SENSOR_PRIVACY_DOC),
    status = PolicySourceStatus.OFFICIAL,
    localEvidence = listOf("none: black-frame detector unit tests"),
    confidence = PolicyConfidence.MEDIUM,
    lastReviewed = REVIEWED,
    riskEn = "documented behaviour (blank feed, no error); a dark room is " +
      "not a toggle, hence the toggle-support condition and the 2 s of " +
      "near-zero luma; the microphone side belongs to the audio batch",
    item = "Device-family backlog V-07: the call looked alive while the " +
      "peer saw black",
    area = PolicyArea.CAMERA,
    validation = PolicyValidation.UPSTREAM_DOCUMENTED,
    degradationEn = "Off: no notice.",
  )

  /** Encoder creation falls back within the same codec: optional keys are
   *  dropped, resource errors are retried, then the next component is tried. */
  val ENCODER_INIT_FALLBACK = DevicePolicyEntry(
    id = "encoder-init-fallback",
    titleEn = "Encoder initialisation falls back: drop optional keys, retry " +
      "on resource errors, next encoder",
    match = DeviceMatcher(),
    actions = listOf(EncoderInitFallback),
    promotionConditionEn = "User sessions: when the hardware encoder throws " +
      "while it is created, configured, given its input surface or started, " +
      "optional format keys are dropped newest first (latency, colour, " +
      "vendor QP, intra refresh, QP bounds, encoding statistics, complexity, " +
      "temporal layering); a resource error (insufficient resource, no " +
      "memory) releases the instance and retries once, then once with " +
      "KEY_PRIORITY 1; then the next encoder component of the same codec " +
      "and input mode is tried. Configure and start are bounded (10 s). " +
      "Every start logs BENCHMARK encoder_init_fallback with requested and " +
      "effective encoder and keys. A different codec is never chosen here " +
      "(it is protocol-visible). Benchmark launches and DEBUG encoder bench " +
      "runs keep the former single attempt.",
    sources = listOf(ENCODER_INIT_PATTERN, CODEC_EXCEPTION_DOC),
    status = PolicySourceStatus.OFFICIAL,
    localEvidence = listOf("none: failure path only; fake-codec chain unit tests"),
    confidence = PolicyConfidence.HIGH,
    lastReviewed = REVIEWED,
    riskEn = "the pattern ships in Media3, Signal and scrcpy; no local phone " +
      "has failed encoder creation, the M31/A55 under call + self-view + " +
      "stream pressure is the first candidate to exercise it",
    item = "Device-family backlog V-09: one createByCodecName plus one retry " +
      "without layering",
    area = PolicyArea.CODEC,
    validation = PolicyValidation.UPSTREAM_DOCUMENTED,
    degradationEn = "Off or benchmark launch: a single configure attempt " +
      "(plus the temporal-layering retry), as before.",
  )

  /**
   * Builds one of the three starvation seeds. All of them share the CameraTemplatePreviewSeed
   * effect, the CAMERAX_TEMPLATE_QUIRKS source, PARTIAL status, LOW confidence and proposal =
   * true. quirkTitle only fills the behaviour text. Per that text, the seeds change nothing by
   * themselves: the trigger is the FRAME_STALL_WATCHDOG watchdog, and only with
   * test_camera_starvation_fallback=true.
   */
  private fun starvationSeed(
    id: String,
    titleEn: String,
    match: DeviceMatcher,
    quirkTitle: String,
  ) = DevicePolicyEntry(
    id = id,
    titleEn = titleEn,
    match = match,
    actions = listOf(CameraTemplatePreviewSeed),
    promotionConditionEn = "Proposal: CameraX documents $quirkTitle on " +
      "this family; prefer TEMPLATE_PREVIEW (CAPTURE_INTENT_PREVIEW) for " +
      "the repeating request. No effect: the runtime frame-stall watchdog " +
      "is the trigger, and only with test_camera_starvation_fallback=true.",
    sources = listOf(CAMERAX_TEMPLATE_QUIRKS),
    status = PolicySourceStatus.PARTIAL,
    localEvidence = listOf("none: no owned phone of this family"),
    confidence = PolicyConfidence.LOW,
    lastReviewed = REVIEWED,
    riskEn = "one open-source quirk list, device models rather than a " +
      "family contract; Galaxy F55/M55 (m55xq) cannot be matched without " +
      "a model name",
    item = "Device-family backlog V-06 seeds",
    proposal = true,
    area = PolicyArea.CAMERA,
    validation = PolicyValidation.EXPERIMENTAL,
    degradationEn = "TEMPLATE_RECORD, as before.",
  )

  /**
   * Matched by manufacturer alone, with no SDK or SoC condition, so every API level of that
   * manufacturer qualifies.
   */
  val STARVATION_HUAWEI = starvationSeed(
    id = "camera-starvation-template-preview-huawei",
    titleEn = "Huawei: preview delay with an encoder surface",
    match = DeviceMatcher(manufacturers = setOf("huawei")),
    quirkTitle = "PreviewDelayWhenVideoCaptureIsBoundQuirk (b/223643510)",
  )

  /**
   * Like STARVATION_HUAWEI, this is a manufacturer-only matcher. Its quirkTitle is the one the
   * shared source's summary lists as covering all devices of that manufacturer.
   */
  val STARVATION_TCL = starvationSeed(
    id = "camera-starvation-template-preview-tcl",
    titleEn = "TCL: preview under-exposure with an encoder surface",
    match = DeviceMatcher(manufacturers = setOf("tcl")),
    quirkTitle = "PreviewUnderExposureQuirk (b/359425774)",
  )

  /**
   * The only seed matched by SoC family rather than manufacturer, through SocFamily.UNISOC. It
   * therefore covers devices of any manufacturer whose traits carry that SoC family.
   */
  val STARVATION_UNISOC = starvationSeed(
    id = "camera-starvation-template-preview-unisoc",
    titleEn = "UniSoc: failures with a third camera stream",
    match = DeviceMatcher(socFamilies = setOf(SocFamily.UNISOC)),
    quirkTitle = "ImageCaptureFailedWhenVideoCaptureIsBoundQuirk (b/239369953)",
  )

  /** Information only: families whose frame timestamps may not follow
   *  SENSOR_INFO_TIMESTAMP_SOURCE; the encoder already normalises the first
   *  PTS. */
  val TIMEBASE_INCONSISTENT = DevicePolicyEntry(
    id = "camera-timebase-inconsistent",
    titleEn = "Samsung Qualcomm and old Exynos: camera timestamps may be " +
      "on the wrong base",
    match = DeviceMatcher(
      manufacturers = setOf("samsung"),
      hardware = setOf("qcom", "samsungexynos7570", "samsungexynos7870"),
    ),
    actions = listOf(CameraTimebaseInfo),
    promotionConditionEn = "Information only: reports in the device_policy " +
      "line that frame timestamps may not follow " +
      "SENSOR_INFO_TIMESTAMP_SOURCE. The encoder already normalises the " +
      "first PTS against elapsedRealtime and uptime " +
      "(codecPresentationTimeEpochOffsetUs) and logs the offset (Encoder " +
      "clock).",
    sources = listOf(CAMERAX_TIMEBASE),
    status = PolicySourceStatus.PARTIAL,
    localEvidence = listOf(
      "none: the Encoder clock log line shows the offset per run",
    ),
    confidence = PolicyConfidence.MEDIUM,
    lastReviewed = REVIEWED,
    riskEn = "CameraX lists Samsung HARDWARE qcom (every Samsung Snapdragon " +
      "phone); MeshLive's existing offset check probably already covers it, " +
      "which the Encoder clock lines of a Snapdragon Samsung would confirm",
    item = "Device-family backlog V-18",
    proposal = true,
    area = PolicyArea.CAMERA,
    validation = PolicyValidation.EXPERIMENTAL,
    degradationEn = "No effect either way.",
  )

  /** Diagnostic only: the encoder's width/height alignment is logged against
   *  the requested size. Changing a coded size is protocol-visible
   *  (426x240 / 640x360 / 854x480 are not all 16-aligned), so no size is
   *  adjusted here. */
  val SIZE_ALIGNMENT = DevicePolicyEntry(
    id = "encoder-size-alignment",
    titleEn = "Encoders that need 16-pixel alignment would need cropped or padded rungs",
    match = DeviceMatcher(),
    actions = listOf(EncoderSizeAlignmentInfo),
    promotionConditionEn = "Proposal. Diagnostic only today: BENCHMARK " +
      "encoder_alignment logs the encoder's width/height alignment against " +
      "the requested size and the 16-pixel rule. Changing a coded size is " +
      "protocol-visible (rungs 426x240, 640x360 and 854x480 are not all " +
      "16-aligned), so it waits for the hardware-ladder design record and " +
      "is off.",
    sources = listOf(VIDEO_CAPABILITIES_ALIGNMENT_DOC, CAMERAX_SIZE_CANNOT_ENCODE),
    status = PolicySourceStatus.PARTIAL,
    localEvidence = listOf("none: no AV1/VP9 encoder failure on alignment recorded"),
    confidence = PolicyConfidence.MEDIUM,
    lastReviewed = REVIEWED,
    riskEn = "the rule is universal in production clients, but only H.264/HEVC cases are " +
      "documented; AV1/VP9 encoders usually report 2 or 8",
    item = "Device-family backlog V-10",
    proposal = true,
    area = PolicyArea.CODEC,
    validation = PolicyValidation.EXPERIMENTAL,
    degradationEn = "Requested sizes are used unchanged.",
  )

  /** A size close to the encoder's reported maximum that `isSizeSupported`
   *  rejects is logged; with `test_capability_probe_configure` it is
   *  probe-configured once and allowed on success. Requested settings are
   *  never changed; only a gate can be relaxed. */
  val SIZE_SUPPORT_FALSE_NEGATIVE = DevicePolicyEntry(
    id = "encoder-size-support-false-negative",
    titleEn = "isSizeSupported can be false for a size that configures",
    match = DeviceMatcher(),
    actions = listOf(EncoderSizeSupportProbe),
    promotionConditionEn = "Proposal. A size within 8 px of the encoder's reported " +
      "maximum that isSizeSupported rejects is logged (BENCHMARK " +
      "capability_size_candidate); with test_capability_probe_configure=true it is " +
      "probe-configured once on a throwaway codec (cached per component and " +
      "size) and allowed when that succeeds. Gates and requested settings are " +
      "unchanged; a capability refresh keeps the old evidence.",
    sources = listOf(CAMERAX_REPORTED_SIZE),
    status = PolicySourceStatus.OFFICIAL,
    localEvidence = listOf("none: no owned phone reports it; the candidate log line shows exposure"),
    confidence = PolicyConfidence.MEDIUM,
    lastReviewed = REVIEWED,
    riskEn = "HIGH that the lie exists on low-end MediaTek/UniSoc phones; whether any " +
      "required phone or AV1/VP9 encoder hits it is unmeasured",
    item = "Device-family backlog V-08",
    proposal = true,
    area = PolicyArea.CODEC,
    validation = PolicyValidation.EXPERIMENTAL,
    degradationEn = "isSizeSupported decides, as before.",
  )

  /** When a frame reaches MediaCodec through an OpenGL path the colour data
   *  space can be lost, and the encoder guesses a standard (it varies by
   *  resolution and OEM). Setting BT.709 limited range explicitly avoids the
   *  guess. Off by default: it changes the encoded colour, so the effect has
   *  to be measured on all six phones (colour difference / VMAF) first. */
  val EXPLICIT_COLOUR_KEYS = DevicePolicyEntry(
    id = "encoder-explicit-colour-keys",
    titleEn = "Explicit BT.709 limited-range SDR colour keys on the encoder format",
    match = DeviceMatcher(),
    actions = listOf(EncoderColourKeys),
    promotionConditionEn = "Proposal. test_encoder_colour_keys=true sets KEY_COLOR_STANDARD=BT709, " +
      "KEY_COLOR_RANGE=LIMITED and KEY_COLOR_TRANSFER=SDR_VIDEO on every MediaCodec encoder " +
      "format so no stage infers the data space. It changes the encoded colour tags on every " +
      "phone, so it needs a colour/VMAF A/B on all six phones before any default; the decoder " +
      "side (VideoStreamDecoder) is a separate hook.",
    sources = listOf(CAMERAX_DATASPACE, MEDIAFORMAT_COLOUR_DOC),
    status = PolicySourceStatus.OFFICIAL,
    localEvidence = listOf("none: A/B not run"),
    confidence = PolicyConfidence.MEDIUM,
    lastReviewed = REVIEWED,
    riskEn = "documented API and a CameraX fix for lost data space on GL paths; the effect on " +
      "our encoders' output colour is unmeasured",
    item = "Device-family backlog V-11",
    proposal = true,
    area = PolicyArea.CODEC,
    validation = PolicyValidation.EXPERIMENTAL,
    degradationEn = "No colour keys, as before.",
  )

  /** The standard `KEY_VIDEO_QP_*` keys never reach Exynos OMX components;
   *  the component-specific `vendor.sec-ext-enc-qp-range.*` parameters do.
   *  Only keys the component lists are set. */
  val EXYNOS_QP_RANGE_ENTRY = DevicePolicyEntry(
    id = "exynos-vendor-qp-range",
    titleEn = "OMX.Exynos / c2.exynos encoders: QP range through the vendor keys",
    match = DeviceMatcher(),
    actions = listOf(ExynosVendorQpRange),
    promotionConditionEn = "Proposal. test_exynos_qp_range=<min>,<max> sets " +
      "vendor.sec-ext-enc-qp-range.{I,P}-{min,max}QP, only for keys the component " +
      "lists (getSupportedVendorParameters on API 31+, or the input/output format " +
      "keys), after configure and before start. An A/B arm against the M31 VP9 " +
      "overshoot (+44% against the CDD C-SR-2 15% recommendation). Encoder-dropped " +
      "frames (drop control default On) are not transport loss.",
    sources = listOf(EXYNOS_QP_RANGE, VENDOR_PARAMETERS_DOC, CDD_DYNAMIC_BITRATE),
    status = PolicySourceStatus.PARTIAL,
    localEvidence = listOf(
      "benchmarks/runs/lane-b-burst-r1-529f36cc",
      "DECISIONS row 73f517c5 -> b5ebe110",
    ),
    confidence = PolicyConfidence.LOW,
    lastReviewed = REVIEWED,
    riskEn = "HIGH that the keys exist in the Lineage-published vendor " +
      "source; MEDIUM that retail firmware behaves alike; the effect on " +
      "the M31 is unmeasured",
    item = "Device-family backlog V-12 (K A27/A28)",
    componentMatch = CodecComponentMatcher(prefixes = setOf("OMX.Exynos.", "c2.exynos.")),
    proposal = true,
    area = PolicyArea.CODEC,
    validation = PolicyValidation.EXPERIMENTAL,
    degradationEn = "No vendor keys; the bitrate adjuster path alone, as before.",
  )

  /** Only Codec2 encoders take the `KEY_LATENCY` hint (OMX ignores it), so
   *  the entry carries a component rule. H.264 Baseline is excluded by the
   *  action's own rule rather than by the matcher. Off by default. */
  val ENCODER_KEY_LATENCY = DevicePolicyEntry(
    id = "encoder-key-latency",
    titleEn = "Codec2 encoders: KEY_LATENCY=1",
    match = DeviceMatcher(sdkMin = Build.VERSION_CODES.R),
    actions = listOf(EncoderKeyLatency),
    promotionConditionEn = "Proposal. test_encoder_key_latency=true sets " +
      "KEY_LATENCY=1 (retried without the key; it is the first key dropped), " +
      "never for H.264 Baseline (crbug 409110228). Decoder-side low latency " +
      "is a separate component; OMX components ignore the key.",
    sources = listOf(CHROMIUM_NDK_ENCODER),
    status = PolicySourceStatus.PARTIAL,
    localEvidence = listOf("none: A/B not run"),
    confidence = PolicyConfidence.MEDIUM,
    lastReviewed = REVIEWED,
    riskEn = "production code in Chromium, scrcpy and Linphone; no AV1/VP9 " +
      "evidence of a latency gain",
    item = "Device-family backlog V-14",
    componentMatch = CodecComponentMatcher(prefixes = setOf("c2.")),
    proposal = true,
    area = PolicyArea.CODEC,
    validation = PolicyValidation.EXPERIMENTAL,
    degradationEn = "No latency key, as before.",
  )

  /** First YUV frames reported black or purple on Snapdragon with Android 16.
   *  The only local symptom is the first-frame colour average, so this is a
   *  logged hint, never an encoder switch. */
  val QUALCOMM_ANDROID16_FIRST_FRAMES = DevicePolicyEntry(
    id = "qualcomm-android16-first-frames-suspect",
    titleEn = "Snapdragon on Android 16: black or purple first frames reported",
    match = DeviceMatcher(
      socFamilies = setOf(SocFamily.QUALCOMM),
      sdkMin = BAKLAVA,  // Android 16, API 36.
    ),
    actions = listOf(EncoderFirstFramesSanity),
    promotionConditionEn = "Information only: the first YUV frames are " +
      "checked for black or purple averages and logged as BENCHMARK " +
      "encoder_first_frames_suspect; no codec switch. Surface-input encoders " +
      "have no pixels to check.",
    sources = listOf(QUALCOMM_ANDROID16_REPORT),
    status = PolicySourceStatus.PARTIAL,
    localEvidence = listOf("none: S24 Android 16 run needed"),
    confidence = PolicyConfidence.LOW,
    lastReviewed = REVIEWED,
    riskEn = "one tracker thread; reports concern the HEVC path, AV1 and " +
      "VP9 are not reported",
    item = "Device-family backlog V-19",
    proposal = true,
    area = PolicyArea.CODEC,
    validation = PolicyValidation.EXPERIMENTAL,
    degradationEn = "No check.",
  )

  /** Every entry of this batch, in resolution order. */
  val entries = listOf(
    SESSION_WAIT_CLOSED, REOPEN_SAMSUNG_QUALCOMM, REOPEN_OPLUS, REOPEN_VIVO,
    STREAM_COMBINATION_VALIDATION, OPEN_ERROR_RETRY, FRAME_STALL_WATCHDOG,
    PRIVACY_TOGGLE_NOTICE,
    STARVATION_HUAWEI, STARVATION_TCL, STARVATION_UNISOC,
    TIMEBASE_INCONSISTENT, ENCODER_INIT_FALLBACK, SIZE_ALIGNMENT,
    SIZE_SUPPORT_FALSE_NEGATIVE,
    EXPLICIT_COLOUR_KEYS, EXYNOS_QP_RANGE_ENTRY,
    ENCODER_KEY_LATENCY, QUALCOMM_ANDROID16_FIRST_FRAMES,
  )

  /**
   * Ids of the re-open proposals, read from the entries so that a changed id string follows
   * automatically. reopenProposalMatches only considers proposals whose id is in this set, so a
   * new reopenProposal entry has to be added here too. It is declared below the three entries
   * because object properties initialise in declaration order and it reads their ids.
   */
  private val REOPEN_IDS = setOf(
    REOPEN_SAMSUNG_QUALCOMM.id,
    REOPEN_OPLUS.id, REOPEN_VIVO.id,
  )

  /** Resolve this batch's entries for a device. */
  fun resolve(
    traits: DeviceTraits,
    disabled: Set<String> = DeviceFamilyPolicy.switchedOff,
  ): ResolvedDevicePolicy =
    DevicePolicyOff.resolve(entries, traits, disabled)

  /** Whether a re-open-on-rebuild proposal matches this device and is not
   *  switched off (neither by its id nor by "all"). */
  fun reopenProposalMatches(
    resolved: ResolvedDevicePolicy,
    disabled: Set<String>,
  ): Boolean {
    // Union of the caller's switched-off ids and the device's own policyOff set, so an id disabled
    // in either place counts. Plus on a Set yields a Set, so duplicates collapse. The check runs
    // here regardless of what resolve did with its own disabled set, so this set is honoured even
    // for a resolution built with a different one.
    val off = disabled + resolved.traits.policyOff
    // The id "all" switches off every proposal at once. It returns before any id is compared, so
    // it wins even when none of the re-open ids is listed.
    if ("all" in off) return false
    // Worked case: a device matching only REOPEN_VIVO, with off = {"camera-device-reopen-vivo"},
    // returns false; with an unrelated id switched off instead, it returns true. A matching
    // proposal whose id is outside REOPEN_IDS never counts. An empty matchingProposals gives
    // false.
    return resolved.matchingProposals.any { it.id in REOPEN_IDS && it.id !in off }
  }

  /**
   * Resolves the whole batch again on every call and asks the result whether id is active; nothing
   * is cached, so each call repeats the full resolution over entries. The defaults read the
   * current device traits and the global switched-off set. encoderInitFallbackEnabled reaches the
   * resolution through this function with its own traits and disabled values.
   */
  fun isOn(
    id: String,
    traits: DeviceTraits = DeviceTraits.current(),
    disabled: Set<String> = DeviceFamilyPolicy.switchedOff,
  ): Boolean = resolve(traits, disabled).isActive(id)

  /** Whether the registry proposes [id] for this device and neither [id]
   *  nor "all" is switched off. */
  fun proposalMatches(
    id: String,
    traits: DeviceTraits = DeviceTraits.current(),
    disabled: Set<String> = DeviceFamilyPolicy.switchedOff,
  ): Boolean {
    // The disabled set is given to resolve and then checked again below, together with the
    // device's policyOff set. So an id switched off only through traits.policyOff is still
    // excluded, whatever resolve does with it.
    val resolved = resolve(traits, disabled)
    // Same union as in reopenProposalMatches: an id switched off in either the caller's set or the
    // device's policyOff set excludes the proposal.
    val off = disabled + traits.policyOff
    // Three conditions must all hold: "all" is absent, this id is absent, and the id is among the
    // resolved matching proposals. Worked case: STARVATION_TCL.id on a device its matcher accepts,
    // with disabled empty, returns true. Adding that id, or "all", to disabled makes it false. An
    // id missing from matchingProposals returns false, whatever isOn would answer for it.
    return "all" !in off && id !in off && resolved.matchingProposals.any { it.id == id }
  }

  /** Whether the encoder-init fallback chain may retry with relaxed
   *  settings and the next codec component on this device. Benchmark
   *  launches and DEBUG bench runs keep the former single attempt. */
  fun encoderInitFallbackEnabled(
    traits: DeviceTraits = DeviceTraits.current(),
    benchmarkLaunch: Boolean = DebugTunables.benchmarkLaunch,
    bench: Boolean = false,
    disabled: Set<String> = DeviceFamilyPolicy.switchedOff,
  ): Boolean = !benchmarkLaunch && !bench && isOn(ENCODER_INIT_FALLBACK.id, traits, disabled)

  /**
   * This file's words for the fields of [DevicePolicyEntry]: titleEn is the title, match the
   * matcher, actions the effects, promotionConditionEn the behaviour, status the source status,
   * localEvidence the evidence, lastReviewed the review date, riskEn the confidence note, item
   * the origin, degradationEn the fallback, proposal marks a proposal, componentMatch the component.
   */
  private fun DevicePolicyEntry(
    id: String,
    titleEn: String,
    match: DeviceMatcher,
    actions: List<DevicePolicyEffect>,
    promotionConditionEn: String,
    sources: List<PolicySource>,
    status: PolicySourceStatus,
    localEvidence: List<String>,
    confidence: PolicyConfidence,
    lastReviewed: String,
    riskEn: String,
    item: String,
    area: PolicyArea,
    validation: PolicyValidation,
    degradationEn: String,
    proposal: Boolean = false,
    componentMatch: CodecComponentMatcher? = null,
  ) = com.example.bluetoothtest.DevicePolicyEntry(
    id = id,
    title = titleEn,
    matcher = match,
    effects = actions,
    behaviour = promotionConditionEn,
    sources = sources,
    sourceStatus = status,
    evidence = localEvidence,
    confidence = confidence,
    reviewed = lastReviewed,
    origin = item,
    component = componentMatch,
    proposed = proposal,
    confidenceNote = riskEn,
    area = area,
    validation = validation,
    fallback = degradationEn,
  )
}
