package com.example.bluetoothtest

/** Feature switch for scaling the camera image on the GPU before the encoder. */
object GpuScaleFeature {
    const val EXTRA = "test_gpu_scale"
    val spec = FeatureSpec("gpu_scale", null, false, EXTRA)
}
