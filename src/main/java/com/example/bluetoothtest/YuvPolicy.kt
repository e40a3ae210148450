/*
 * Declares the device policy that makes the camera-to-encoder YUV copies take Image.getCropRect()
 * as their source area, with an empty matcher and no component. Three cited sources back the
 * entry: the crop rectangle contract, the YUV_420_888 plane layout and libyuv's Android420ToI420.
 * cropRectHonoured resolves the given traits through DeviceFamilyPolicy, keeps only active entries
 * without a component, and reports whether any of them carries HonourImageCropRect.
 */
package com.example.bluetoothtest

/**
 * Documented assumptions behind the camera YUV copy paths, expressed as device
 * policy entries that apply to every device (null component, empty matcher).
 */
object YuvPolicy {
    /**
     * Cited for the rule that only pixels inside the crop rectangle are valid, and that the full
     * image is the default, so honouring it changes nothing for an uncropped frame.
     */
    private val IMAGE_CROP_DOC = PolicySource(
        PolicySourceKind.API_REFERENCE,
        "https://developer.android.com/reference/android/media/Image#getCropRect()",
        "only the pixels inside the crop rectangle are valid; it defaults to the whole image",
    )
    private val PLANE_DOC = PolicySource(
        PolicySourceKind.API_REFERENCE,
        "https://developer.android.com/reference/android/media/Image.Plane",
        "YUV_420_888: plane 0 Y, 1 U (Cb), 2 V (Cr); each plane has its own row and pixel stride; " +
            "U and V share row and pixel stride, and a pixel stride of 2 means interleaved chroma",
    )
    /**
     * The link points at a fixed commit, so the cited line anchor keeps pointing at the same
     * declaration.
     */
    private val LIBYUV_ANDROID420 = PolicySource(
        PolicySourceKind.GOOGLE_OPEN_SOURCE,
        "https://chromium.googlesource.com/libyuv/libyuv/+/" +
            "eeb06a6451ba2e21f8ff272c7b42fc62b9faecc5/include/libyuv/convert.h#915",
        "Android420ToI420(..., src_pixel_stride_uv, ...): pixel stride 1 planar, 2 semi-planar " +
            "(NV12/NV21 detected from the U/V address order), anything else per-sample; " +
            "chroma (n + 1) >> 1",
    )

    /**
     * The even left and top keep 4:2:0 chroma aligned: a crop starting at x=3 would begin at x=2,
     * chroma column 1.
     */
    val IMAGE_CROP_RECT = DevicePolicyEntry(
        id = "yuv-image-crop-rect",
        title = "Camera YUV copies start from Image.getCropRect()",
        matcher = DeviceMatcher(),
        effects = listOf(HonourImageCropRect),
        behaviour = "The camera-to-encoder YUV copies (Kotlin and native) take the frame's " +
            "crop rectangle (left/top rounded down to even) as the source area before the " +
            "centre crop; with the default full-image crop nothing changes.",
        sources = listOf(IMAGE_CROP_DOC, PLANE_DOC, LIBYUV_ANDROID420),
        sourceStatus = PolicySourceStatus.OFFICIAL,
        evidence = listOf(
            "none: no local camera reported a non-default crop; synthetic YuvPlaneCopyTest"
        ),
        confidence = PolicyConfidence.MEDIUM,
        reviewed = "2026-10-10",
        origin = "Compatibility audit 2026-10-10 (copies used Image.width/height and ignored " +
            "getCropRect)",
        confidenceNote = "documented API contract; whether any of our phones' camera HALs " +
            "set a crop is unmeasured",
        area = PolicyArea.YUV,
        validation = PolicyValidation.UPSTREAM_DOCUMENTED,
        fallback = "Off: the whole image is the source area, as before.",
    )

    /**
     * Lists the single entry this object declares.
     */
    val entries: List<DevicePolicyEntry> = listOf(IMAGE_CROP_RECT)

    /** True when [traits] activate [HonourImageCropRect] through a component-less entry. */
    fun cropRectHonoured(traits: DeviceTraits): Boolean =
        DeviceFamilyPolicy.resolve(traits).active
            .filter { it.component == null }
            .flatMap { it.effects }
            .filterIsInstance<HonourImageCropRect>()
            .isNotEmpty()
}
