/*
 * Unbound function that takes a CameraVideoEncoder as its only argument and calls prepare on that
 * encoder.
 */
package com.example.bluetoothtest

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal object MainActivityPrewarmPrepare : FunctionReferenceImpl(1, CameraVideoEncoder::class.java, "prepare", "prepare()V", 0), (CameraVideoEncoder) -> Unit {
    override fun invoke(p1: CameraVideoEncoder) = p1.prepare()
}
