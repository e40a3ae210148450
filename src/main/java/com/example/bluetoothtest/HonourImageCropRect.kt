package com.example.bluetoothtest

/** YUV copies start at the image's crop rectangle. */
data object HonourImageCropRect : DevicePolicyEffect {
    /**
     * Plain-text label naming the Android API whose rectangle is used.
     */
    override fun describe() = "YUV copies start from Image.getCropRect()"
}
